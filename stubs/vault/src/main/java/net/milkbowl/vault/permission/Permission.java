// Stand-in for Vault and a permissions plugin: only the member SuperKitPVP calls.
package net.milkbowl.vault.permission;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class Permission {

	private final ConfigurationSection config;

	public Permission(ConfigurationSection config) {
		this.config = config;
	}

	/** The group config.yml gives the player under players, else default-group. */
	public String getPrimaryGroup(Player player) {
		// Gives the same group in every world, while Vault asks the permissions plugin with the
		// player's world.
		return config.getString("players." + player.getName(), config.getString("default-group"));
	}
}
