/*
 * Runs the Velocity plug-in end to end against the stub proxy. Each test empties the data folder,
 * builds a ProxyServer around BetterStopPlugin and joins a player named Alice. Console lines hold
 * every permission, and lines prefixed "Alice: " run as a player who holds none. Countdowns run in
 * real time, so lines are awaited by polling, and proxy.stopped reads 1 until the proxy stops and
 * 0 after. The process-killing command is tried in a child JVM.
 */
package com.AldeLor.betterstop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.velocitypowered.api.proxy.ProxyServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the plug-in through the stand-in proxy, created as the start creates it. */
class BetterStopPluginTest {
    private static final File DATA = new File("plugins/betterstop");
    private static final String NO_PERMISSION = "[Alice] §cYou don't have permission to use this command.";
    private ProxyServer proxy;

    @BeforeEach
    void start() {
        // Deleting the files directly inside makes the plug-in write config.yml and messages.yml
        // again. null means the folder does not exist yet.
        File[] files = DATA.listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        proxy = new ProxyServer(BetterStopPlugin.class);
        proxy.dispatch("join Alice");
    }

    @AfterEach
    void endCountdown() {
        // Cancels any countdown a test left running; where none runs, the reply is not checked.
        proxy.dispatch("endcancel");
    }

    /** Waits up to five seconds for each line to be printed. */
    private void awaitPrinted(String... lines) throws InterruptedException {
        for (String line : lines) {
            for (int i = 0; i < 50 && !proxy.printed.contains(line); i++) Thread.sleep(100);
            assertTrue(proxy.printed.contains(line), line + " in " + proxy.printed);
        }
    }

    private void writeData(String name, String text) throws IOException {
        Files.writeString(new File(DATA, name).toPath(), text);
    }

    @Test
    void startWritesFilesAndRegistersEveryCommand() {
        assertTrue(new File(DATA, "config.yml").isFile());
        assertTrue(new File(DATA, "messages.yml").isFile());
        for (String command : List.of("end", "endcancel", "forceend", "proxykill", "killproxy")) {
            proxy.dispatch("Alice: " + command);
        }
        // The stub CommandManager answers "Unknown command" both for an unknown name and for a
        // command whose hasPermission refuses. So five denials mean all five names are registered
        // and each command checks permission inside execute.
        assertEquals(Collections.nCopies(5, NO_PERMISSION), proxy.printed);
    }

    @Test
    void endCountsDownWarnsAndShutsDown() throws Exception {
        // A 2-second timer that warns only at 1 second keeps the test short.
        writeData("config.yml", "shutdown-timer: 2\nwarning-seconds: [1]\n");
        proxy.dispatch("betterstop reload");
        proxy.dispatch("end");
        // The second end is refused on the console while the first one counts down.
        proxy.dispatch("end");
        assertTrue(proxy.stopped.await(5, TimeUnit.SECONDS));
        // Progress fits remaining over total: 1 of 2 seconds gives 0.50.
        awaitPrinted("[Alice] bossbar shown RED PROGRESS 1.00 §cStopping proxy in 2 seconds...",
                "§cA shutdown is already in progress. Use /endcancel to cancel it.",
                "[Alice] bossbar renamed §cStopping proxy in 1 seconds...", "[Alice] bossbar progress 0.50",
                "[Alice] §cStopping proxy in 1 seconds!", "[Alice] bossbar hidden");
        // 2 is not in warning-seconds, so no chat warning comes at the start.
        assertFalse(proxy.printed.contains("[Alice] §cStopping proxy in 2 seconds!"));
    }

    @Test
    void unknownBarColorAndStyleFallBackToRedAndProgress() throws Exception {
        writeData("config.yml", "bossbar-color: nope\nbossbar-style: nope\n");
        proxy.dispatch("betterstop reload");
        proxy.dispatch("end");
        awaitPrinted("[Alice] bossbar shown RED PROGRESS 1.00 §cStopping proxy in 30 seconds...");
    }

