/*
 * Runs a Velocity proxy plugin that shuts the proxy down after a visible countdown instead of at
 * once. On proxy start it builds the two YAML-backed managers and registers five commands, each of
 * which calls back into the plugin. The countdown state is shared by all of them: the in-progress
 * flag, the boss bar and the repeating task are set by startCountdown and cleared by
 * cancelShutdown. That clearing runs on cancel, on forced shutdown and again on proxy shutdown.
 * Messages and settings are read from the managers each time they are needed, so a reload affects
 * the next command or countdown.
 */
package com.AldeLor.betterstop;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

@Plugin(
        id = "betterstop",
        name = "BetterStop",
        version = "1.0.0",
        description = "Graceful shutdown manager for Velocity",
        authors = "PluginAuthor"
)
public class BetterStopPlugin {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    /**
     * Both managers are null until onProxyInitialize runs, so every command and countdown path
     * depends on that event having fired first.
     */
    private ConfigManager configManager;
    private MessagesManager messagesManager;
    /**
     * Non-null exactly while a countdown is shown; onPostLogin and cancelShutdown both test it for
     * null to know whether a countdown is active.
     */
    private BossBar bossBar;
    private ScheduledTask countdownTask;

    /**
     * Guards against two overlapping countdowns: only the caller that flips it from false to true
     * gets to build the bar and the task.
     */
    private final AtomicBoolean shutdownInProgress = new AtomicBoolean(false);

    @Inject
    public BetterStopPlugin(ProxyServer server, Logger logger,
                            @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // The managers load their files in their constructors, so config.yml and messages.yml
        // exist on disk and are read before any command can run.
        configManager = new ConfigManager(dataDirectory, logger);
        messagesManager = new MessagesManager(dataDirectory, logger);

        CommandManager cmd = server.getCommandManager();
        cmd.register(cmd.metaBuilder("end").plugin(this).build(), new StopCommand(this));
        cmd.register(cmd.metaBuilder("endcancel").plugin(this).build(), new StopCancelCommand(this));
        cmd.register(cmd.metaBuilder("forceend").plugin(this).build(), new ForceStopCommand(this));
        // The kill command answers to both proxykill and killproxy.
        cmd.register(cmd.metaBuilder("proxykill").aliases("killproxy").plugin(this).build(), new ServerKillCommand(this));
        cmd.register(cmd.metaBuilder("betterstop").plugin(this).build(), new BetterStopAdminCommand(this));

        logger.info("BetterStop loaded successfully.");
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Clears any running countdown and bar when the proxy stops. A second call after
        // vanillaShutdown does nothing more, because the task and bar fields are already null.
        cancelShutdown(false);
    }

    @Subscribe
    public synchronized void onPostLogin(PostLoginEvent event) {
        // Players who join during a countdown would otherwise never see the bar, which
        // startCountdown only shows to players online when it starts.
        if (bossBar != null) {
            event.getPlayer().showBossBar(bossBar);
        }
    }

    public synchronized void startCountdown(int seconds) {
        // Returns without doing anything if a countdown is already running, even when the caller
        // skipped the isShutdownInProgress check.
        if (!shutdownInProgress.compareAndSet(false, true)) {
            return;
        }

        final String titleTemplate = configManager.getString("bossbar-title", "&cStopping proxy in {seconds} seconds...");
        final String warningTemplate = configManager.getString("countdown-warning", "&cStopping proxy in {seconds} seconds!");
        // An absent or non-list key gives an empty list, which means no chat warnings are sent,
        // only bar updates.
        final List<Integer> warnAt = configManager.getIntegerList("warning-seconds");

        BossBar.Color color;
        // An unknown or misspelled colour name makes valueOf throw, so it falls back to red; input
        // is upper-cased, so "blue" becomes BLUE.
        try { color = BossBar.Color.valueOf(configManager.getString("bossbar-color", "RED").toUpperCase()); }
        catch (Exception e) { color = BossBar.Color.RED; }

        BossBar.Overlay style;
        try { style = BossBar.Overlay.valueOf(configManager.getString("bossbar-style", "PROGRESS").toUpperCase()); }
        catch (Exception e) { style = BossBar.Overlay.PROGRESS; }

        bossBar = BossBar.bossBar(
                colorize(titleTemplate.replace("{seconds}", String.valueOf(seconds))),
                1.0f, color, style
        );

        for (Player p : server.getAllPlayers()) {
            p.showBossBar(bossBar);
        }

        // getAndDecrement hands each tick the value before decrementing. With seconds = 3 the
        // ticks see 3, 2, 1 and then 0, and the 0 tick shuts down. A start value of zero or less
        // shuts down on the first tick, before any division by seconds.
        AtomicInteger remaining = new AtomicInteger(seconds);
        // The ticks keep their own bar, as a cancel on another thread may clear the field mid-tick.
        final BossBar bar = bossBar;

        countdownTask = server.getScheduler().buildTask(this, () -> {
            int left = remaining.getAndDecrement();

            if (left <= 0) {
                vanillaShutdown();
                return;
            }

            bar.name(colorize(titleTemplate.replace("{seconds}", String.valueOf(left))));
            // Progress falls linearly with the remaining seconds: left = 15 of seconds = 30 gives
            // 0.5. The clamp keeps it within the 0 to 1 range the bar accepts.
            bar.progress(Math.max(0.0f, Math.min(1.0f, (float) left / seconds)));

            // left is boxed to Integer for contains, so a warning fires only when the YAML list
            // holds an equal integer, e.g. 10 in [30, 10, 5].
            if (warnAt.contains(left)) {
                broadcastMessage(colorize(warningTemplate.replace("{seconds}", String.valueOf(left))));
            }
        }).repeat(1L, TimeUnit.SECONDS).schedule();
    }

