/*
 * Runs a kit PvP minigame through Bukkit event handlers, using the shared state on the plugin
 * instance: the `play` collection of names of players in a match, the per-name maps `puntos`,
 * `kill`, `death`, `PArena` and `MKits`, the `data` config for spawn points and the `lang` texts.
 * A player in a match right-clicks an apple to open the kit menu. `onClick` gives the chosen kit
 * and records it in `MKits`. On death, `onDeath` updates the counters and calls `Respawn`, which
 * chains into `TPLobby`. `TPLobby` moves the player back to the arena spawn and gives the recorded
 * kit again. `TScore` rebuilds a player's sidebar from the same maps.
 */
package me.solnorex.superkitpvp;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.projectiles.ProjectileSource;

public class PlayerListener implements Listener{

	/**
	 * Last kit menu built by `MenuKit`. One listener instance serves every player, so this holds
	 * whichever menu opened most recently; `onClick` only compares its title, which is the same
	 * for every menu.
	 */
	private Inventory myInv;
	/**
	 * Scratch slot for the item most recently built by `MenuKit` or by the fallback branch in
	 * `TPLobby`; no method reads it back after setting it.
	 */
	private ItemStack item;

	/**
	 * Gives access to the plugin's match state, config, language file and helpers; every handler
	 * goes through it.
	 */
	public SuperKitPVP plugin;
	
