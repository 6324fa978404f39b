/*
 * Keeps the set of running package names and turns start and stop reports into SystemEvent and
 * AppTrackerEvent posts on the event bus, each posted only on a real change. Idle and idle-resumed
 * reports are posted straight through without touching the set. dispose stops every package still
 * listed, so listeners see a close for each one.
 */
package com.lanraria.apps;

import com.google.inject.Inject;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.SystemEvent;
import com.lanraria.lang.Disposable;
import com.lanraria.siteremote.AppTrackerEvent;

import java.util.ArrayList;
import java.util.List;

public class RunningAppTracker implements AppMonitor, Disposable {

    @Inject
    public RunningAppTracker(EventBusDispatcher eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void dispose() {
        synchronized (lock) {
            // Loops on the head of the list instead of iterating it, because stopped() removes
            // entries as it goes. The lock is reentrant, so the nested synchronized in stopped()
            // does not block.
            while( !runningApps.isEmpty()) {
                // stopped() removes the entry and posts the stop events
                String packageName = runningApps.get(0);
                stopped(packageName);
            }
        }
    }

    @Override
    public void idle(String packageName) {
        eventBus.post(new SystemEvent(SystemEvent.EventType.AppIdle, packageName));

    }

    @Override
    public void idleResumed(String packageName) {
        eventBus.post(new SystemEvent(SystemEvent.EventType.AppIdleResumed, packageName));
    }

    @Override
    public void started(String packageName) {
        synchronized (lock) {
            // A repeated start for a listed package posts nothing, so listeners see one start per
            // run.
            if( runningApps.contains(packageName)) {
                return;
            }

            runningApps.add(packageName);
        }

        // Posted after the lock is released, so the lock is held only for the list check and
        // update.
        eventBus.post(new SystemEvent(SystemEvent.EventType.AppStarted, packageName));
        eventBus.post(new AppTrackerEvent(packageName, AppTrackerEvent.AppActivityEvent.Started));
    }

    @Override
    public void stopped(String packageName) {
        synchronized (lock) {
            if( !runningApps.contains(packageName)) {
                return;
            }

            runningApps.remove(packageName);
        }

        eventBus.post(new SystemEvent(SystemEvent.EventType.AppClosed, packageName));
        eventBus.post(new AppTrackerEvent(packageName, AppTrackerEvent.AppActivityEvent.Stopped));
    }

    final Object lock = new Object();

    /**
     * Package names, each at most once. Guarded by lock.
     */
    List<String> runningApps = new ArrayList<String>();
    EventBusDispatcher eventBus;
}