    public synchronized void cancelShutdown(boolean broadcast) {
        // The flag is cleared first and unconditionally, so a cancel with no countdown running
        // still just broadcasts and returns.
        shutdownInProgress.set(false);

        if (countdownTask != null) {
            // When reached through vanillaShutdown from the countdown's own tick, this cancels the
            // task that is currently running, so it does not fire again.
            countdownTask.cancel();
            countdownTask = null;
        }
        if (bossBar != null) {
            for (Player p : server.getAllPlayers()) {
                p.hideBossBar(bossBar);
            }
            // Nulling the bar stops onPostLogin from showing it to later joiners.
            bossBar = null;
        }

        if (broadcast) {
            broadcastMessage(messagesManager.get("shutdown-cancelled"));
        }
    }

    public void vanillaShutdown() {
        // Tears down the bar and task before asking the proxy to stop, so players don't keep a
        // stale bar during the proxy's shutdown.
        cancelShutdown(false);
        server.shutdown();
    }

    public void killServer() {
        // Ends the JVM directly with System.exit after a one-second delay, rather than going
        // through server.shutdown(). Countdown state is not cleared here.
        server.getScheduler().buildTask(this, () -> System.exit(0))
                .delay(1L, TimeUnit.SECONDS)
                .schedule();
    }

    public boolean isShutdownInProgress() {
        return shutdownInProgress.get();
    }

    public void broadcastMessage(Component message) {
        for (Player p : server.getAllPlayers()) {
            p.sendMessage(message);
        }
        // The console copy uses section-sign colour codes, so the log shows the same text players
        // see instead of component JSON.
        logger.info(LegacyComponentSerializer.legacySection().serialize(message));
    }

    public Component colorize(String text) {
        // Turns &-prefixed legacy colour codes, e.g. "&cStop", into a coloured component; every
        // configured string goes through this.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessagesManager getMessagesManager() {
        return messagesManager;
    }

    public ProxyServer getServer() {
        return server;
    }

    // --- Commands ---

    static class StopCommand implements SimpleCommand {
        private final BetterStopPlugin plugin;
        StopCommand(BetterStopPlugin plugin) { this.plugin = plugin; }

        @Override
        public void execute(Invocation inv) {
            // Permission is checked here instead of in hasPermission, which always returns true,
            // so unprivileged senders get the no-permission message instead of a silent refusal.
            if (!inv.source().hasPermission("betterstop.admin")) {
                inv.source().sendMessage(plugin.messagesManager.get("no-permission"));
                return;
            }
            if (plugin.isShutdownInProgress()) {
                inv.source().sendMessage(plugin.messagesManager.get("shutdown-already-in-progress"));
                return;
            }
            plugin.startCountdown(plugin.configManager.getInt("shutdown-timer", 30));
        }

        @Override public boolean hasPermission(Invocation inv) { return true; }
    }

    static class StopCancelCommand implements SimpleCommand {
        private final BetterStopPlugin plugin;
        StopCancelCommand(BetterStopPlugin plugin) { this.plugin = plugin; }

