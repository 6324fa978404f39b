package com.lanraria.activitytracker;

/**
 * Posted on the event bus by ActivityTracker2 whenever the user goes idle or becomes active again.
 */
public class UserIdleEvent {
    private final boolean userActive;
    private final long idleTime;

    public UserIdleEvent(boolean userActive, long idleTime) {
        this.userActive = userActive;
        this.idleTime = idleTime;
    }

    public boolean isUserActive() {
        return userActive;
    }

    /**
     * Milliseconds since the last user activity; 0 when the user became active.
     */
    public long getIdleTime() {
        return idleTime;
    }
}
