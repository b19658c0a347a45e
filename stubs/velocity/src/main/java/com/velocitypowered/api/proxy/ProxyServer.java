// Stand-in for the Velocity proxy, which no registry here serves: it creates the plug-in through
// Guice, delivers its events, runs its tasks and hands console lines to its commands.
package com.velocitypowered.api.proxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.scheduler.Scheduler;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike Velocity, where ProxyServer is an interface the proxy implements, this class builds the
 * plug-in itself through Guice and fires ProxyInitializeEvent before its constructor returns. It
 * is driven by console lines rather than network connections.
 */
public class ProxyServer {
    /** Every line printed, for tests to read. */
    public final List<String> printed = new CopyOnWriteArrayList<>();
    public final CountDownLatch stopped = new CountDownLatch(1);
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final CommandManager commandManager = new CommandManager();
    private final Scheduler scheduler = new Scheduler();
    private final Object plugin;
    private final CommandSource console = new CommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(text(message));
        }
    };

    public ProxyServer(Class<?> mainClass) {
        String id = mainClass.getAnnotation(Plugin.class).id();
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(Path.of("plugins", id));
        }).getInstance(mainClass);
        fire(new ProxyInitializeEvent());
    }

    /** Starts the plug-in whose main class is the first argument, and reads the console. */
    public static void main(String[] args) throws Exception {
        ProxyServer proxy = new ProxyServer(Class.forName(args[0]));
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(proxy::dispatch));
        reader.setDaemon(true);
        reader.start();
        proxy.stopped.await();
        System.exit(0);
    }

    /** Runs a console line: "join NAME", "NAME: LINE" (LINE as that player) or a command. */
    public void dispatch(String line) {
        String[] named = line.split(": ", 2);
        if (line.startsWith("join ")) {
            Player player = new Player(line.substring(5).trim(), this);
            players.add(player);
            fire(new PostLoginEvent(player));
        } else if (named.length == 2) {
            for (Player player : players) {
                if (player.getName().equals(named[0])) commandManager.execute(player, named[1]);
            }
        } else {
            commandManager.execute(console, line);
        }
    }

    private void fire(Object event) {
        // Only public @Subscribe methods on the main plug-in class receive events, and they are
        // called synchronously on the caller's thread. There is no event manager for registering
        // other listeners.
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(plugin, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public Collection<Player> getAllPlayers() {
        return players;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public void shutdown() {
        fire(new ProxyShutdownEvent());
        stopped.countDown();
    }

    void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    static String text(Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component);
    }
}