        @Override
        public void execute(Invocation inv) {
            if (!inv.source().hasPermission("betterstop.admin")) {
                inv.source().sendMessage(plugin.messagesManager.get("no-permission"));
                return;
            }
            // Cancelling always broadcasts shutdown-cancelled, even when no countdown was running.
            plugin.cancelShutdown(true);
        }

        @Override public boolean hasPermission(Invocation inv) { return true; }
    }

    static class ForceStopCommand implements SimpleCommand {
        private final BetterStopPlugin plugin;
        ForceStopCommand(BetterStopPlugin plugin) { this.plugin = plugin; }

        @Override
        public void execute(Invocation inv) {
            if (!inv.source().hasPermission("betterstop.admin")) {
                inv.source().sendMessage(plugin.messagesManager.get("no-permission"));
                return;
            }
            // Players see the notice before vanillaShutdown tears down the bar and stops the
            // proxy; reversing the order would stop before the broadcast.
            plugin.broadcastMessage(plugin.messagesManager.get("shutdown-force"));
            plugin.vanillaShutdown();
        }

        @Override public boolean hasPermission(Invocation inv) { return true; }
    }

    static class ServerKillCommand implements SimpleCommand {
        private final BetterStopPlugin plugin;
        ServerKillCommand(BetterStopPlugin plugin) { this.plugin = plugin; }

        @Override
        public void execute(Invocation inv) {
            if (!inv.source().hasPermission("betterstop.admin")) {
                inv.source().sendMessage(plugin.messagesManager.get("no-permission"));
                return;
            }
            plugin.killServer();
        }

        @Override public boolean hasPermission(Invocation inv) { return true; }
    }

    /**
     * Only the reload subcommand needs betterstop.admin. Any other argument, or none, shows the
     * help lines to every sender.
     */
    static class BetterStopAdminCommand implements SimpleCommand {
        private final BetterStopPlugin plugin;
        BetterStopAdminCommand(BetterStopPlugin plugin) { this.plugin = plugin; }

        @Override
        public void execute(Invocation inv) {
            // Matching is case-insensitive, so "RELOAD" also reloads; extra arguments after it are
            // ignored.
            if (inv.arguments().length > 0 && inv.arguments()[0].equalsIgnoreCase("reload")) {
                if (!inv.source().hasPermission("betterstop.admin")) {
                    inv.source().sendMessage(plugin.messagesManager.get("no-permission"));
                    return;
                }
                // Reloading does not touch a countdown already running: its templates, warning
                // list and bar style were captured when it started.
                plugin.configManager.load();
                plugin.messagesManager.load();
                inv.source().sendMessage(plugin.messagesManager.get("config-reloaded"));
                return;
            }

            MessagesManager m = plugin.messagesManager;
            inv.source().sendMessage(m.get("help-header"));
            inv.source().sendMessage(m.get("help-stop"));
            inv.source().sendMessage(m.get("help-stopcancel"));
            inv.source().sendMessage(m.get("help-forcestop"));
            inv.source().sendMessage(m.get("help-serverkill"));
            inv.source().sendMessage(m.get("help-reload"));
        }

        @Override public boolean hasPermission(Invocation inv) { return true; }
    }

    // --- Config Manager ---

    static class ConfigManager {
        private final Path dataDirectory;
        private final Logger logger;
        private Map<String, Object> config = Collections.emptyMap();

        ConfigManager(Path dataDirectory, Logger logger) {
            this.dataDirectory = dataDirectory;
            this.logger = logger;
            load();
        }

        public void load() {
            Path file = dataDirectory.resolve("config.yml");
            try {
                Files.createDirectories(dataDirectory);
                // On first run the bundled default config is copied out. If no bundled resource
                // exists, nothing is written, the read below throws NoSuchFileException, and the
                // catch leaves the config empty.
                if (!Files.exists(file)) {
                    try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                        if (in != null) Files.copy(in, file);
                    }
                }
                try (InputStream in = Files.newInputStream(file)) {
                    Object loaded = new Yaml().load(in);
                    // An empty file loads as null and a top-level list or scalar is not a Map, so
                    // both give an empty config rather than failing.
                    config = loaded instanceof Map ? (Map<String, Object>) loaded : Collections.emptyMap();
                }
            } catch (IOException e) {
                logger.error("Failed to load config.yml: {}", e.getMessage());
                config = Collections.emptyMap();
            }
        }

