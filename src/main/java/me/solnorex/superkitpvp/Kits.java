/*
 * Static kit loaders, each resetting a player to one fixed loadout: play a level-up sound, clear
 * the inventory, give a weapon and fill the armor slots, then fill the free storage slots with
 * copies of one renamed mushroom soup. The methods share no state and can run in any order, and a
 * later call replaces the earlier kit.
 */
package me.solnorex.superkitpvp;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;

public class Kits {
	
	static SuperKitPVP plugin;
	/**
	 * Chat prefix with colour codes; it reads SuperKitPVP, while SignListener keeps its own SKP
	 * prefix, so the two are not interchangeable.
	 */
	public static String prefijo = ChatColor.WHITE + "[" + ChatColor.BLACK + "SuperKitPVP" + ChatColor.WHITE +"]" + ChatColor.AQUA;
	
	
	/**
	 * Archer kit: sword, bow, one arrow and 33 soups fill all 36 storage slots, since soup does
	 * not stack; the Infinity bow needs that single arrow present to shoot but never uses it up.
	 */
	public static void Archer(Player p){
	    
	    PlayerInventory pi = p.getInventory();
	    // Infinity's maximum level is 1; addEnchantment throws IllegalArgumentException for a
	    // higher level or an unsuited item.
	    ItemStack abow= new ItemStack(Material.BOW); abow.addEnchantment(Enchantment.ARROW_INFINITE,1);
	    p.playSound(p.getLocation(), Sound.LEVEL_UP, 2, 2);
	    // Clearing before any item is added keeps leftovers from an earlier kit out of the slots
	    // the soups need.
	    pi.clear();
	    pi.addItem(new ItemStack(Material.IRON_SWORD));
	    pi.addItem(new ItemStack(abow));
	    pi.setHelmet(new ItemStack(Material.LEATHER_HELMET));
	    pi.setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
	    pi.setLeggings(new ItemStack(Material.IRON_LEGGINGS));
	    pi.setBoots(new ItemStack(Material.LEATHER_BOOTS));
	    pi.addItem(new ItemStack(Material.ARROW));
	    ItemStack asoup= new ItemStack(Material.MUSHROOM_SOUP);
	    // getItemMeta returns a copy, so the renamed meta must be written back with setItemMeta
	    // before the stack is copied.
	    ItemMeta soupMeta = asoup.getItemMeta(); soupMeta.setDisplayName("Sopa con Arepa"); asoup.setItemMeta(soupMeta);
	    // Each pass adds a fresh copy of the template; addItem returns what does not fit rather
	    // than throwing, so soups beyond the free slots are silently dropped.
	    for(int i=0;i<33;i++){
	    	pi.addItem(new ItemStack(asoup));
	    }
	   
	   
	}
	
