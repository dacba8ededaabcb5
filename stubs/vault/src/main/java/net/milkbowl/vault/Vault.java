// Stand-in for Vault and a permissions plugin: registers the Permission service that answers each
// player's group from this plugin's config.yml.
package net.milkbowl.vault;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin {

	@Override
	public void onEnable() {
		saveDefaultConfig();
		getServer().getServicesManager().register(Permission.class, new Permission(getConfig()),
				this, ServicePriority.Normal);
	}
}
