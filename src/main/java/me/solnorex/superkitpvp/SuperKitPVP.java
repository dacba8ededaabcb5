package me.solnorex.superkitpvp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin the server starts. It loads config.yml, lang.yml and data.yml, holds the state of the
 * players in play and joins them to an arena or sends them back to the lobby.
 */
public class SuperKitPVP extends JavaPlugin {

	public static Permission permission;
	public FileConfiguration lang;
	public FileConfiguration data;
	private File dataFile;
	private PlayerListener listener;

	/**
	 * The prefix is read from Kits once, when the plugin object is made.
	 */
	public String prefijo = Kits.prefijo;
	public List<String> play = new ArrayList<String>();
	public HashMap<String, String> PArena = new HashMap<String, String>();
	public HashMap<String, Integer> puntos = new HashMap<String, Integer>();
	public HashMap<String, Integer> kill = new HashMap<String, Integer>();
	public HashMap<String, Integer> death = new HashMap<String, Integer>();
	public HashMap<String, String> MKits = new HashMap<String, String>();
	public HashMap<Integer, Integer> KitsPrice = new HashMap<Integer, Integer>();

	/** The kits in the menu's slot order, each a top-level section of config.yml, and their icons. */
	private static final String[] KITS = { "PVP", "Archer", "Elite", "Assassin", "Tank" };
	private static final Material[] ICONS = { Material.DIAMOND_SWORD, Material.BOW,
			Material.DIAMOND_CHESTPLATE, Material.STONE_SWORD, Material.DIAMOND_HELMET };

	@Override
	public void onEnable() {
		Kits.plugin = this;
		saveDefaultConfig();
		lang = load("lang.yml");
		dataFile = new File(getDataFolder(), "data.yml");
		data = load("data.yml");
		for (int i = 0; i < KITS.length; i++) {
			// Prices are keyed by menu slot 0 to 4 in the order of KITS, and a kit with no price
			// reads 0.
			KitsPrice.put(i, getConfig().getInt(KITS[i] + ".price"));
		}
		permission = getServer().getServicesManager().getRegistration(Permission.class).getProvider();
		listener = new PlayerListener(this);
		getServer().getPluginManager().registerEvents(listener, this);
		getServer().getPluginManager().registerEvents(new SignListener(this), this);
	}

	@Override
	public void onDisable() {
		// Players still in play leave, so their points are stored before the server stops.
		for (String pn : new ArrayList<String>(play)) {
			// The loop walks a copy of play because leave removes the name from it.
			Player p = getServer().getPlayerExact(pn);
			if (p != null) {
				leave(p);
			}
		}
	}

	private FileConfiguration load(String name) {
		// Only a missing file gets the bundled copy, so edits on disk stay.
		if (!new File(getDataFolder(), name).exists()) {
			saveResource(name, false);
		}
		return YamlConfiguration.loadConfiguration(new File(getDataFolder(), name));
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Only "leave" from a sender in play is handled; false makes Bukkit show the usage.
		if (args.length == 1 && args[0].equalsIgnoreCase("leave") && play.contains(sender.getName())) {
			leave((Player) sender);
			return true;
		}
		return false;
	}

	public static String rColor(String s) {
		return ChatColor.translateAlternateColorCodes('&', s);
	}

	public ItemStack createItem(String name, String lore, String material) {
		// material must be the exact name of a Material constant, or valueOf throws.
		return createItem(name, Arrays.asList(lore), Material.valueOf(material));
	}

	/** The kit menu's icon for slot 0 to 4 (PVP, Archer, Elite, Assassin, Tank). */
	public ItemStack createItemList(String name, List<String> lore, int slot) {
		return createItem(name, lore, ICONS[slot]);
	}

	private ItemStack createItem(String name, List<String> lore, Material material) {
		ItemStack item = new ItemStack(material);
		ItemMeta meta = item.getItemMeta();
		meta.setDisplayName(rColor(name));
		List<String> lines = new ArrayList<String>();
		for (String line : lore) {
			lines.add(rColor(line));
		}
		meta.setLore(lines);
		item.setItemMeta(meta);
		return item;
	}

	public int getPoints(String pn) {
		// A player with no stored points reads 0.
		return data.getInt("Players." + pn + ".points");
	}

	/** Puts the player in play at the arena's spawn with the kit-menu and leave items. */
	public void Join(Player p, String arena) {
		String pn = p.getName();
		// Joining again while in play does nothing.
		if (play.contains(pn)) {
			return;
		}
		play.add(pn);
		PArena.put(pn, arena);
		puntos.put(pn, getPoints(pn));
		kill.put(pn, data.getInt("Players." + pn + ".kills"));
		death.put(pn, data.getInt("Players." + pn + ".deaths"));
		// clear leaves the armour slots, so they are emptied on their own.
		p.getInventory().clear();
		p.getInventory().setArmorContents(null);
		// The kit menu opens from the apple in slot 0 and the bed in slot 8 takes the player out.
		p.getInventory().setItem(0, createItem(lang.getString("ItemKit-name"), lang.getString("ItemKit-lore"), "APPLE"));
		p.getInventory().setItem(8, createItem(lang.getString("ItemLeave-name"), lang.getString("ItemLeave-lore"), "BED"));
		// The path ends in a dot because location appends world, x, y, z, yaw and pi to it.
		p.teleport(location("Arenas." + arena + "."));
		// The sidebar is drawn last because it reads the points, kills and deaths just put in the
		// maps.
		listener.TScore(p);
	}

	/**
	 * Stores the player's points, kills and deaths, takes the player out of play and back to the lobby.
	 * The remembered kit stays until a world change outside play forgets it.
	 */
	public void leave(Player p) {
		String pn = p.getName();
		// remove both reads the in-play value and clears it, so the values are written before the
		// player leaves play and the file is saved before the teleport.
		data.set("Players." + pn + ".points", puntos.remove(pn));
		data.set("Players." + pn + ".kills", kill.remove(pn));
		data.set("Players." + pn + ".deaths", death.remove(pn));
		try {
			data.save(dataFile);
		} catch (IOException ex) {
			getLogger().severe("Could not save data.yml: " + ex.getMessage());
		}
		play.remove(pn);
		PArena.remove(pn);
		p.getInventory().clear();
		p.getInventory().setArmorContents(null);
		p.setScoreboard(getServer().getScoreboardManager().getMainScoreboard());
		p.teleport(location("Lobby."));
	}

	/**
	 * Yaw and pitch are read as ints, so a stored 90.7 turns into 90.
	 */
	private Location location(String path) {
		return new Location(getServer().getWorld(data.getString(path + "world")), data.getDouble(path + "x"),
				data.getDouble(path + "y"), data.getDouble(path + "z"), data.getInt(path + "yaw"),
				data.getInt(path + "pi"));
	}
}
