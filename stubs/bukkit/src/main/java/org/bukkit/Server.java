// Stand-in for the Bukkit server, which no registry here serves: it loads the plug-in that
// plugin.yml names, runs its tasks at 20 ticks a second and hands console lines to its commands.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * A concrete class with a public constructor here, whereas Bukkit's Server is an interface that
 * the server software implements.
 */
public class Server {
    /** Every line printed, for tests to read. */
    public final List<String> printed = new ArrayList<>();
    public final JavaPlugin plugin;
    public boolean stopped;
    final List<Player> players = new ArrayList<>();
    private final List<BooleanSupplier> tasks = new ArrayList<>();
    private final Map<String, Object> commands;
    private final CommandSender console = new CommandSender() {
        public boolean hasPermission(String permission) { return true; }
        public void sendMessage(String message) { print(message); }
    };

    @SuppressWarnings("unchecked")
    public Server() throws Exception {
        Map<String, Object> description;
        try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        commands = (Map<String, Object>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        Bukkit.server = this;
        plugin.init(this, new File("plugins", (String) description.get("name")));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        Queue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        while (!server.stopped) {
            String line = lines.poll();
            if (line != null) {
                server.dispatch(line);
            } else {
                server.tick(1);
                // No tick runs while console lines wait, and each tick is followed by a fixed 50
                // ms sleep, whereas Bukkit paces its loop to hold 20 ticks a second.
                Thread.sleep(50);
            }
        }
        System.exit(0);
    }

    /** Runs a console line: "join NAME", "NAME: LINE" (LINE as that player) or a command. */
    public void dispatch(String line) {
        String[] named = line.split(": ", 2);
        if (line.startsWith("join ")) {
            players.add(new Player(line.substring(5).trim()));
        } else if (named.length == 2) {
            for (Player player : players) {
                if (player.getName().equals(named[0])) run(player, named[1]);
            }
        } else {
            run(console, line);
        }
    }

    private void run(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        if (commands.containsKey(words[0])) {
            plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            sender.sendMessage("Unknown command: " + words[0]);
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            for (BooleanSupplier task : List.copyOf(tasks)) {
                if (!task.getAsBoolean()) tasks.remove(task);
            }
        }
    }

    /** Calls the task each tick while it answers true. */
    public void schedule(BooleanSupplier task) {
        tasks.add(task);
    }

    public PluginManager getPluginManager() {
        // A new manager on each call, whereas Bukkit's server returns the same plugin manager
        // every time.
        return new PluginManager();
    }

    public void print(String line) {
        System.out.println(line);
        printed.add(line);
    }
}
