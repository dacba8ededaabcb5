/*
 * Runs the plugin end to end: its compiled classes are packed into a jar and enabled, after the
 * Vault jar, by Bukkit's SimplePluginManager against one Mockito-mocked Server, and every test
 * then plays only through server events and commands. A static setup wires that shared server
 * once: a logger that records thrown exceptions, real custom inventories, a scheduler that runs
 * tasks at once, and scoreboards whose sidebar lines are captured. Before each test the jars are
 * written into a fresh temp folder and restart() enables them; after each, disablePlugins runs
 * onDisable. Helpers make players, fire events through call(), and read back messages, teleports,
 * boards, added items and data.yml.
 */
package me.solnorex.superkitpvp;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import net.minecraft.server.v1_8_R3.DispenserRegistry;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftInventoryCustom;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.StandardMessenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

/**
 * The plugin as a server runs it: its jar and the Vault stand-in's are loaded and enabled by
 * Bukkit's own plugin manager, and the game is played by calling the server's events on mocked
 * players and worlds.
 */
class SuperKitPVPTest {

	/**
	 * Static because Bukkit.setServer accepts a server only once per JVM; per-test stubs are
	 * re-applied on this same mock.
	 */
	static final Server server = mock(Server.class);
	/**
	 * world is the one server.getWorld returns, for the name KitPVP; elsewhere is a second world
	 * the server never returns, used to check that chat, joins and messages stay inside KitPVP.
	 */
	static final World world = mock(World.class), elsewhere = mock(World.class);
	/**
	 * Maps each scoreboard made by getNewScoreboard to the colour-stripped texts given to
	 * getScore, in call order; board(p) reads it.
	 */
	static final Map<Scoreboard, List<String>> boards = new HashMap<>();
	/** What a listener threw, which the plugin manager only logs. */
	static final List<Throwable> failures = new ArrayList<>();
	/**
	 * The expected prefix of the plugin's own messages, built here from ChatColor codes and not
	 * read from the plugin.
	 */
	static final String PREFIX = ChatColor.WHITE + "[" + ChatColor.BLACK + "SuperKitPVP" + ChatColor.WHITE + "]" + ChatColor.AQUA;

	/**
	 * A non-static field, so each test gets a new folder and the plugin's config.yml, lang.yml and
	 * data.yml start from the jar's copies.
	 */
	@TempDir
	File dir;
	File folder;
	SimplePluginManager pm;
	SimpleCommandMap commands;
	Plugin plugin;
	/**
	 * A new list per test instance; the getOnlinePlayers and getPlayerExact stubs answer from it.
	 */
	final List<Player> online = new ArrayList<>();

	@BeforeAll
	static void server() throws Exception {
		DispenserRegistry.c();
		Class.forName(net.minecraft.server.v1_8_R3.Enchantment.class.getName()); // registers the enchantments
		Logger log = Logger.getLogger("server");
		// Keeps each Throwable attached to a record on the server logger, where the plugin manager
		// logs what a listener threw, so call() can fail the test.
		log.addHandler(new StreamHandler() {
			@Override
			public synchronized void publish(LogRecord r) {
				if (r.getThrown() != null) {
					failures.add(r.getThrown());
				}
			}
		});
		when(server.getLogger()).thenReturn(log);
		when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
		when(server.getMessenger()).thenReturn(new StandardMessenger());
		when(world.getName()).thenReturn("KitPVP");
		when(elsewhere.getName()).thenReturn("world");
		when(server.getWorld("KitPVP")).thenReturn(world);
		// A real CraftInventoryCustom, so the kit menu keeps its items and its title; the holder
		// argument is dropped.
		when(server.createInventory(any(), anyInt(), anyString()))
				.thenAnswer(i -> new CraftInventoryCustom(null, i.<Integer>getArgument(1), i.<String>getArgument(2)));
		BukkitScheduler scheduler = mock(BukkitScheduler.class);
		when(server.getScheduler()).thenReturn(scheduler);
		// Runs the task at once, so delayed work such as a respawn is done before the event call
		// returns; the returned task is null.
		when(scheduler.runTaskLater(any(Plugin.class), any(Runnable.class), anyLong())).thenAnswer(i -> {
			i.<Runnable>getArgument(1).run();
			return null;
		});
		ScoreboardManager scoreboards = mock(ScoreboardManager.class);
		when(server.getScoreboardManager()).thenReturn(scoreboards);
		when(scoreboards.getMainScoreboard()).thenReturn(mock(Scoreboard.class));
		// Each new board gets its own line list: the Objective's default answer records the
		// getScore text without colours and returns a Score mock, while every other call returns
		// null; the board answers only registerNewObjective, with that objective.
		when(scoreboards.getNewScoreboard()).thenAnswer(i -> {
			List<String> lines = new ArrayList<>();
			Objective sidebar = mock(Objective.class, j -> {
				if (j.getMethod().getName().equals("getScore")) {
					lines.add(ChatColor.stripColor(j.getArgument(0)));
					return mock(Score.class);
				}
				return null;
			});
			Scoreboard board = mock(Scoreboard.class, j -> j.getMethod().getName().equals("registerNewObjective") ? sidebar : null);
			boards.put(board, lines);
			return board;
		});
		Bukkit.setServer(server);
	}

