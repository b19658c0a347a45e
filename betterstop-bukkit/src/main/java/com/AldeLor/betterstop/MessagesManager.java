/*
 * Keeps a fixed set of chat texts from messages.yml in a map, filling in any key the file lacks
 * with a built-in default and writing those defaults back to disk. The constructor loads at once,
 * and reload rereads the same file and repeats the fill and save. Callers read texts through get,
 * which can also substitute {name} placeholders from name/value pairs.
 */
package com.AldeLor.betterstop;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class MessagesManager {
    private final JavaPlugin plugin;
    private File messagesFile;
    private FileConfiguration messagesConfig;
    /**
     * Holds the resolved texts; each refill overwrites the same fixed keys, so the map is never
     * cleared between loads.
     */
    private final Map<String, String> messages = new HashMap<>();

    public MessagesManager(JavaPlugin plugin) {
        this.plugin = plugin;
        loadMessages();
    }

    public void loadMessages() {
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            // With false, saveResource copies the bundled messages.yml only here, where the file
            // is missing, and never over an edited one.
            plugin.saveResource("messages.yml", false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        
        // Set default values if they don't exist
        loadDefaults();
        
        // Save any new defaults that were added
        saveMessages();
    }

    private void loadDefaults() {
        // General messages
        messages.put("prefix", getString("prefix", "&8[&6BetterStop&8] &7"));
        messages.put("no-permission", getString("no-permission", "&cYou don't have permission."));
        messages.put("config-reloaded", getString("config-reloaded", "&aConfig reloaded."));
        
        // Shutdown messages
        messages.put("shutdown-in-progress", getString("shutdown-in-progress", "&cA shutdown is already in progress."));
        messages.put("shutdown-cancelled", getString("shutdown-cancelled", "&aShutdown cancelled!"));
        messages.put("shutdown-warning", getString("shutdown-warning", "&cStopping server in {seconds} seconds!"));
        messages.put("shutdown-bossbar", getString("shutdown-bossbar", "&cStopping server in {seconds} seconds..."));
        
        // Help messages
        messages.put("help-title", getString("help-title", "&6BetterStopVX Commands"));
        messages.put("help-stop", getString("help-stop", "&e/stop &7- Starts the countdown to stop the server"));
        messages.put("help-stopcancel", getString("help-stopcancel", "&e/stopcancel &7- Cancels the server shutdown"));
        messages.put("help-forcestop", getString("help-forcestop", "&e/forcestop &7- Stops the server immediately"));
        messages.put("help-reload", getString("help-reload", "&e/betterstop reload &7- Reloads the configuration"));
    }

    private String getString(String path, String defaultValue) {
        // A present key returns its stored value; an absent one is written into the in-memory
        // config so that the following saveMessages adds it to the file.
        if (messagesConfig.contains(path)) {
            return messagesConfig.getString(path);
        }
        messagesConfig.set(path, defaultValue);
        return defaultValue;
    }

    private void saveMessages() {
        try {
            messagesConfig.save(messagesFile);
        } catch (IOException e) {
            // A failed write is only logged; the in-memory texts are already set, so messages
            // still work for this session.
            plugin.getLogger().warning("Could not save messages.yml: " + e.getMessage());
        }
    }

    public void reload() {
        // Reuses the File set by loadMessages and, unlike loadMessages, does not restore the
        // bundled file if it was deleted; missing keys are recreated from the built-in defaults.
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        loadDefaults();
        saveMessages();
    }

    public String get(String key) {
        // Unknown keys yield a visible placeholder text instead of null; the text keeps its &
        // codes, so the caller must color it.
        return messages.getOrDefault(key, "&cMissing message: " + key);
    }

    public String get(String key, String... replacements) {
        String message = get(key);
        // Arguments are read as name/value pairs: get("shutdown-warning", "seconds", "10") turns
        // {seconds} into 10, and a trailing unpaired name is skipped by the check below.
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace("{" + replacements[i] + "}", replacements[i + 1]);
            }
        }
        return message;
    }
}
