/*
 * Collects sidebar lines with their scores; build() then makes a fresh Bukkit scoreboard whose one
 * dummy objective shows them under the title, and send() gives that board to a player, so build()
 * must run before send().
 */
package me.solnorex.superkitpvp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A sidebar built from a title and the lines added with their scores. The higher score is drawn
 * higher.
 */
public class SimpleScoreboard {

	private final String title;
	/**
	 * The text is the key, so adding the same text again replaces its score instead of adding a
	 * second line; insertion order is kept.
	 */
	private final Map<String, Integer> lines = new LinkedHashMap<String, Integer>();
	private Scoreboard scoreboard;

	public SimpleScoreboard(String title) {
		this.title = title;
	}

	public void add(String text, int score) {
		lines.put(text, score);
	}

	public void build() {
		scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
		Objective objective = scoreboard.registerNewObjective("skp", "dummy");
		objective.setDisplayName(title);
		objective.setDisplaySlot(DisplaySlot.SIDEBAR);
		for (Map.Entry<String, Integer> line : lines.entrySet()) {
			objective.getScore(line.getKey()).setScore(line.getValue());
		}
	}

	public void send(Player p) {
		p.setScoreboard(scoreboard);
	}
}