	@BeforeEach
	void start() throws Exception {
		File plugins = new File(dir, "plugins");
		plugins.mkdirs();
		// The path is relative, so the tests need the project directory as working directory and
		// that jar built beforehand.
		Files.copy(new File("stubs/vault/target/Vault-standin.jar").toPath(), new File(plugins, "Vault.jar").toPath());
		// Packs every regular file under target/classes, resources included, so saveResource can
		// copy config.yml, lang.yml and data.yml out of the jar; entry names use '/' as the jar
		// format needs.
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(new File(plugins, "SuperKitPVP.jar").toPath()));
				Stream<Path> files = Files.walk(new File("target/classes").toPath())) {
			Path root = new File("target/classes").toPath();
			for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				jar.putNextEntry(new ZipEntry(root.relativize(f).toString().replace(File.separatorChar, '/')));
				jar.write(Files.readAllBytes(f));
			}
		}
		folder = new File(plugins, "SuperKitPVP");
		failures.clear();
		// Re-stubbed each test because the server is static and an older answer would read an
		// earlier test's online list.
		when(server.getOnlinePlayers()).thenAnswer(i -> online);
		when(server.getPlayerExact(anyString())).thenAnswer(i -> online.stream()
				.filter(p -> p.getName().equals(i.getArgument(0))).findFirst().orElse(null));
		restart();
	}

	@AfterEach
	void stop() {
		// Disabling runs onDisable, which makes players still in play leave and so writes
		// data.yml.
		pm.disablePlugins();
	}

	/** Disables the plugin if it runs, then loads and enables both jars the way the server does. */
	void restart() throws Exception {
		// plugin is null only on the first call of a test, when nothing is enabled yet.
		if (plugin != null) {
			pm.disablePlugins();
		}
		// A fresh command map, plugin manager and services manager on the shared server, so the
		// reloaded plugin sees none of the previous run's listeners, commands or provider
		// registrations.
		commands = new SimpleCommandMap(server);
		pm = new SimplePluginManager(server, commands);
		pm.registerInterface(JavaPluginLoader.class);
		when(server.getPluginManager()).thenReturn(pm);
		when(server.getServicesManager()).thenReturn(new SimpleServicesManager());
		// Vault is enabled first because onEnable looks up the Permission registration in the
		// services manager.
		pm.enablePlugin(pm.loadPlugin(new File(dir, "plugins/Vault.jar")));
		plugin = pm.loadPlugin(new File(dir, "plugins/SuperKitPVP.jar"));
		// Registers the commands from the plugin's plugin.yml, as the server does;
		// getCommand("skp") and commands.dispatch depend on it.
		commands.registerAll(plugin.getName(), PluginCommandYamlParser.parse(plugin));
		pm.enablePlugin(plugin);
	}

	/** Spigot's Player declares getHealth and setHealth for both int and double; mocks take this one. */
	abstract static class Fighter implements Player {
		@Override
		public double getHealth() {
			return 20;
		}

		@Override
		public void setHealth(double health) {
		}
	}

	/**
	 * The x of the location is the name's length (Bob gives 3.0, Alice 5.0), so players' locations
	 * differ and a sound can be traced to victim or shooter; each player gets its own inventory
	 * mock for verify.
	 */
	Player player(String name, World in) {
		Player p = mock(Fighter.class);
		when(p.getName()).thenReturn(name);
		when(p.getDisplayName()).thenReturn(name);
		when(p.getPlayer()).thenReturn(p);
		when(p.getServer()).thenReturn(server);
		when(p.getWorld()).thenReturn(in);
		when(p.getLocation()).thenReturn(new Location(in, name.length(), 4, 1));
		when(p.getInventory()).thenReturn(mock(PlayerInventory.class));
		when(p.getItemInHand()).thenReturn(new ItemStack(Material.AIR));
		when(p.spigot()).thenReturn(mock(Player.Spigot.class));
		when(p.getHealth()).thenReturn(20.0);
		when(p.getFoodLevel()).thenReturn(20);
		online.add(p);
		return p;
	}

	<T extends Event> T call(T event) {
		// Fails at once on anything a listener threw, since the plugin manager only logs it; the
		// event is returned so its cancelled state and drops can be checked.
		pm.callEvent(event);
		assertTrue(failures.isEmpty(), () -> "a listener threw " + failures);
		return event;
	}

	String lang(String key) {
		return ChatColor.translateAlternateColorCodes('&',
				YamlConfiguration.loadConfiguration(new File(folder, "lang.yml")).getString(key));
	}

	YamlConfiguration data() {
		return YamlConfiguration.loadConfiguration(new File(folder, "data.yml"));
	}

	List<String> msgs(Player p) {
		ArgumentCaptor<String> c = ArgumentCaptor.forClass(String.class);
		// atLeast(0) captures every message sent so far, in order, and an empty list when there
		// are none.
		verify(p, atLeast(0)).sendMessage(c.capture());
		return c.getAllValues();
	}

	Location at(Player p) {
		ArgumentCaptor<Location> c = ArgumentCaptor.forClass(Location.class);
		// The last teleport target, so after several moves it tells where the player ended.
		verify(p, atLeastOnce()).teleport(c.capture());
		return c.getValue();
	}

	List<String> board(Player p) {
		ArgumentCaptor<Scoreboard> c = ArgumentCaptor.forClass(Scoreboard.class);
		verify(p, atLeastOnce()).setScoreboard(c.capture());
		// Null when the last board set is the main scoreboard, which is not in boards.
		return boards.get(c.getValue());
	}

	List<Material> added(Player p) {
		ArgumentCaptor<ItemStack> c = ArgumentCaptor.forClass(ItemStack.class);
		// Every item ever passed to addItem on this inventory, by type, unless invocations were
		// cleared.
		verify(p.getInventory(), atLeast(0)).addItem(c.capture());
		return c.getAllValues().stream().map(ItemStack::getType).collect(Collectors.toList());
	}

	SignChangeEvent write(Player p, String... lines) {
		return call(new SignChangeEvent(mock(Block.class), p, lines));
	}

	PlayerInteractEvent clickSign(Player p, String... lines) {
		Block block = mock(Block.class);
		Sign sign = mock(Sign.class);
		when(block.getState()).thenReturn(sign);
		for (int i = 0; i < lines.length; i++) {
			when(sign.getLine(i)).thenReturn(lines[i]);
		}
		return call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null, block, BlockFace.UP));
	}

	/** A player who right-clicked the join sign of the arena, as the server shows that sign. */
	Player joined(String name, String arena) {
		return join(player(name, world), arena);
	}

	Player join(Player p, String arena) {
		clickSign(p, ChatColor.WHITE + "[" + ChatColor.BLACK + "SKP" + ChatColor.WHITE + "]", ChatColor.WHITE + "Join", arena);
		return p;
	}

	PlayerInteractEvent rightClick(Player p, ItemStack inHand) {
		when(p.getItemInHand()).thenReturn(inHand);
		return call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, inHand, null, BlockFace.SELF));
	}

	/** Opens the kit menu with the apple and clicks the slot. */
	Inventory pick(Player p, int slot) {
		// Right-clicking an apple opens the menu; the captured inventory is the real menu the
		// plugin built.
		rightClick(p, new ItemStack(Material.APPLE));
		ArgumentCaptor<Inventory> c = ArgumentCaptor.forClass(Inventory.class);
		verify(p, atLeastOnce()).openInventory(c.capture());
		click(p, c.getValue(), slot);
		return c.getValue();
	}

	/** Clicks the slot of a view whose top is that inventory. */
	void click(Player p, Inventory top, int slot) {
		InventoryView view = mock(InventoryView.class);
		when(view.getPlayer()).thenReturn(p);
		when(view.getTopInventory()).thenReturn(top);
		// getCurrentItem of the click event reads the view's item at the raw slot, so it must
		// return the icon in the menu.
		when(view.getItem(slot)).thenReturn(top.getItem(slot));
		call(new InventoryClickEvent(view, SlotType.CONTAINER, slot, ClickType.LEFT, InventoryAction.PICKUP_ALL));
	}

	PlayerDeathEvent die(Player p, Player killer, DamageCause cause) {
		when(p.getKiller()).thenReturn(killer);
		// A null killer means no player kill; the cause picks the death message.
		when(p.getLastDamageCause()).thenReturn(new EntityDamageEvent(p, cause, 20));
		// The drops list must be modifiable, since the plugin empties it and a bare Arrays.asList
		// is fixed-size.
		return call(new PlayerDeathEvent(p, new ArrayList<>(Arrays.asList(new ItemStack(Material.DIAMOND_SWORD))), 0, ""));
	}

	/** Types /skp leave, the one command a player in play may send. */
	void dispatchLeave(Player p) {
		// First the command filter must let the text through, then the command map runs it into
		// onCommand.
		assertFalse(call(new PlayerCommandPreprocessEvent(p, "/skp leave")).isCancelled());
		assertTrue(commands.dispatch(p, "skp leave"));
	}

	/** Stores the player's points in data.yml while the server is stopped. */
	void storePoints(String name, int points) throws Exception {
		// Disabled first so its save on disable runs before the edit and does not overwrite it;
		// restart then loads the edited file.
		pm.disablePlugins();
		YamlConfiguration data = data();
		data.set("Players." + name + ".points", points);
		data.save(new File(folder, "data.yml"));
		restart();
	}

	@Test
	void loadWritesItsFilesAndServesTheCommand() {
		assertTrue(plugin.isEnabled());
		for (String f : new String[] { "config.yml", "lang.yml", "data.yml" }) {
			assertTrue(new File(folder, f).isFile(), f);
		}
		assertNotNull(commands.getCommand("skp"));
	}

	@Test
	void adminWritesJoinAndKitSigns() {
		Player admin = player("Alice", world);
		when(admin.hasPermission("SKP.Admin")).thenReturn(true);
		SignChangeEvent join = write(admin, "[SKP]", "join", "Arena1");
		assertFalse(join.isCancelled());
		assertArrayEquals(new String[] { ChatColor.WHITE + "[" + ChatColor.BLACK + "SKP" + ChatColor.WHITE + "]",
				ChatColor.WHITE + "Join", ChatColor.BLACK + "Arena1" }, join.getLines());
		assertFalse(write(admin, "[SKP]", "Kit", "Tank").isCancelled());
		assertEquals(Arrays.asList(PREFIX + lang("Sign-Create"), PREFIX + lang("Sign-Create")), msgs(admin));
	}

	@Test
	void signsAreRefusedByPermissionArenaKitAndSecondLine() {
		Player user = player("Bob", world);
		assertTrue(write(user, "[SKP]", "Join", "Arena1").isCancelled());
		assertEquals(PREFIX + lang("No-Permission"), msgs(user).get(0));
		Player admin = player("Alice", world);
		when(admin.hasPermission("SKP.Admin")).thenReturn(true);
		String[][] refused = { { "Join", "Nope", "No-Arena" }, { "Join", "", "No-Arena" }, { "Kit", "Foo", "No-Kit" },
				{ "Kit", "", "No-Kit" }, { "Bogus", "Arena1", "Sign-Error" } };
		for (String[] r : refused) {
			assertTrue(write(admin, "[SKP]", r[0], r[1]).isCancelled(), r[0] + " " + r[1]);
		}
		assertEquals(Arrays.stream(refused).map(r -> PREFIX + lang(r[2])).collect(Collectors.toList()), msgs(admin));
		assertFalse(write(admin, "Shop", "Join", "Nope").isCancelled());
	}

	@Test
	void joinSignPutsThePlayerInTheArenaWithAppleAndBed() {
		Player p = joined("Bob", "Arena1");
		Location l = at(p);
		// The spawn coordinates come from the default data.yml copied out of the jar.
		assertEquals(Arrays.asList(world, 10.5, 4.0, 10.5), Arrays.asList(l.getWorld(), l.getX(), l.getY(), l.getZ()));
		verify(p.getInventory()).setItem(eq(0), argThat(i -> i.getType() == Material.APPLE
				&& i.getItemMeta().getDisplayName().equals(lang("ItemKit-name"))));
		verify(p.getInventory()).setItem(eq(8), argThat(i -> i.getType() == Material.BED));
		assertTrue(call(new BlockBreakEvent(mock(Block.class), p)).isCancelled(), "now in play");

		// Gone has no arena in data.yml, so the sign refuses with No-Arena and does not teleport.
		Player late = joined("Carol", "Gone");
		verify(late, never()).teleport(any(Location.class));
		assertEquals(PREFIX + lang("No-Arena"), msgs(late).get(0));
	}

	@Test
	void kitMenuEquipsTheClickedKit() {
		Player p = joined("Bob", "Arena1");
		// A click in a non-menu inventory, before any menu exists, must not throw.
		click(p, Bukkit.createInventory(p, 9, "container.crafting"), 0); // before any menu was opened
		Inventory menu = pick(p, 0);
		assertEquals(lang("menuKit-title"), menu.getName());
		for (int i = 0; i < 5; i++) {
			assertEquals(lang("menuKit-" + i + "-name"), menu.getItem(i).getItemMeta().getDisplayName());
		}
		List<Material> kit = added(p);
		assertTrue(kit.contains(Material.DIAMOND_SWORD));
		assertEquals(35, kit.stream().filter(m -> m == Material.MUSHROOM_SOUP).count());
		verify(p.getInventory()).setHelmet(argThat(i -> i.getType() == Material.IRON_HELMET));
		verify(p.getInventory()).setLeggings(null); // clear() leaves the armour of an earlier kit
	}

	@Test
	void tankIsPaidAtPurchaseAndAtEachRespawnAndRefusedWhenShort() throws Exception {
		Player poor = joined("Carol", "Arena1");
		pick(poor, 4);
		assertEquals(PREFIX + lang("No-Points"), msgs(poor).get(0));
		verify(poor.getInventory(), never()).setHelmet(any());

		int price = YamlConfiguration.loadConfiguration(new File(folder, "config.yml")).getInt("Tank.price");
		// With points 2*price + price/2, buying pays price, the first respawn pays again, leaving
		// price/2; the second respawn cannot pay, so the helmet count stays 2 while apple and bed
		// are still given.
		storePoints("Bob", 2 * price + price / 2);
		Player p = joined("Bob", "Arena1");
		pick(p, 4);
		verify(p.getInventory()).setHelmet(argThat(i -> i.getType() == Material.DIAMOND_HELMET));
		// A fall death scores nothing, so only the kit price changes the points.
		die(p, null, DamageCause.FALL);
		verify(p.getInventory(), times(2)).setHelmet(argThat(i -> i.getType() == Material.DIAMOND_HELMET));
		die(p, null, DamageCause.FALL);
		verify(p.getInventory(), times(2)).setHelmet(any());
		verify(p.getInventory(), times(2)).setItem(eq(0), argThat(i -> i.getType() == Material.APPLE));
		verify(p.getInventory(), times(2)).setItem(eq(8), argThat(i -> i.getType() == Material.BED));
		dispatchLeave(p);
		assertEquals(price / 2, data().getInt("Players.Bob.points"));
	}

	@Test
	void leavingByCommandBedOrQuitStoresTheScoreAndReturnsToTheLobby() throws Exception {
		// Alice kills Bob (+5 and -3), then each leaves another way: command, bed right-click,
		// quit.
		Player a = joined("Alice", "Arena1"), b = joined("Bob", "Arena1"), c = joined("Carol", "Arena1");
		die(b, a, DamageCause.ENTITY_ATTACK);
		dispatchLeave(a);
		assertTrue(rightClick(b, new ItemStack(Material.BED)).isCancelled());
		call(new PlayerQuitEvent(c, ""));
		for (Player p : new Player[] { a, b, c }) {
			Location l = at(p);
			assertEquals(Arrays.asList(world, 0.5, 0.5), Arrays.asList(l.getWorld(), l.getX(), l.getZ()));
			// Cleared once on join and again on leave.
			verify(p.getInventory(), atLeast(2)).clear();
			assertFalse(call(new BlockBreakEvent(mock(Block.class), p)).isCancelled(), "out of play");
		}
		YamlConfiguration data = data();
		assertEquals(Arrays.asList(5, 1, 0), Arrays.asList(data.getInt("Players.Alice.points"),
				data.getInt("Players.Alice.kills"), data.getInt("Players.Alice.deaths")));
		assertEquals(Arrays.asList(-3, 0, 1), Arrays.asList(data.getInt("Players.Bob.points"),
				data.getInt("Players.Bob.kills"), data.getInt("Players.Bob.deaths")));
		// Carol leaves by quitting with no score change, yet her entry is written.
		assertTrue(data.contains("Players.Carol.points"));
	}

	@Test
	void inPlayOnlySkpLeavePasses() {
		Player p = joined("Bob", "Arena1");
		// Only the exact text /skp leave passes; extra words or a bare /skp are cancelled too.
		for (String cmd : new String[] { "/help", "/skp leave now", "/skp" }) {
			assertTrue(call(new PlayerCommandPreprocessEvent(p, cmd)).isCancelled(), cmd);
		}
		assertEquals(PREFIX + lang("noCommand"), msgs(p).get(0));
		assertEquals(PREFIX + lang("useLeave"), msgs(p).get(1));
		assertFalse(call(new PlayerCommandPreprocessEvent(player("Carol", world), "/help")).isCancelled());
	}

	@Test
	void inPlayNoBlockIsBrokenOrPlaced() {
		Player p = joined("Bob", "Arena1");
		Cancellable place = call(new BlockPlaceEvent(mock(Block.class), null, mock(Block.class), null, p, true));
		assertTrue(place.isCancelled());
		Player out = player("Carol", world);
		assertFalse(call(new BlockBreakEvent(mock(Block.class), out)).isCancelled());
		assertFalse(call(new BlockPlaceEvent(mock(Block.class), null, mock(Block.class), null, out, true)).isCancelled());
	}

	@Test
	void soupHealsThreeOrToTwentyOrFeedsAndLeavesABowl() {
		Player p = joined("Bob", "Arena1");
		// Health 10 gains 3 to 13, and 17.5 is capped at 20; at full health food 10 gains 5 to 15
		// and 17 is capped at 20. Each use leaves a bowl; at full health and food the soup does
		// nothing.
		when(p.getHealth()).thenReturn(10.0);
		rightClick(p, new ItemStack(Material.MUSHROOM_SOUP));
		verify(p).setHealth(13.0);
		when(p.getHealth()).thenReturn(17.5);
		rightClick(p, new ItemStack(Material.MUSHROOM_SOUP));
		verify(p).setHealth(20.0);
		when(p.getHealth()).thenReturn(20.0);
		when(p.getFoodLevel()).thenReturn(10);
		rightClick(p, new ItemStack(Material.MUSHROOM_SOUP));
		verify(p).setFoodLevel(15);
		when(p.getFoodLevel()).thenReturn(17);
		rightClick(p, new ItemStack(Material.MUSHROOM_SOUP));
		verify(p).setFoodLevel(20);
		verify(p, times(4)).setItemInHand(argThat(i -> i.getType() == Material.BOWL));
		when(p.getFoodLevel()).thenReturn(20);
		rightClick(p, new ItemStack(Material.MUSHROOM_SOUP));
		verify(p, times(4)).setItemInHand(any());
	}

	@Test
	void hitsInPlayBleedAndSoundBySwordFistAndArrow() {
		Player victim = joined("Bob", "Arena1"), a = player("Alice", world);
		Location at = victim.getLocation();
		when(a.getItemInHand()).thenReturn(new ItemStack(Material.DIAMOND_SWORD));
		call(new EntityDamageByEntityEvent(a, victim, DamageCause.ENTITY_ATTACK, 1));
		// A sword hit gives two STEP_SOUND effects and ZOMBIE_METAL at the victim; a bare fist
		// gives HURT_FLESH; an arrow gives ORB_PICKUP at the shooter and one more ZOMBIE_METAL at
		// the victim.
		verify(world, times(2)).playEffect(at, Effect.STEP_SOUND, 10);
		verify(world).playSound(at, Sound.ZOMBIE_METAL, 2, 2);
		when(a.getItemInHand()).thenReturn(new ItemStack(Material.AIR));
		call(new EntityDamageByEntityEvent(a, victim, DamageCause.ENTITY_ATTACK, 1));
		verify(world).playSound(at, Sound.HURT_FLESH, 2, 2);
		Arrow arrow = mock(Arrow.class);
		when(arrow.getShooter()).thenReturn(a);
		call(new EntityDamageByEntityEvent(arrow, victim, DamageCause.PROJECTILE, 1));
		verify(world).playSound(a.getLocation(), Sound.ORB_PICKUP, 2, 2);
		verify(world, times(2)).playSound(at, Sound.ZOMBIE_METAL, 2, 2);

		clearInvocations(world);
		// Carol is out of play, so hitting her touches the world not at all.
		call(new EntityDamageByEntityEvent(a, player("Carol", world), DamageCause.ENTITY_ATTACK, 1));
		verifyNoInteractions(world);
	}

	@Test
	void aKillScoresBothRedrawsBothBoardsAndRespawnsWithTheKit() {
		Player a = joined("Alice", "Arena1"), b = joined("Bob", "Arena1"), watcher = player("Carol", world),
				away = player("Dave", elsewhere);
		pick(b, 0);
		// Cleared so added(b) sees only what the respawn gives.
		clearInvocations(b.getInventory());
		PlayerDeathEvent death = die(b, a, DamageCause.ENTITY_ATTACK);
		assertTrue(death.getDrops().isEmpty());
		String message = ChatColor.stripColor(msgs(watcher).get(0));
		assertTrue(message.startsWith("(-3) ") && message.endsWith(" (+5)") && message.contains("Bob") && message.contains("Alice"), message);
		// Dave is in another world, so he hears nothing.
		assertTrue(msgs(away).isEmpty());
		assertTrue(board(a).containsAll(Arrays.asList("Points: 5", "Kills: 1", "Deaths: 0", "Group: Admin")), board(a).toString());
		assertTrue(board(b).containsAll(Arrays.asList("Points: -3", "Kills: 0", "Deaths: 1", "Group: Default")), board(b).toString());
		verify(b.spigot()).respawn();
		// The respawn returns Bob to the arena spawn, x 10.5, with kit 0's diamond sword again.
		assertEquals(10.5, at(b).getX());
		assertTrue(added(b).contains(Material.DIAMOND_SWORD));
	}

	@Test
	void otherDeathsTellTheirCauseAndScoreNothing() {
		Player b = joined("Bob", "Arena1"), watcher = player("Carol", world);
		Map<DamageCause, String> causes = new HashMap<>();
		causes.put(DamageCause.VOID, "PlayerDeath-VOID");
		causes.put(DamageCause.FALL, "PlayerDeath-Falldamage");
		causes.put(DamageCause.LAVA, "PlayerDeath-Lava");
		causes.put(DamageCause.FIRE_TICK, "PlayerDeath-Fire");
		causes.put(DamageCause.BLOCK_EXPLOSION, "PlayerDeath-Explosion");
		causes.put(DamageCause.DROWNING, "PlayerDeath-Unknown");
		for (Map.Entry<DamageCause, String> c : causes.entrySet()) {
			clearInvocations(watcher);
			assertTrue(die(b, null, c.getKey()).getDrops().isEmpty());
			// The message shows (-3), yet Bob's stored points and deaths stay 0 when he leaves.
			assertEquals("(-3)" + lang(c.getValue()).replace("%player%", "Bob"), msgs(watcher).get(0));
		}
		// A killer out of play scores nothing either.
		die(b, player("Alice", world), DamageCause.ENTITY_ATTACK);
		// Six causes plus the kill by a player out of play, seven respawns.
		verify(b.spigot(), times(causes.size() + 1)).respawn();
		dispatchLeave(b);
		assertEquals(Arrays.asList(0, 0), Arrays.asList(data().getInt("Players.Bob.points"), data().getInt("Players.Bob.deaths")));
	}

	@Test
	void scoreboardShowsTheNineLinesOnJoinAndOnAWorldChange() {
		Player p = joined("Bob", "Arena1");
		YamlConfiguration lang = YamlConfiguration.loadConfiguration(new File(folder, "lang.yml"));
		List<String> lines = board(p);
		// Nine lines in getScore order; rank-1 is the rank for 0 points.
		assertEquals(Arrays.asList("Bob", "Rank:" + ChatColor.stripColor(lang("rank-1")), "Points: 0", "Kills: 0",
				"Deaths: 0", "Arena: Arena1", "Group: Default", ChatColor.stripColor(lang("Scoreboard.webMessage")),
				ChatColor.stripColor(lang("Scoreboard.web"))), lines);
		call(new PlayerChangedWorldEvent(p, elsewhere));
		verify(p, times(2)).setScoreboard(any());
	}

	@Test
	void kitPvpChatCarriesPlaceNameAndRankToThatWorldOnly() throws Exception {
		storePoints("Carol", 1000);
		Player b = joined("Bob", "Arena1"), c = player("Carol", world), away = player("Dave", elsewhere);
		// Chat in KitPVP is cancelled and resent to each player in that world as tag, name, rank,
		// >> and the text.
		AsyncPlayerChatEvent chat = call(new AsyncPlayerChatEvent(true, b, "hello", new HashSet<>(online)));
		assertTrue(chat.isCancelled());
		String line = ChatColor.translateAlternateColorCodes('&', "&f[&5Arena1&f]") + "Bob" + lang("rank-1") + ">>hello";
		assertEquals(Arrays.asList(line), msgs(c));
		assertEquals(Arrays.asList(line), msgs(b));
		call(new AsyncPlayerChatEvent(true, c, "hi", new HashSet<>(online)));
		// Carol is out of play, so her tag is the world name, and 1000 points give rank-5.
		assertEquals(ChatColor.translateAlternateColorCodes('&', "&f[&5KitPVP&f]") + "Carol" + lang("rank-5") + ">>hi", msgs(b).get(1));
		assertTrue(msgs(away).isEmpty());
		assertFalse(call(new AsyncPlayerChatEvent(true, away, "x", new HashSet<>(online))).isCancelled());
	}

	@Test
	void getNivelBands() {
		// Each pair is points and expected rank, checking both sides of the bounds 100, 300, 600
		// and 1000.
		int[][] bands = { { 99, 1 }, { 100, 2 }, { 299, 2 }, { 300, 3 }, { 599, 3 }, { 600, 4 }, { 999, 4 }, { 1000, 5 } };
		for (int[] band : bands) {
			assertEquals(lang("rank-" + band[1]), rankOf(band[0]), "points " + band[0]);
		}
	}

	/** The rank the chat shows for a player outside play with these stored points. */
	String rankOf(int points) {
		try {
			// Each band restarts the plugin, so the rank is read from freshly loaded data.
			storePoints("Carol", points);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		Player c = player("Carol", world);
		call(new AsyncPlayerChatEvent(true, c, "x", new HashSet<>(online)));
		String m = msgs(c).get(0);
		online.remove(c);
		// The rank sits between the name, 5 characters for Carol, and >>x; Carol is dropped from
		// online so the next band's Carol is the only one.
		return m.substring(m.indexOf("Carol") + 5, m.lastIndexOf(">>x"));
	}

	@Test
	void arrivingInKitPvpGoesToTheLobbyAndEndsAStalePlay() {
		Player arriving = player("Carol", world);
		call(new PlayerJoinEvent(arriving, ""));
		// A join in KitPVP goes to the lobby at x 0.5 with a cleared inventory; a join in another
		// world is left alone.
		assertEquals(0.5, at(arriving).getX());
		verify(arriving.getInventory()).clear();
		Player elsewhereJoin = player("Dave", elsewhere);
		call(new PlayerJoinEvent(elsewhereJoin, ""));
		verify(elsewhereJoin, never()).teleport(any(Location.class));

		Player stale = joined("Bob", "Arena1");
		call(new PlayerJoinEvent(stale, ""));
		assertEquals(0.5, at(stale).getX());
		// A player still in play is taken out, so commands pass again.
		assertFalse(call(new PlayerCommandPreprocessEvent(stale, "/help")).isCancelled());
	}

	@Test
	void aWorldChangeOutOfPlayForgetsTheKit() {
		Player p = joined("Bob", "Arena1");
		pick(p, 0);
		dispatchLeave(p);
		call(new PlayerChangedWorldEvent(p, elsewhere));
		clearInvocations(p.getInventory());
		join(p, "Arena1");
		die(p, null, DamageCause.VOID);
		// Leaving keeps kit 0, but the world change outside play forgets it, so the death after
		// rejoining gives no items.
		assertTrue(added(p).isEmpty());
	}

	@Test
	void pointsLastAcrossLeaveJoinAndRestart() throws Exception {
		Player a = joined("Alice", "Arena1"), b = joined("Bob", "Arena1");
		// Bob never leaves, so the restart's onDisable stores his -3.
		die(b, a, DamageCause.ENTITY_ATTACK);
		dispatchLeave(a);
		restart();
		assertEquals(-3, data().getInt("Players.Bob.points"), "stored when the server stopped");
		clearInvocations(a, b);
		join(a, "Arena1");
		join(b, "Arena1");
		assertTrue(board(a).containsAll(Arrays.asList("Points: 5", "Kills: 1")), board(a).toString());
		assertTrue(board(b).containsAll(Arrays.asList("Points: -3", "Deaths: 1")), board(b).toString());
	}
}
