// Stand-in for the Bukkit API's static entry point, handing on to the stand-in server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    public static Server getServer() {
        return server;
    }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new BossBar(title, color, style);
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players;
    }

    /** Sends the message to the console and every player. */
    public static void broadcastMessage(String message) {
        server.print(message);
        for (Player player : server.players) {
            player.sendMessage(message);
        }
    }

    public static void shutdown() {
        server.plugin.onDisable();
        server.stopped = true;
    }
}
