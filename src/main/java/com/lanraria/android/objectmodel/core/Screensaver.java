/*
 * Contract for a screen saver that is held off by a lock count and can be reset, activated,
 * deactivated, queried and told about restart opportunities.
 */
package com.lanraria.android.objectmodel.core;

public interface Screensaver {
    /**
     * Increments the lock count.
     */
    public void incrementLock();

    /**
     * Decrements the lock count.
     */
    public void decrementLock();

    /**
     * Notify the screen saver about a restart opportunity.
     */
    public boolean notifyRestartOpportunity();

    public void reset();

    public void activate();

    public void deactivate();

    public boolean isActive();
}
