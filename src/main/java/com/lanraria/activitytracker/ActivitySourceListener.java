package com.lanraria.activitytracker;

/**
 * Told by an ActivitySource when it sees the user act or go idle. The objects describe what was
 * seen and may be empty.
 */
public interface ActivitySourceListener {
    void handleUserActivity(Object... activityObjects);

    void handleUserIdle(Object... idleObjects);
}
