/*
 * Runs a countdown-based server stop: /stop shows a boss bar to online players and ticks it down
 * once per second before calling the server shutdown, /stopcancel tears the countdown down,
 * /forcestop stops at once, and /betterstop reloads settings or prints help. The boss bar, the
 * repeating task and the in-progress flag are state shared by startShutdown, cancelShutdown and
 * onDisable, so each of them null-checks or resets it. Timer length, bar look and warning seconds
 * come from config.yml, and chat texts come from messages.yml, which is loaded at enable and
 * reloaded on request. Outgoing text passes through color to turn & codes into section-sign
 * formatting.
 */
package com.AldeLor.betterstop;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class BetterStopX extends JavaPlugin implements Listener {

    /**
     * Created anew by each startShutdown; it is null until the first countdown and again after a
     * cancel.
     */
    private BossBar bossBar;
    private BukkitRunnable shutdownTask;
    /**
     * Set when a countdown starts and cleared only by cancelShutdown; it keeps /stop from starting
     * a second, overlapping timer.
     */
    private boolean shutdownInProgress = false;
    private FileConfiguration messagesConfig;
    private File messagesFile;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadMessagesConfig();
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        // Both may still be null if no countdown ever ran, so each cleanup is guarded; removing
        // viewers and cancelling the task keeps a disable from leaving a stale bar or a timer that
        // would stop the server later.
        if (bossBar != null) {
            bossBar.removeAll();
        }
        if (shutdownTask != null) {
            shutdownTask.cancel();
        }
    }

    private void loadMessagesConfig() {
        messagesFile = new File(getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            saveResource("messages.yml", false);
        }
        // The disk copy is loaded first and the bundled messages.yml is attached as defaults, so a
        // key deleted from the disk file still resolves to the bundled text.
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        
        InputStream defConfigStream = getResource("messages.yml");
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(
                new InputStreamReader(defConfigStream)
            );
            messagesConfig.setDefaults(defConfig);
        }
    }

    private void reloadMessagesConfig() {
        // Unlike loadMessagesConfig, this does not copy the bundled file back if the disk file was
        // deleted; the bundled defaults still fill in the keys.
        if (messagesFile == null) {
            messagesFile = new File(getDataFolder(), "messages.yml");
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        
        InputStream defConfigStream = getResource("messages.yml");
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(
                new InputStreamReader(defConfigStream)
            );
            messagesConfig.setDefaults(defConfig);
        }
    }

    private String getMessage(String path) {
        // The red Missing message line naming the path appears only when neither the disk file nor
        // the bundled defaults hold the key; coloring again later changes nothing because no &
        // remains.
        return color(messagesConfig.getString(path, "&cMissing message: " + path));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lowercased so the comparisons below ignore case.
        String commandName = command.getName().toLowerCase();
        
        if (commandName.equals("stop")) {
            if (!sender.hasPermission("betterstop.admin")) {
                sendMessage(sender, getMessage("no-permission"));
                return true;
            }
            
            if (shutdownInProgress) {
                sendMessage(sender, getMessage("shutdown-already-in-progress"));
                return true;
            }
            
            // The timer defaults to 30 seconds when shutdown-timer is absent from config.yml.
            startShutdown(getConfig().getInt("shutdown-timer", 30));
            return true;
        } 
        else if (commandName.equals("stopcancel")) {
            if (!sender.hasPermission("betterstop.admin")) {
                sendMessage(sender, getMessage("no-permission"));
                return true;
            }
            
            cancelShutdown();
            return true;
        } 
        else if (commandName.equals("forcestop")) {
            if (!sender.hasPermission("betterstop.admin")) {
                sendMessage(sender, getMessage("no-permission"));
                return true;
            }
            
            broadcastMessage(getMessage("shutdown-force"));
            vanillaShutdown();
            return true;
        }
        else if (commandName.equals("betterstop")) {
            // Only the reload subcommand checks permission; any other argument, or none, falls
            // through to the help lines, which every sender may see.
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("betterstop.admin")) {
                    sendMessage(sender, getMessage("no-permission"));
                    return true;
                }
                reloadConfig();
                reloadMessagesConfig();
                sendMessage(sender, getMessage("config-reloaded"));
                return true;
            }
            
            sendMessage(sender, getMessage("help-header"));
            sendMessage(sender, getMessage("help-stop"));
            sendMessage(sender, getMessage("help-stopcancel"));
            sendMessage(sender, getMessage("help-forcestop"));
            sendMessage(sender, getMessage("help-reload"));
            return true;
        }
        
        // Returning false for a command this method does not handle lets Bukkit show that
        // command's usage text.
        return false;
    }

    private void startShutdown(final int seconds) {
        // Set before anything else so that a /stop issued while this countdown runs is rejected by
        // onCommand.
        shutdownInProgress = true;
        
        final String bossBarTitle = getConfig().getString("bossbar-title", "&cStopping server in {seconds} seconds...");
        final String countdownWarning = getConfig().getString("countdown-warning", "&cStopping server in {seconds} seconds!");
        
        BarColor barColor;
        // valueOf throws for any name that is not a BarColor constant, so a typo in config.yml
        // falls back to RED instead of aborting the command; the style below is handled the same
        // way.
        try {
            barColor = BarColor.valueOf(getConfig().getString("bossbar-color", "RED").toUpperCase());
        } catch (Exception e) {
            barColor = BarColor.RED;
        }
        
        BarStyle barStyle;
        try {
            barStyle = BarStyle.valueOf(getConfig().getString("bossbar-style", "SOLID").toUpperCase());
        } catch (Exception e) {
            barStyle = BarStyle.SOLID;
        }
        
        final List<Integer> warningSeconds = getConfig().getIntegerList("warning-seconds");
        
        bossBar = Bukkit.createBossBar(
            color(bossBarTitle.replace("{seconds}", String.valueOf(seconds))),
            barColor,
            barStyle
        );
        
        // Only players online at this moment are added; anyone who joins during the countdown does
        // not see the bar.
        for (Player player : Bukkit.getOnlinePlayers()) {
            bossBar.addPlayer(player);
        }

        shutdownTask = new BukkitRunnable() {
            int remainingSeconds = seconds;

            @Override
            public void run() {
                // With seconds of 30, the first run shows 30, and the run after the one showing 1
                // finds 0 and stops the server about 30 seconds after /stop; a timer of 0 or less
                // shuts down on the first run, before the division below.
                if (remainingSeconds <= 0) {
                    vanillaShutdown();
                    this.cancel();
                    return;
                }

                bossBar.setTitle(color(bossBarTitle
                        .replace("{seconds}", String.valueOf(remainingSeconds))));
                // Here remainingSeconds runs from seconds down to 1, so progress stays in (0, 1]:
                // 30/30 gives 1.0, 15/30 gives 0.5 and 1/30 gives about 0.033.
                bossBar.setProgress((double) remainingSeconds / seconds);

                // contains compares the boxed remainingSeconds by value, so a warning fires only
                // on a second that is listed.
                if (warningSeconds.contains(remainingSeconds)) {
                    broadcastMessage(color(countdownWarning
                            .replace("{seconds}", String.valueOf(remainingSeconds))));
                }

                remainingSeconds--;
            }
        };

        // Runs immediately and then every 20 server ticks, which is once per second at the normal
        // 20 ticks per second.
        shutdownTask.runTaskTimer(this, 0, 20);
    }

    private void cancelShutdown() {
        // This runs even when no countdown exists, so /stopcancel always broadcasts the cancelled
        // message.
        shutdownInProgress = false;

        // Nulling both fields after cleanup lets onDisable and a later cancel skip them.
        if (shutdownTask != null) {
            shutdownTask.cancel();
            shutdownTask = null;
        }

        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
        }

        broadcastMessage(getMessage("shutdown-cancelled"));
    }

    private void vanillaShutdown() {
        Bukkit.shutdown();
    }

    private void sendMessage(CommandSender sender, String message) {
        sender.sendMessage(color(message));
    }

    private void broadcastMessage(String message) {
        Bukkit.broadcastMessage(color(message));
    }

    /**
     * A null text becomes empty instead of failing; every & becomes the section sign Minecraft
     * reads as a formatting code, so &c turns into red.
     */
    private String color(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "§");
    }
}