	public PlayerListener(SuperKitPVP instance){
		  plugin = instance;
	}
	
	
	/**
	 * Fires only when the damaged entity's name is in `play`. With `PVPBlood` on, it plays the
	 * step-sound effect twice at the victim. With `PVPSounds` on, it picks a sound from the
	 * damager: player melee and arrows each get a sound, and any other damager gets none.
	 */
	@EventHandler
	public void onDamage(EntityDamageByEntityEvent e){
		String pn = e.getEntity().getName();
			if(plugin.play.contains(pn)){
				if(plugin.getConfig().getBoolean("PVPBlood")){
					e.getEntity().getWorld().playEffect(e.getEntity().getLocation(), Effect.STEP_SOUND, 10);
					e.getEntity().getWorld().playEffect(e.getEntity().getLocation(), Effect.STEP_SOUND, 10);
				}
				if(plugin.getConfig().getBoolean("PVPSounds")){
						Entity damager = e.getDamager();
					  	if(damager instanceof  Player) {
					  		Player p =(Player) damager;
				            Entity entity = e.getEntity();
				            // This returns from the whole handler, but the blood effect has
				            // already played, so only the sound is skipped for non-living targets.
				            if (!(entity instanceof  LivingEntity))return;   
				            int itemInHand = p.getItemInHand().getTypeId();	                
				            // diamond or iron sword
				            if(itemInHand == 276 || itemInHand == 267){
				            	e.getEntity().getWorld().playSound(e.getEntity().getLocation(),Sound.ZOMBIE_METAL, 2, 2);
				            }else{
				            	e.getEntity().getWorld().playSound(e.getEntity().getLocation(),Sound.HURT_FLESH, 2, 2);
				            }
					  	} else if (damager instanceof Arrow) {         
	                            Arrow arrow = (Arrow) damager;    
	                            // The shooter hears a pickup chime at their own position, while
	                            // the victim's position gets the metal sound. Arrows from
	                            // non-players still make the victim sound.
	                            ProjectileSource shooter = arrow.getShooter();  
	                            if (shooter instanceof Player) {
	                            	Player p = (Player) shooter;
	                            	p.getWorld().playSound(p.getLocation(), Sound.ORB_PICKUP, 2, 2);
	                            }
	                            e.getEntity().getWorld().playSound(e.getEntity().getLocation(),Sound.ZOMBIE_METAL, 2, 2);	     
					  	}    
				}
			}															
	}
	
	
	/**
	 * In the world named KitPVP (any letter case), the normal broadcast is cancelled. The line is
	 * resent only to players in that world, as coloured `[place]`, then display name, then rank
	 * and `>>`, then the raw message. The message text itself is not colour-translated.
	 */
	@EventHandler
	public void onPlayerChat(AsyncPlayerChatEvent e) {
		String pn = e.getPlayer().getName();
			if (e.getPlayer().getWorld().getName().equalsIgnoreCase("KitPVP")){
				e.setCancelled(true);				
				String m = e.getMessage();
				int puntos = 0;
				String displayname = e.getPlayer().getDisplayName();
				String lugar = "&f[&5%lugar%&f]";
				// Players in a match show their arena name and the points held in `puntos`. Anyone
				// else in the world shows `KitPVP` and the points from `plugin.getPoints`.
				if(plugin.play.contains(e.getPlayer().getName())){	
					lugar = lugar.replaceAll("%lugar%", plugin.PArena.get(pn));
					puntos = plugin.puntos.get(pn);
						
				}else{
					lugar = lugar.replaceAll("%lugar%", "KitPVP");
					puntos = plugin.getPoints(pn);
					
				}
				String rango = this.getNivel(puntos);
				rango = SuperKitPVP.rColor(rango);
		        for (Player op : Bukkit.getOnlinePlayers()) {
		          if (op.getWorld().getName().equalsIgnoreCase("KitPVP")){
		            op.sendMessage(SuperKitPVP.rColor(lugar)+displayname+rango+SuperKitPVP.rColor(">>")+m);
		          }
		        }			
		}											
	}
	
	
	/**
	 * Players in a match cannot break blocks; an event already cancelled by another listener is
	 * left alone.
	 */
	@EventHandler
	public void onPlayerBreakBlock(BlockBreakEvent e) {
		String pn = e.getPlayer().getName();
		if(e.isCancelled()) {
			return;
		}
		if (plugin.play.contains(pn)){
			e.setCancelled(true);
		}
	}
	
	
	/**
	 * Players in a match cannot place blocks.
	 */
	@EventHandler
	public void onPlayerBlockPlace(BlockPlaceEvent e) {
		String pn = e.getPlayer().getName();
		if (plugin.play.contains(pn)){
			e.setCancelled(true);
		}
	}
	
	
	/**
	 * Reacts only to right-clicks by players in a match. An apple in hand opens the kit menu, and
	 * a bed cancels the interaction and calls `plugin.leave`. These are the two items that
	 * `TPLobby` hands out when the Tank kit cannot be paid for.
	 */
	@EventHandler
	public void onJoinMenu(PlayerInteractEvent e) {
		String pn = e.getPlayer().getName();
		if (plugin.play.contains(pn)){
			if ((e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK)){
				if (e.getPlayer().getItemInHand().getType() == Material.APPLE){
					MenuKit(e.getPlayer());
				}else if(e.getPlayer().getItemInHand().getType() == Material.BED){
					e.setCancelled(true);
					plugin.leave(e.getPlayer());
		        }
															
			}
		}
	}
	
	
	/**
	 * Builds a 9-slot menu titled from `menuKit-title` and fills slots 0 to 4 from the
	 * `menuKit-<i>-name` and `menuKit-<i>-lore` entries. `onClick` later identifies entries by
	 * these same names.
	 */
	private void MenuKit(Player p) {
		    this.myInv = Bukkit.createInventory(null, 9,SuperKitPVP.rColor(plugin.lang.getString("menuKit-title")));
		    for (int i =0; i <= 4; i++) {
		      this.item = plugin.createItemList(plugin.lang.getString("menuKit-"+i+"-name"), plugin.lang.getStringList("menuKit-"+i+"-lore"), i);
		      this.myInv.setItem(i, this.item);		    
		    }
		    p.openInventory(this.myInv);
		  }
	
	
	/**
	 * Reacts only to players in a match and to inventories whose title equals the kit menu title.
	 * Every click there is cancelled so items cannot be taken. The clicked item's display name is
	 * matched against the coloured `menuKit-0` to `menuKit-4` names, case-insensitively, and the
	 * kit name is stored in `MKits` so `TPLobby` can give it again after a respawn.
	 */
	@EventHandler
	public void onClick(InventoryClickEvent e) {
			// The clicker is cast to `Player` without a check.
			Player p = (Player)e.getWhoClicked();
			String pn =  p.getName();
			if(!plugin.play.contains(pn))return;
			Inventory inventory = e.getInventory();
		    if (this.myInv != null && inventory.getName().equals(this.myInv.getName())){
		      e.setCancelled(true);
		      ItemStack clicked = e.getCurrentItem();
		      if ((clicked != null)  && (!clicked.getType().equals(Material.AIR))){		    
					  // `String.valueOf` turns a missing display name into the text `null`, which
					  // matches no kit.
					  String sk = String.valueOf(clicked.getItemMeta().getDisplayName());
					  if (sk.equalsIgnoreCase(SuperKitPVP.rColor(plugin.lang.getString("menuKit-0-name")))){
						  p.closeInventory();
						  Kits.PVP(p);
						  plugin.MKits.put(p.getName(), "PVP");  
					  }else if (sk.equalsIgnoreCase(SuperKitPVP.rColor(plugin.lang.getString("menuKit-1-name")))){
						  p.closeInventory();
						  Kits.Archer(p);
						  plugin.MKits.put(p.getName(), "Archer");
					  
					  }else if (sk.equalsIgnoreCase(SuperKitPVP.rColor(plugin.lang.getString("menuKit-2-name")))){
						  p.closeInventory();
						  Kits.Elite(p);
						  plugin.MKits.put(p.getName(), "Elite");
					  }else if (sk.equalsIgnoreCase(SuperKitPVP.rColor(plugin.lang.getString("menuKit-3-name")))){
						  p.closeInventory();
						  Kits.Assassin(p);
						  plugin.MKits.put(p.getName(), "Assassin");
					  }else if (sk.equalsIgnoreCase(SuperKitPVP.rColor(plugin.lang.getString("menuKit-4-name")))){
						  p.closeInventory();
						  // Slot 4 (Tank) is the only paid kit, priced at
						  // `plugin.KitsPrice.get(4)`. With 50 points and a price of 30, the
						  // stored total becomes 20 before the kit is given. Without enough
						  // points, only the `No-Points` message is sent.
						  if(this.hasPoints(p.getName(), plugin.KitsPrice.get(4))){						
							  plugin.puntos.put(p.getName(), mrespuntos(p,plugin.KitsPrice.get(4)));
							  Kits.Tank(p);	
							  plugin.MKits.put(p.getName(), "Tank");  
						  }else{
							  p.sendMessage(plugin.prefijo+plugin.lang.getString("No-Points"));				
						  }										  
					  }									  		       		    
		      }  
		    }
	}	
	
	
	/**
	 * True when the player's stored points are at least `buy`; an exact match counts, so 30 points
	 * buys a 30-point kit. The name must have an entry in `puntos`, since unboxing a missing value
	 * throws.
	 */
	public boolean hasPoints(String pn, int buy){
			int look = plugin.puntos.get(pn);		
			return look >= buy;
	}
	
	
	/**
	 * Drinking mushroom soup by right-click. While health is between 0 and 20 (both excluded), the
	 * soup heals; only at full health does it restore food. A successful use replaces the held
	 * stack with one bowl. At full health and full food, nothing happens and the soup stays in
	 * hand.
	 */
	@EventHandler
	public void onPlayerSoup(PlayerInteractEvent e) {
		String pn = e.getPlayer().getName();
			if (plugin.play.contains(pn)){											
				if ((e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK)){
					int heal = 3;
		            int feed = 5;
					if (e.getPlayer().getItemInHand().getType() == Material.MUSHROOM_SOUP){					
							ItemStack bowl = new ItemStack(Material.BOWL, 1);
							ItemMeta meta = bowl.getItemMeta();										
							if(e.getPlayer().getHealth() < 20D && e.getPlayer().getHealth() > 0D){ 
				            	  // With heal = 3, health up to 17 gains 3 (10 becomes 13, 17
				            	  // becomes 20). Health above 17 and below 20 is set straight to
				            	  // 20.
				            	  if(e.getPlayer().getHealth() <= 20-heal){
										e.getPlayer().getItemInHand().setType(Material.BOWL);
										e.getPlayer().getItemInHand().setItemMeta(meta);
										e.getPlayer().setItemInHand(bowl);
										e.getPlayer().setHealth(e.getPlayer().getHealth()+heal);
				            	  }else if(e.getPlayer().getHealth() < 20D && e.getPlayer().getHealth() > 20-heal){
										e.getPlayer().setHealth(20D);
										e.getPlayer().getItemInHand().setType(Material.BOWL);
										e.getPlayer().getItemInHand().setItemMeta(meta);
										e.getPlayer().setItemInHand(bowl);				        	  	  
				            	  }				        	   				        
				              
							}else if(e.getPlayer().getHealth() == 20D && e.getPlayer().getFoodLevel() < 20){
				            	  // `20-feed+1` is 16, so food 0 to 15 gains 5 (15 becomes 20).
				            	  // Food 16 to 19 is set straight to 20.
				            	  if(e.getPlayer().getFoodLevel() < 20-feed+1){													        	 
				            		  	e.getPlayer().setFoodLevel(e.getPlayer().getFoodLevel()+feed);
										e.getPlayer().getItemInHand().setType(Material.BOWL);
										e.getPlayer().getItemInHand().setItemMeta(meta);
										e.getPlayer().setItemInHand(bowl);
				            	  }else if(e.getPlayer().getFoodLevel() < 20 && e.getPlayer().getFoodLevel() > 20-feed){
				            		  	e.getPlayer().setFoodLevel(20); 	
										e.getPlayer().getItemInHand().setType(Material.BOWL);
										e.getPlayer().getItemInHand().setItemMeta(meta);
										e.getPlayer().setItemInHand(bowl);
				            	  }				        	   
							}				        	         
					}				        		         				                
				 }
			}		
	}
	
	
	/**
	 * Players in a match may only run the exact text `/skp leave`, in any letter case; extra words
	 * or trailing spaces block the command. Un-cancelling on the allowed command also overrides a
	 * cancel set by an earlier listener.
	 */
	@EventHandler
	public void preProcessCommand (PlayerCommandPreprocessEvent e){
		Player p = e.getPlayer();
		if(plugin.play.contains(p.getName())){
			if (e.getMessage().equalsIgnoreCase("/skp leave")){
				e.setCancelled(false);
			}else{
				p.sendMessage(plugin.prefijo + plugin.lang.getString("noCommand"));
				p.sendMessage(plugin.prefijo + plugin.lang.getString("useLeave"));
				e.setCancelled(true);
			}
		}				      
	}

	
	/**
	 * When a player outside a match changes world, their saved kit choice is dropped. For a player
	 * in a match, the scoreboard is redrawn 10 ticks later on the main thread.
	 */
	@EventHandler
	public void onChangeWorld(PlayerChangedWorldEvent e){
		final Player p = e.getPlayer();
		if(!plugin.play.contains(p.getName())){
			if (plugin.MKits.containsKey(p.getName())){
					plugin.MKits.remove(p.getName());
			}									
		}else{
			Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
				public void run() {				
	                TScore(p);
				}
				
			},10L);															
		}						
	}
	
  
	 /**
	  * Maps points to a rank text: under 100 gives rank-1, 100 to 299 rank-2, 300 to 599 rank-3,
	  * 600 to 999 rank-4, and 1000 or more rank-5. For example, 450 points yields rank-3. Negative
	  * totals fall in rank-1.
	  */
	 public String getNivel(int puntos){
		    String R = null;
		    if (puntos < 100){
		    	R = plugin.lang.getString("rank-1");
		    }else if (puntos < 300){
		    	R = plugin.lang.getString("rank-2");
		    }else if (puntos < 600){
		    	R = plugin.lang.getString("rank-3");
			 }else if (puntos < 1000){
		    	R = plugin.lang.getString("rank-4");
		    }else if (puntos >= 1000){
		    	R = plugin.lang.getString("rank-5");
		    }
		    return R;
	 }
	 
	 
	/**
	 * Fills each `Scoreboard.*` text with the player's name, PvP rank, points, kills, deaths,
	 * arena and permission group, then colours it. The nine lines get scores 9 down to 1, so they
	 * appear in that order from top to bottom. The name needs entries in `puntos`, `kill`, `death`
	 * and `PArena`.
	 */
	public void TScore(Player p) {
	 	String pn = p.getName();
        String sname = plugin.lang.getString("Scoreboard.name");
		sname = sname.replaceAll("%player%", pn);
		sname = SuperKitPVP.rColor(sname);
        String srankPVP = plugin.lang.getString("Scoreboard.rankPVP");
        srankPVP = srankPVP.replaceAll("%rankpvp%", this.getNivel(plugin.puntos.get(pn)));
        srankPVP = SuperKitPVP.rColor(srankPVP);
        String spoints = plugin.lang.getString("Scoreboard.points");
        spoints = spoints.replaceAll("%points%", String.valueOf(plugin.puntos.get(pn)));
        spoints = SuperKitPVP.rColor(spoints);
        String skill = plugin.lang.getString("Scoreboard.kill");
        skill = skill.replaceAll("%kill%", String.valueOf(plugin.kill.get(pn)));
        skill = SuperKitPVP.rColor(skill);
        String sdeath = plugin.lang.getString("Scoreboard.death");
        sdeath = sdeath.replaceAll("%death%", String.valueOf(plugin.death.get(pn)));
        sdeath = SuperKitPVP.rColor(sdeath);
        String sarena = plugin.lang.getString("Scoreboard.arena");
        sarena = sarena.replaceAll("%arena%", plugin.PArena.get(pn));
        sarena = SuperKitPVP.rColor(sarena);
        String srank = plugin.lang.getString("Scoreboard.rank");
        srank = srank.replaceAll("%rank%", SuperKitPVP.permission.getPrimaryGroup(p));
        srank = SuperKitPVP.rColor(srank);
        String swebMessage = plugin.lang.getString("Scoreboard.webMessage");
        swebMessage = SuperKitPVP.rColor(swebMessage);
        String sweb = plugin.lang.getString("Scoreboard.web");
        sweb = SuperKitPVP.rColor(sweb);
        String stitle = plugin.lang.getString("Scoreboard.title");
        stitle = SuperKitPVP.rColor(stitle);
        
        SimpleScoreboard scoreboard = new SimpleScoreboard(stitle);
        scoreboard.add(sname, 9); 
        scoreboard.add(srankPVP, 8); 
        scoreboard.add(spoints, 7);
        scoreboard.add(skill, 6);     
        scoreboard.add(sdeath, 5); 
        scoreboard.add(sarena, 4);
        scoreboard.add(srank, 3);
        scoreboard.add(swebMessage, 2);
        scoreboard.add(sweb, 1);
        scoreboard.build();
        scoreboard.send(p);
	}
	 
	 
	/**
	 * After `Time` ticks, forces the dead player through the respawn screen with the Spigot API,
	 * then starts `TPLobby` with a 6-tick delay.
	 */
	public void Respawn(final Player player, int Time){
		 Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
			        public void run() {
			            player.spigot().respawn();
			            TPLobby(player,6);
			        }
		 },Time);
	 }
	
	
	/**
	 * After `Time` ticks, teleports the player to the spawn stored under `Arenas.<arena>` in
	 * `data`, where the arena comes from `PArena`. Ten ticks after that, it gives the kit recorded
	 * in `MKits` again. From a death handled by `onDeath`, the sequence is respawn at 6 ticks,
	 * teleport at 12 and kit at 22.
	 */
	public void TPLobby(final Player p, int Time) {
		Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
			        public void run() {
			        	String s = plugin.PArena.get(p.getName());
						World w = plugin.getServer().getWorld(plugin.data.getString("Arenas."+s+".world"));
						double x = plugin.data.getDouble("Arenas."+s+".x");
						double y = plugin.data.getDouble("Arenas."+s+".y");
						double z = plugin.data.getDouble("Arenas."+s+".z");
						int yaw  = plugin.data.getInt("Arenas."+s+".yaw");
						int pi   = plugin.data.getInt("Arenas."+s+".pi");
						p.teleport(new Location(w,x,y,z,yaw,pi));
						Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
					        public void run() {
									if(plugin.MKits.containsKey(p.getName())){
										if(plugin.MKits.get(p.getName()) == "Archer"){
											Kits.Archer(p);	
										}else if(plugin.MKits.get(p.getName()) == "Assassin"){
											Kits.Assassin(p); 
										}else if(plugin.MKits.get(p.getName()) == "Elite"){
											Kits.Elite(p); 
										}else if(plugin.MKits.get(p.getName()) == "PVP"){
											Kits.PVP(p); 
										}else if(plugin.MKits.get(p.getName()) == "Tank"){	
											// Tank is charged again on every respawn. If the
											// points no longer cover it, the player gets the apple
											// in slot 0 and the bed in slot 8, which `onJoinMenu`
											// turns into the kit menu and leaving.
											if(hasPoints(p.getName(), plugin.KitsPrice.get(4))){
												plugin.puntos.put(p.getName(), mrespuntos(p,plugin.KitsPrice.get(4)));
												Kits.Tank(p);	
											}else{
												p.sendMessage(plugin.prefijo+plugin.lang.getString("No-Points"));
												item = plugin.createItem(plugin.lang.getString("ItemKit-name"), plugin.lang.getString("ItemKit-lore"), "APPLE");
												p.getInventory().setItem(0, item);
												item = plugin.createItem(plugin.lang.getString("ItemLeave-name"), plugin.lang.getString("ItemLeave-lore"), "BED");
												p.getInventory().setItem(8, item);			
											}										
										}										
									}
					        }
						},10L);
					
			        }
		 },Time);
	}
	

	/**
	 * Players who disconnect mid-match are removed through `plugin.leave`.
	 */
	@EventHandler
	public void onQuit(PlayerQuitEvent e){
		Player p = e.getPlayer();
		if(plugin.play.contains(p.getName())){
			plugin.leave(p);					
		}		
	}

	
	/**
	 * A name still in `play` at join is taken out through `leave`. Otherwise, a join in the kitpvp
	 * world teleports the player to the `Lobby` point in `data` and empties their inventory.
	 */
	@EventHandler
	public void onJoin(PlayerJoinEvent e){
		 Player p = e.getPlayer();
		 final String wp = p.getWorld().getName();
		 if(plugin.play.contains(p.getName())){
				plugin.leave(p);
		 }else if(wp.equalsIgnoreCase("kitpvp")){
				World w = plugin.getServer().getWorld(plugin.data.getString("Lobby.world"));
				double x = plugin.data.getDouble("Lobby.x");
				double y = plugin.data.getDouble("Lobby.y");
				double z = plugin.data.getDouble("Lobby.z");
				int yaw  = plugin.data.getInt("Lobby.yaw");
				int pi   = plugin.data.getInt("Lobby.pi");				
				p.teleport(new Location(w,x,y,z,yaw,pi));
				p.getInventory().clear();						
		 }		 			
	}


	/**
	 * Returns the new total without storing it; the caller must put it back into `puntos`. A
	 * negative amount subtracts, so 10 points with -3 gives 7.
	 */
	public int maddpuntos(Player p, int puntos){
		String pn = p.getName();
		int look = plugin.puntos.get(pn);	
		return look + puntos;
	}

	
	/**
	 * Returns stored points minus `puntos` without storing the result; it can go negative if the
	 * caller has not checked with `hasPoints`.
	 */
	public int mrespuntos(Player p, int puntos){
		String pn = p.getName();
		int look = plugin.puntos.get(pn);
		return look - puntos;
	}
	
	
	/**
	 * Returns the kill count plus `kill`; the caller stores it.
	 */
	public int maddkill(Player p, int kill){
		String pn = p.getName();
		int look = plugin.kill.get(pn);
		return look + kill;
	}

	
	/**
	 * Returns the death count plus `death`; the caller stores it.
	 */
	public int madddeath(Player p, int death){
		String pn = p.getName();
		int look = plugin.death.get(pn);
		return look + death;
	}
	
	
	/**
	 * Builds the broadcast for a death with no counted killer. It picks a `PlayerDeath-*` text by
	 * the last damage cause (fall, lava, fire or burning, either explosion, void, or anything
	 * else) and fills in `%player%`. The text is prefixed with `(-3)` with no space, and no
	 * counter is changed here.
	 */
	public String lastDamage(Player p, Player a){
		String DeathMessage = "";
		String pn = p.getName();
		EntityDamageEvent.DamageCause cause = p.getLastDamageCause().getCause();
        if(cause.equals(DamageCause.FALL)){
			DeathMessage = plugin.lang.getString("PlayerDeath-Falldamage");
			DeathMessage = DeathMessage.replaceAll("%player%", pn);
			DeathMessage = "(-3)" + DeathMessage ;
			DeathMessage = SuperKitPVP.rColor(DeathMessage);				
		}else if(cause.equals(DamageCause.LAVA)){
			DeathMessage = plugin.lang.getString("PlayerDeath-Lava");
			DeathMessage = DeathMessage.replaceAll("%player%", pn);
			DeathMessage = "(-3)"+DeathMessage ;
			DeathMessage = SuperKitPVP.rColor(DeathMessage);
		}else if(cause.equals(DamageCause.FIRE) || cause.equals(DamageCause.FIRE_TICK)){
			DeathMessage = plugin.lang.getString("PlayerDeath-Fire");
			DeathMessage = DeathMessage.replaceAll("%player%", pn);
			DeathMessage = "(-3)" + DeathMessage;
			DeathMessage = SuperKitPVP.rColor(DeathMessage);
		}else if(cause.equals(DamageCause.ENTITY_EXPLOSION) || cause.equals(DamageCause.BLOCK_EXPLOSION)){
			DeathMessage = plugin.lang.getString("PlayerDeath-Explosion");
			DeathMessage = DeathMessage.replaceAll("%player%", pn);
			DeathMessage = "(-3)" + DeathMessage;
			DeathMessage = SuperKitPVP.rColor(DeathMessage);
		}else if(cause.equals(DamageCause.VOID)){
			DeathMessage = plugin.lang.getString("PlayerDeath-VOID");
			DeathMessage = DeathMessage.replaceAll("%player%", pn);
			DeathMessage = "(-3)" + DeathMessage;
			DeathMessage = SuperKitPVP.rColor(DeathMessage);
		}else{
			DeathMessage = plugin.lang.getString("PlayerDeath-Unknown");
			DeathMessage = DeathMessage.replaceAll("%player%", pn);
			DeathMessage = "(-3)" + DeathMessage;
			DeathMessage = SuperKitPVP.rColor(DeathMessage);
		}
        return DeathMessage;
	}
	
	
	/**
	 * Only deaths of players in a match are handled. If the killer is also in a match, the killer
	 * gains 5 points and 1 kill, and the victim loses 3 points and gains 1 death. For example, 40
	 * and 10 points become 45 and 7. Drops are then cleared, the respawn chain starts, and both
	 * scoreboards refresh.
	 */
	@EventHandler
	 public void onDeath(PlayerDeathEvent e){
		    Player p = e.getEntity().getPlayer();
		    Player a = e.getEntity().getKiller();
				if(plugin.play.contains(p.getName())){									
						// A null killer fails `instanceof`, so environmental deaths and killers
						// outside the match take the `else` branch.
						if ((a instanceof Player) && plugin.play.contains(a.getName())) {
							  EntityDamageEvent.DamageCause cause = p.getLastDamageCause().getCause();													
						      String DeathMessage = null;
						      String pn = p.getName();
						      String an = a.getName();
						      // A broadcast is sent only for melee and projectile causes. Other
						      // causes still change the counters below, but no message goes out.
						      if(cause.equals(DamageCause.ENTITY_ATTACK)){
									DeathMessage = plugin.lang.getString("PlayerDeath-Player");
									DeathMessage = DeathMessage.replaceAll("%player%", pn);
									DeathMessage = DeathMessage.replaceAll("%killer%", an);
									DeathMessage = "(-3) " + DeathMessage + " (+5)";
									DeathMessage = SuperKitPVP.rColor(DeathMessage);
									
									for (Player op : Bukkit.getOnlinePlayers()) {
									    if (op.getWorld().getName().equalsIgnoreCase("KitPVP")){
									    	op.sendMessage(DeathMessage);
									     }
									}							
						      }else if(cause.equals(DamageCause.PROJECTILE)){ 
									DeathMessage = plugin.lang.getString("PlayerDeath-Projectile");
									DeathMessage = DeathMessage.replaceAll("%player%", pn);
									DeathMessage = DeathMessage.replaceAll("%killer%", an);
									DeathMessage = "(-3) " + DeathMessage + " (+5)";
									DeathMessage = SuperKitPVP.rColor(DeathMessage);
							
									for (Player op : Bukkit.getOnlinePlayers()) {
									    if (op.getWorld().getName().equalsIgnoreCase("KitPVP")){
									    	op.sendMessage(DeathMessage);
									     }
									}
						      }
						      plugin.puntos.put(a.getName(), maddpuntos(a,5));
						      plugin.puntos.put(p.getName(), maddpuntos(p,-3));
						      plugin.death.put(p.getName(),madddeath(p,1));
						      plugin.kill.put(a.getName(),maddkill(a,1));					      
						}else{
							// For a death without a counted killer, the player is respawned and
							// the drops are cleared. No counter is changed, and the early return
							// skips the scoreboard refresh.
							this.Respawn(p,6);
							e.getDrops().clear();												
							String DeathMessage = lastDamage(p,a);
								for (Player op : Bukkit.getOnlinePlayers()) {
								    if (op.getWorld().getName().equalsIgnoreCase("KitPVP")){
								    	op.sendMessage(DeathMessage);
								     }
								}
							return;
						}		
				    		e.getDrops().clear();
				    		this.Respawn(p,6);
				    		TScore(a);
				    		TScore(p);					 	 	 					
				}
		}
																														
}
