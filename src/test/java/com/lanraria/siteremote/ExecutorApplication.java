package com.lanraria.siteremote;

import android.app.Application;

import com.lanraria.core.ExecutorProvider;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The test's application: the executor that the program's own application (LanraRiaApplication,
 * not yet in the build) provides to the SiteRemote components.
 */
public class ExecutorApplication extends Application implements ExecutorProvider {
    private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(2);

    @Override
    public ScheduledExecutorService getScheduledExecutor() {
        return executor;
    }
}