        public String getString(String key, String def) {
            Object v = config.get(key);
            return v instanceof String ? (String) v : def;
        }

        public int getInt(String key, int def) {
            Object v = config.get(key);
            // Any YAML number is accepted and truncated, so 30.9 yields 30. A quoted "30" is a
            // String and yields the default.
            return v instanceof Number ? ((Number) v).intValue() : def;
        }

        @SuppressWarnings("unchecked")
        public List<Integer> getIntegerList(String key) {
            Object v = config.get(key);
            if (v instanceof List) {
                try {
                    return (List<Integer>) v;
                } catch (ClassCastException ignored) {}
            }
            return Collections.emptyList();
        }
    }

    // --- Messages Manager ---

    static class MessagesManager {
        private final Path dataDirectory;
        private final Logger logger;
        private Map<String, String> messages;

        private static final Map<String, String> DEFAULTS = new HashMap<>();
        static {
            DEFAULTS.put("prefix", "&8[&6BetterStop&8] &7");
            DEFAULTS.put("no-permission", "&cYou don't have permission to use this command.");
            DEFAULTS.put("config-reloaded", "&aConfiguration reloaded successfully.");
            DEFAULTS.put("shutdown-already-in-progress", "&cA shutdown is already in progress. Use /endcancel to cancel it.");
            DEFAULTS.put("shutdown-cancelled", "&aProxy shutdown cancelled!");
            DEFAULTS.put("shutdown-force", "&cForcing immediate proxy shutdown...");
            DEFAULTS.put("help-header", "&6&lBetterStop &7Commands:");
            DEFAULTS.put("help-stop", "&e/end &7- Start the shutdown countdown");
            DEFAULTS.put("help-stopcancel", "&e/endcancel &7- Cancel the shutdown countdown");
            DEFAULTS.put("help-forcestop", "&e/forceend &7- Shut down the proxy immediately");
            DEFAULTS.put("help-serverkill", "&e/proxykill &7- Kill the proxy process (not recommended)");
            DEFAULTS.put("help-reload", "&e/betterstop reload &7- Reload plugin configuration");
        }

        MessagesManager(Path dataDirectory, Logger logger) {
            this.dataDirectory = dataDirectory;
            this.logger = logger;
            // Seeds the map with the defaults before load, so messages still resolve if load
            // fails.
            this.messages = new HashMap<>(DEFAULTS);
            load();
        }

        public void load() {
            Path file = dataDirectory.resolve("messages.yml");
            try {
                Files.createDirectories(dataDirectory);
                if (!Files.exists(file)) {
                    try (InputStream in = getClass().getResourceAsStream("/messages.yml")) {
                        if (in != null) Files.copy(in, file);
                    }
                }
                Map<String, Object> raw;
                try (InputStream in = Files.newInputStream(file)) {
                    Object loaded = new Yaml().load(in);
                    raw = loaded instanceof Map ? (Map<String, Object>) loaded : Collections.emptyMap();
                }
                // Each load rebuilds from the defaults, so a key removed from the file between
                // reloads reverts to its default instead of keeping the old text.
                messages = new HashMap<>(DEFAULTS);
                for (Map.Entry<String, Object> e : raw.entrySet()) {
                    // Non-string values such as numbers or nested maps are skipped and keep the
                    // default text for that key.
                    if (e.getValue() instanceof String) {
                        messages.put(e.getKey(), (String) e.getValue());
                    }
                }
            } catch (IOException e) {
                logger.error("Failed to load messages.yml: {}", e.getMessage());
                messages = new HashMap<>(DEFAULTS);
            }
        }

        public String getRaw(String key) {
            // A key absent from both file and defaults shows a red "Missing message" line naming
            // the key, rather than failing.
            return messages.getOrDefault(key, "&cMissing message: " + key);
        }

        public Component get(String key) {
            return LegacyComponentSerializer.legacyAmpersand().deserialize(getRaw(key));
        }

        public Component get(String key, String... replacements) {
            String raw = getRaw(key);
            // Replacements come in name/value pairs: get("k", "seconds", "10") turns "{seconds}"
            // into "10". A trailing unpaired element is ignored by the i + 1 bound.
            for (int i = 0; i + 1 < replacements.length; i += 2) {
                raw = raw.replace("{" + replacements[i] + "}", replacements[i + 1]);
            }
            return LegacyComponentSerializer.legacyAmpersand().deserialize(raw);
        }
    }
}
