package com.lanraria.activitytracker;

import com.lanraria.lang.Disposable;

import java.util.Set;

/**
 * Decides whether the user is active or idle, from the enabled activity sources and from direct
 * calls, and posts UserIdleEvent and the SystemEvents UserIdle and UserIdleResumed on changes.
 */
public interface ActivityTracker2 extends Disposable {
    boolean isUserActive();

    /**
     * While any lock is held the user does not go idle. Returns the id for releaseLock.
     */
    int acquireLock();

    void releaseLock(int lockId);

    /**
     * Restarts the idle countdown from now.
     */
    void reset();

    void handleUserActivity();

    void handleUserIdle();

    /**
     * Milliseconds without activity after which the user counts as idle; 0 or less never idles.
     */
    void setIdleTimeout(int timeout);

    /**
     * Ids of the sources the device supports.
     */
    Set<String> getActivitySources();

    Set<String> getEnabledActivitySources();

    void setEnabledActivitySources(Set<String> activitySources);
}
