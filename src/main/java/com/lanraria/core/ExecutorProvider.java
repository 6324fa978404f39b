/*
 * Abstraction that hands out a ScheduledExecutorService for scheduled work.
 */
package com.lanraria.core;

import java.util.concurrent.ScheduledExecutorService;

public interface ExecutorProvider {
    public ScheduledExecutorService getScheduledExecutor();
}
