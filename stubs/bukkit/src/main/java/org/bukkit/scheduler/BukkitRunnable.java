// Stand-in for the Bukkit API's runnable task, run by the stand-in server's ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private boolean cancelled;

    /** Runs the task on the tick after delay (at least the next one), then every period ticks. */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        long[] wait = {Math.max(delay, 1)};
        plugin.getServer().schedule(() -> {
            if (!cancelled && --wait[0] <= 0) {
                run();
                wait[0] = period;
            }
            return !cancelled;
        });
    }

    public void cancel() {
        cancelled = true;
    }
}
