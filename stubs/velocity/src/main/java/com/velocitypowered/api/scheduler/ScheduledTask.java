// Stand-in for the Velocity API's scheduled task.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {
    void cancel();
}
