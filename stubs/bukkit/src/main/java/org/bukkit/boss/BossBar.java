// Stand-in for the Bukkit API's boss bar: it prints what each of its players sees.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * A class built by its constructor here, whereas Bukkit's BossBar is an interface obtained from
 * Bukkit.createBossBar.
 */
public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private final BarColor color;
    private final BarStyle style;
    private String title;
    private double progress = 1.0;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public void addPlayer(Player player) {
        players.add(player);
        show(player, String.format("%s %s %.2f %s", color, style, progress, title));
    }

    public void removeAll() {
        players.forEach(player -> show(player, "removed"));
        players.clear();
    }

    public void setTitle(String title) {
        this.title = title;
        players.forEach(player -> show(player, "title " + title));
    }

    public void setProgress(double progress) {
        this.progress = progress;
        players.forEach(player -> show(player, String.format("progress %.2f", progress)));
    }

    private void show(Player player, String what) {
        Bukkit.getServer().print("[" + player.getName() + "] bossbar " + what);
    }
}
