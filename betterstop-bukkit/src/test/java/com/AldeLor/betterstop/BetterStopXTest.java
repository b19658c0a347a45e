/*
 * Runs the Bukkit plug-in end to end inside the stub server. Each test empties the data folder and
 * builds a fresh Server, which reads plugin.yml and enables the plug-in, then joins a player named
 * Alice. Console lines hold every permission, while lines prefixed "Alice: " run as a player who
 * holds none. Time moves only when a test calls tick, at twenty ticks to a second, so countdowns
 * are stepped exactly. Assertions read server.printed.
 */
package com.AldeLor.betterstop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the plug-in through the stand-in server, loaded from plugin.yml as the start loads it. */
class BetterStopXTest {
    private static final File DATA = new File("plugins/BetterStopX");
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Only files directly inside are deleted, so enabling copies config.yml and messages.yml
        // afresh. listFiles gives null when the folder does not exist yet, as on a first run.
        File[] files = DATA.listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        server = new Server();
        server.dispatch("join Alice");
    }

    private void assertPrinted(String... lines) {
        for (String line : lines) {
            assertTrue(server.printed.contains(line), line + " in " + server.printed);
        }
    }

    private void writeData(String name, String text) throws IOException {
        Files.writeString(new File(DATA, name).toPath(), text);
    }

    @Test
    void enableCopiesConfigAndMessagesFromTheJar() {
        assertTrue(new File(DATA, "config.yml").isFile());
        assertTrue(new File(DATA, "messages.yml").isFile());
    }

    @Test
    void stopNeedsPermissionThenCountsDownWarnsAndShutsDown() {
        server.dispatch("Alice: stop");
        server.tick(100);
        // Alice holds no permission, so the denial is the only line even after 100 ticks: no
        // countdown was started.
        assertEquals(List.of("[Alice] §cYou don't have permission."), server.printed);

        server.dispatch("stop");
        server.tick(1);
        assertPrinted("[Alice] bossbar RED SOLID 1.00 §cStopping server in 30 seconds...");
        server.dispatch("stop");
        assertPrinted("§cA shutdown is already in progress.");

        server.tick(400);
        // After 401 ticks in all, the bar reads 10 seconds and its progress is 10/30 = 0.33.
        assertPrinted("[Alice] bossbar title §cStopping server in 10 seconds...", "[Alice] bossbar progress 0.33",
                "[Alice] §cStopping server in 10 seconds!");
        // Not every second warns in chat, so 11 must pass silently.
        assertFalse(server.printed.contains("[Alice] §cStopping server in 11 seconds!"));
        // Counting from stop, 600 ticks leave the server running and the 601st shuts it down. That
        // fits one step every 20 ticks starting on the first tick.
        server.tick(199);
        assertFalse(server.stopped);
        server.tick(1);
        assertTrue(server.stopped);
        assertPrinted("[Alice] bossbar removed");
    }

    @Test
    void unknownBarColorAndStyleFallBackToRedAndSolid() throws IOException {
        // Only two keys are written. The timer still reads 30 because the stub's reloadConfig
        // takes the jar's config.yml as defaults.
        writeData("config.yml", "bossbar-color: nope\nbossbar-style: nope\n");
        server.dispatch("betterstop reload");
        server.dispatch("stop");
        assertPrinted("[Alice] bossbar RED SOLID 1.00 §cStopping server in 30 seconds...");
    }

    @Test
    void stopCancelRemovesTheBarAndTheServerKeepsRunning() {
        server.dispatch("stop");
        server.tick(21);
        server.dispatch("stopcancel");
        assertPrinted("[Alice] bossbar removed", "[Alice] §aShutdown cancelled!");
        server.printed.clear();
        // After cancelling, 1000 ticks print nothing and do not stop the server, so the countdown
        // task no longer runs.
        server.tick(1000);
        assertFalse(server.stopped);
        assertEquals(List.of(), server.printed);
    }

    @Test
    void forceStopBroadcastsAndShutsDownAtOnce() {
        server.dispatch("forcestop");
        assertPrinted("[Alice] §cForcing immediate server shutdown...");
        assertTrue(server.stopped);
    }

    @Test
    void betterstopShowsHelpAndReloadRereadsBothFiles() throws IOException {
        server.dispatch("Alice: betterstop reload");
        assertEquals(List.of("[Alice] §cYou don't have permission."), server.printed);
        // Only help-header is given, yet the other help lines still show, so keys missing from the
        // file are filled from defaults.
        writeData("messages.yml", "help-header: \"&6Edited header\"\n");
        // Lower-case blue still gives BLUE, and the timer of 5 shows as 5 seconds on the bar.
        writeData("config.yml", "shutdown-timer: 5\nbossbar-color: blue\nbossbar-style: SEGMENTED_10\n");
        server.dispatch("betterstop reload");
        server.dispatch("Alice: betterstop");
        server.dispatch("stop");
        assertPrinted("§aConfig reloaded.", "[Alice] §6Edited header", "[Alice] §e/stop §7- Starts the countdown to stop the server",
                "[Alice] §e/stopcancel §7- Cancels the server shutdown", "[Alice] §e/forcestop §7- Stops the server immediately",
                "[Alice] §e/betterstop reload §7- Reloads the configuration",
                "[Alice] bossbar BLUE SEGMENTED_10 1.00 §cStopping server in 5 seconds...");
    }

    @Test
    void disableDuringCountdownRemovesTheBarAndCancelsTheTask() {
        server.dispatch("stop");
        server.tick(1);
        // Calls onDisable on this test's plug-in, because the Server constructor set Bukkit.server
        // to the newest server.
        Bukkit.shutdown();
        assertPrinted("[Alice] bossbar removed");
        server.printed.clear();
        server.tick(100);
        assertEquals(List.of(), server.printed);
    }

    @Test
    void messagesManagerWritesMissingDefaultsFillsPlaceholdersAndReloads() throws IOException {
        MessagesManager messages = new MessagesManager(server.plugin);
        Path file = DATA.toPath().resolve("messages.yml");
        String written = Files.readString(file);
        assertTrue(written.contains("help-title: '&6BetterStopVX Commands'"), written);
        // get returns the raw text with & colour codes still in it, whereas chat lines show them
        // as §.
        assertEquals("&cYou don't have permission.", messages.get("no-permission"));
        // Placeholders are given as name, value pairs: seconds with 10 fills in the count.
        assertEquals("&cStopping server in 10 seconds!", messages.get("shutdown-warning", "seconds", "10"));

        Files.writeString(file, written.replace("Config reloaded.", "Edited."));
        messages.reload();
        assertEquals("&aEdited.", messages.get("config-reloaded"));
    }
}