    @Test
    void joiningDuringCountdownShowsTheBar() throws Exception {
        proxy.dispatch("end");
        // Bob joins after end and is shown the bar too, still at 30 seconds and full.
        proxy.dispatch("join Bob");
        awaitPrinted("[Bob] bossbar shown RED PROGRESS 1.00 §cStopping proxy in 30 seconds...");
    }

    @Test
    void endCancelHidesTheBarAndEndsTheCountdown() throws Exception {
        proxy.dispatch("end");
        proxy.dispatch("endcancel");
        awaitPrinted("[Alice] bossbar hidden", "[Alice] §aProxy shutdown cancelled!");
        proxy.printed.clear();
        // This is longer than the one-second step, so a countdown still running would have
        // printed.
        Thread.sleep(1500);
        assertEquals(List.of(), proxy.printed);
        assertEquals(1, proxy.stopped.getCount());
    }

    @Test
    void forceEndBroadcastsAndStopsTheProxy() throws Exception {
        proxy.dispatch("end");
        proxy.dispatch("forceend");
        // Read at once, without waiting, so forceend stops the proxy within the command.
        assertEquals(0, proxy.stopped.getCount());
        awaitPrinted("[Alice] §cForcing immediate proxy shutdown...", "[Alice] bossbar hidden");
    }

    @Test
    void killProxyEndsTheProcessAboutASecondLater() throws Exception {
        // A child JVM on the same class path runs ProxyServer.main with the plug-in class name,
        // because killproxy ends the whole process. stderr is merged so one stream shows the load
        // message.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ProxyServer.class.getName(), BetterStopPlugin.class.getName())
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the plug-in reports it has loaded, so the command is written only after
        // start-up.
        for (String line = ""; !line.contains("BetterStop loaded successfully."); line = output.readLine()) {
        }
        long start = System.nanoTime();
        OutputStream input = process.getOutputStream();
        input.write("killproxy\n".getBytes());
        input.flush();
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        // At least 900 ms must pass between writing the command and the exit.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(900));
        assertEquals(0, process.exitValue());
    }

    @Test
    void betterstopShowsHelpAndReloadRereadsBothFiles() throws Exception {
        proxy.dispatch("Alice: betterstop reload");
        assertEquals(List.of(NO_PERMISSION), proxy.printed);
        writeData("messages.yml", "help-header: \"&6Edited header\"\n");
        // notched_10 in lower case still gives NOTCHED_10.
        writeData("config.yml", "shutdown-timer: 5\nbossbar-color: blue\nbossbar-style: notched_10\n");
        proxy.dispatch("betterstop reload");
        proxy.dispatch("Alice: betterstop");
        proxy.dispatch("end");
        awaitPrinted("§aConfiguration reloaded successfully.", "[Alice] §6Edited header",
                "[Alice] bossbar shown BLUE NOTCHED_10 1.00 §cStopping proxy in 5 seconds...");

        proxy.dispatch("endcancel");
        // Empty files leave every key missing, so the default header, help lines, 30-second timer
        // and RED PROGRESS bar below show.
        writeData("messages.yml", "");
        writeData("config.yml", "");
        proxy.dispatch("betterstop reload");
        proxy.dispatch("Alice: betterstop");
        proxy.dispatch("end");
        awaitPrinted("[Alice] §6§lBetterStop §7Commands:", "[Alice] §e/end §7- Start the shutdown countdown",
                "[Alice] §e/endcancel §7- Cancel the shutdown countdown", "[Alice] §e/forceend §7- Shut down the proxy immediately",
                "[Alice] §e/proxykill §7- Kill the proxy process (not recommended)",
                "[Alice] §e/betterstop reload §7- Reload plugin configuration",
                "[Alice] bossbar shown RED PROGRESS 1.00 §cStopping proxy in 30 seconds...",
                "[Alice] bossbar renamed §cStopping proxy in 29 seconds...");
        // Checked right after the bar reached 29 seconds: with defaults, neither 30 nor 29 has
        // sent a chat warning.
        assertFalse(proxy.printed.stream().anyMatch(line -> line.startsWith("[Alice] §cStopping proxy")));
    }
}
