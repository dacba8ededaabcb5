/*
 * Turns signs into arena join buttons: when an admin writes a sign beginning with [SKP], the text
 * is checked against stored arenas or kits and rewritten in a coloured form, and a later
 * right-click on a sign in that Join form sends the player to the arena named on its third line.
 * Both handlers reach data, config and language messages through the plugin reference.
 */
package me.solnorex.superkitpvp;

import org.bukkit.ChatColor;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class SignListener implements Listener {

	public SuperKitPVP plugin;

	public SignListener(SuperKitPVP instance) {
		plugin = instance;
	}

	private String prefijo = ChatColor.WHITE + "[" + ChatColor.BLACK + "SKP"
			+ ChatColor.WHITE + "]";

	@EventHandler
	public void onSignClick(PlayerInteractEvent e) {
		Player p = e.getPlayer();
		if (e.getAction() == Action.RIGHT_CLICK_BLOCK)
			if ((e.getClickedBlock().getState() instanceof Sign)) {
				Sign sign = (Sign) e.getClickedBlock().getState();
				String s = sign.getLine(2);
				if (sign.getLine(0).equalsIgnoreCase(prefijo)
						&& (sign.getLine(1).equalsIgnoreCase(ChatColor.WHITE
								+ "Join"))) {
					if (plugin.data.getConfigurationSection("Arenas." + s) != null) {
						// Cancelling stops the click from also being handled as a normal
						// right-click before the player joins.
						e.setCancelled(true);
						plugin.Join(p, s);
					} else {
						p.sendMessage(plugin.prefijo
								+ SuperKitPVP.rColor(plugin.lang
										.getString("No-Arena")));
					}
				}
			}
	}

	@EventHandler
	public void onSignChange(SignChangeEvent e) {
		Player p = e.getPlayer();
		if (e.getLine(0).equalsIgnoreCase("[SKP]")) {
			if (!p.hasPermission("SKP.Admin")) {
				p.sendMessage(plugin.prefijo
						+ SuperKitPVP.rColor(plugin.lang
								.getString("No-Permission")));
				// A cancelled sign change keeps the typed text off the sign, so a player without
				// SKP.Admin cannot leave an [SKP] sign.
				e.setCancelled(true);
			} else {
				String s = String.valueOf(e.getLine(2));
				if (e.getLine(1).equalsIgnoreCase("Join")) {
					// Join signs need a non-empty third line naming an existing section under
					// Arenas in the data file.
					if ((plugin.data.getConfigurationSection("Arenas." + s) != null)
							&& (!e.getLine(2).isEmpty())) {
						e.setLine(0, prefijo);
						e.setLine(1, ChatColor.WHITE + "Join");
						e.setLine(2, ChatColor.BLACK + s);
						p.sendMessage(plugin.prefijo
								+ SuperKitPVP.rColor(plugin.lang
										.getString("Sign-Create")));
					} else {
						p.sendMessage(plugin.prefijo
								+ SuperKitPVP.rColor(plugin.lang
										.getString("No-Arena")));
						e.setCancelled(true);
					}
				} else if (e.getLine(1).equalsIgnoreCase("Kit")) {
					// Kit names are looked up as top-level sections of the main config, not under
					// Arenas.
					if ((plugin.getConfig().getConfigurationSection(s) != null)
							&& !e.getLine(2).isEmpty()) {
						e.setLine(0, prefijo);
						e.setLine(1, ChatColor.WHITE + "Kit");
						e.setLine(2, ChatColor.BLACK + s);
						p.sendMessage(plugin.prefijo
								+ SuperKitPVP.rColor(plugin.lang
										.getString("Sign-Create")));
					} else {
						p.sendMessage(plugin.prefijo
								+ SuperKitPVP.rColor(plugin.lang
										.getString("No-Kit")));
						e.setCancelled(true);
					}
				} else {
					p.sendMessage(plugin.prefijo
							+ SuperKitPVP.rColor(plugin.lang
									.getString("Sign-Error")));
					e.setCancelled(true);
				}
			}
		}
	}
}