	/**
	 * Assassin kit: white leather armor with Protection II on every piece, Feather Falling II on
	 * the boots, and a stone sword; sword plus 35 soups fill the 36 storage slots.
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	public static void Assassin(Player p){
	    PlayerInventory pi = p.getInventory();     
	    ItemStack AssassinHelmet = new ItemStack(Material.LEATHER_HELMET);
	    LeatherArmorMeta AHat = (LeatherArmorMeta)AssassinHelmet.getItemMeta();
	    AHat.setColor(Color.WHITE);
	    // The colour lives in the meta, so setItemMeta runs before addEnchantment; writing back
	    // the earlier meta copy after enchanting would drop the enchantment.
	    AssassinHelmet.setItemMeta(AHat);
	    AssassinHelmet.addEnchantment(Enchantment.PROTECTION_ENVIRONMENTAL, 2);
	    ItemStack AssassinChest = new ItemStack(Material.LEATHER_CHESTPLATE);
	    LeatherArmorMeta AChest = (LeatherArmorMeta)AssassinChest.getItemMeta();
	    AChest.setColor(Color.WHITE);
	    AssassinChest.setItemMeta(AChest);
	    AssassinChest.addEnchantment(Enchantment.PROTECTION_ENVIRONMENTAL, 2);
	    ItemStack AssassinLegs = new ItemStack(Material.LEATHER_LEGGINGS);
	    LeatherArmorMeta ALegs = (LeatherArmorMeta)AssassinLegs.getItemMeta();
	    ALegs.setColor(Color.WHITE);
	    AssassinLegs.setItemMeta(ALegs);
	    AssassinLegs.addEnchantment(Enchantment.PROTECTION_ENVIRONMENTAL, 2);
	    ItemStack AssassinBoots = new ItemStack(Material.LEATHER_BOOTS);
	    LeatherArmorMeta ABoots = (LeatherArmorMeta)AssassinBoots.getItemMeta();
	    ABoots.setColor(Color.WHITE);
	    AssassinBoots.setItemMeta(ABoots);
	    AssassinBoots.addEnchantment(Enchantment.PROTECTION_ENVIRONMENTAL, 2);
	    AssassinBoots.addEnchantment(Enchantment.PROTECTION_FALL, 2);	    
	    ItemStack ASword = new ItemStack(Material.STONE_SWORD);
	    ASword.addEnchantment(Enchantment.DAMAGE_ALL, 1);
	    // Unbreaking 3 is its maximum; a higher level would make addEnchantment throw.
	    ASword.addEnchantment(Enchantment.DURABILITY, 3);
	    
	    p.playSound(p.getLocation(), Sound.LEVEL_UP, 2, 2);
	    pi.clear();
	    pi.addItem(new ItemStack(ASword));
	    
	    pi.setHelmet(AssassinHelmet);
	    pi.setBoots(AssassinBoots);
	    pi.setChestplate(AssassinChest);
	    pi.setLeggings(AssassinLegs);
	    ItemStack asoup= new ItemStack(Material.MUSHROOM_SOUP);
	    ItemMeta soupMeta = asoup.getItemMeta(); soupMeta.setDisplayName("Sopa con Arepa"); asoup.setItemMeta(soupMeta);
	    for(int i=0;i<35;i++){
	    	pi.addItem(new ItemStack(asoup));
	    }
	   
	   
	}
	
	/**
	 * Elite kit: unenchanted diamond sword, diamond chestplate with the other armor in iron, then
	 * 35 soups.
	 */
	public static void Elite(Player p){
	    
	    PlayerInventory pi = p.getInventory();      
	    p.playSound(p.getLocation(), Sound.LEVEL_UP, 2, 2);
	    pi.clear();
	    pi.addItem(new ItemStack(Material.DIAMOND_SWORD));
	    pi.setHelmet(new ItemStack(Material.IRON_HELMET));
	    pi.setChestplate(new ItemStack(Material.DIAMOND_CHESTPLATE));
	    pi.setLeggings(new ItemStack(Material.IRON_LEGGINGS));
	    pi.setBoots(new ItemStack(Material.IRON_BOOTS));
	    ItemStack asoup= new ItemStack(Material.MUSHROOM_SOUP);
	    ItemMeta soupMeta = asoup.getItemMeta(); soupMeta.setDisplayName("Sopa con Arepa"); asoup.setItemMeta(soupMeta);
	    for(int i=0;i<35;i++){
	    	pi.addItem(new ItemStack(asoup));
	    }
	   
	   
	}
	public static void PVP(Player p){
	    
	    PlayerInventory pi = p.getInventory();
	    
	    ItemStack dsword= new ItemStack(Material.DIAMOND_SWORD);
	    dsword.addEnchantment(Enchantment.DAMAGE_ALL,1);
	    
	    p.playSound(p.getLocation(), Sound.LEVEL_UP, 2, 2);
	    pi.clear();
	    pi.addItem(new ItemStack(dsword));
	    pi.setHelmet(new ItemStack(Material.IRON_HELMET));
	    pi.setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
	    pi.setLeggings(null);
	    pi.setBoots(new ItemStack(Material.IRON_BOOTS));
	    ItemStack asoup= new ItemStack(Material.MUSHROOM_SOUP);
	    ItemMeta soupMeta = asoup.getItemMeta(); soupMeta.setDisplayName("Sopa con Arepa"); asoup.setItemMeta(soupMeta);
	    for(int i=0;i<35;i++){
	    	pi.addItem(new ItemStack(asoup));
	    }
	   
	   
	}
	/**
	 * Tank kit: the same sword as PVP with full diamond armor and 35 soups.
	 */
	public static void Tank(Player p){
	    
	    PlayerInventory pi = p.getInventory();
	    
	    ItemStack dsword= new ItemStack(Material.DIAMOND_SWORD);
	    dsword.addEnchantment(Enchantment.DAMAGE_ALL,1);
	    
	    p.playSound(p.getLocation(), Sound.LEVEL_UP, 2, 2);
	    pi.clear();
	    pi.addItem(new ItemStack(dsword));
	    pi.setHelmet(new ItemStack(Material.DIAMOND_HELMET));
	    pi.setChestplate(new ItemStack(Material.DIAMOND_CHESTPLATE));
	    pi.setBoots(new ItemStack(Material.DIAMOND_BOOTS));
	    pi.setLeggings(new ItemStack(Material.DIAMOND_LEGGINGS));
	    ItemStack asoup= new ItemStack(Material.MUSHROOM_SOUP);
	    ItemMeta soupMeta = asoup.getItemMeta(); soupMeta.setDisplayName("Sopa con Arepa"); asoup.setItemMeta(soupMeta);
	    for(int i=0;i<35;i++){
	    	pi.addItem(new ItemStack(asoup));
	    }
	   
	   
	}

}
