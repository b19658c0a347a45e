// Stand-in for the Velocity API's scheduler: tasks run in real time on one thread.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Unlike Velocity's scheduler, this ignores the plug-in argument and runs every task on one daemon
 * thread, so a long-running task delays the rest.
 */
public class Scheduler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });

    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder(task);
    }

    public class TaskBuilder {
        private final Runnable task;
        private long delay;
        private long repeat;

        TaskBuilder(Runnable task) {
            this.task = task;
        }

        public TaskBuilder delay(long time, TimeUnit unit) {
            delay = unit.toMillis(time);
            return this;
        }

        public TaskBuilder repeat(long time, TimeUnit unit) {
            repeat = unit.toMillis(time);
            return this;
        }

        public ScheduledTask schedule() {
            Future<?> future = repeat > 0
                    ? executor.scheduleAtFixedRate(task, delay, repeat, TimeUnit.MILLISECONDS)
                    : executor.schedule(task, delay, TimeUnit.MILLISECONDS);
            return () -> future.cancel(false);
        }
    }
}
