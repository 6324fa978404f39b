package com.lanraria.watchdog;

/**
 * Interface for components of the watch dog service
 */
public interface WatchDogComponent extends Runnable {

    /**
     * This method should release/revert any modifications the component may have
     * applied to the system.
     */
    void destroy();
}
