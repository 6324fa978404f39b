package com.lanraria.activitytracker;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.inject.Inject;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.SystemEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts down the idle timeout on the main looper. Activity from an enabled source, or through
 * handleUserActivity, makes the user active and restarts the countdown; when it runs out with no
 * lock held, the user goes idle.
 */
public class ActivityTrackerImpl implements ActivityTracker2 {
    public static final int DEFAULT_IDLE_TIMEOUT = 60000;
    private static final String EVENT_SOURCE = "Android";

    private final EventBusDispatcher eventBus;
    private final ActivitySources activitySources;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<Integer> locks = new HashSet<Integer>();
    private final Set<String> enabledSources = new HashSet<String>();
    private int nextLockId = 1;
    private int idleTimeout = DEFAULT_IDLE_TIMEOUT;
    private long lastActivity = SystemClock.uptimeMillis();
    private boolean userActive = true;

    private final Runnable idleCheck = new Runnable() {
        @Override
        public void run() {
            checkIdle();
        }
    };

    private final ActivitySourceListener sourceListener = new ActivitySourceListener() {
        @Override
        public void handleUserActivity(Object... activityObjects) {
            ActivityTrackerImpl.this.handleUserActivity();
        }

        @Override
        public void handleUserIdle(Object... idleObjects) {
            ActivityTrackerImpl.this.handleUserIdle();
        }
    };

    @Inject
    public ActivityTrackerImpl(EventBusDispatcher eventBus, ActivitySources activitySources) {
        this.eventBus = eventBus;
        this.activitySources = activitySources;
        Set<String> defaultSources = new HashSet<String>();
        defaultSources.add(ActivitySources.TOUCH);
        setEnabledActivitySources(defaultSources);
        scheduleIdleCheck();
    }

    @Override
    public synchronized boolean isUserActive() {
        return userActive;
    }

    @Override
    public synchronized int acquireLock() {
        int lockId = nextLockId++;
        locks.add(lockId);
        handler.removeCallbacks(idleCheck);
        return lockId;
    }

    /**
     * Releasing the last lock restarts the countdown from now.
     */
    @Override
    public synchronized void releaseLock(int lockId) {
        if (locks.remove(lockId) && locks.isEmpty()) {
            reset();
        }
    }

    @Override
    public synchronized void reset() {
        lastActivity = SystemClock.uptimeMillis();
        scheduleIdleCheck();
    }

    @Override
    public synchronized void handleUserActivity() {
        boolean wasIdle = !userActive;
        userActive = true;
        reset();
        if (wasIdle) {
            eventBus.post(new UserIdleEvent(true, 0));
            eventBus.post(new SystemEvent(SystemEvent.EventType.UserIdleResumed, EVENT_SOURCE));
        }
    }

    /**
     * The user goes idle at once, unless a lock is held.
     */
    @Override
    public synchronized void handleUserIdle() {
        handler.removeCallbacks(idleCheck);
        if (userActive && locks.isEmpty()) {
            userActive = false;
            eventBus.post(new UserIdleEvent(false, SystemClock.uptimeMillis() - lastActivity));
            eventBus.post(new SystemEvent(SystemEvent.EventType.UserIdle, EVENT_SOURCE));
        }
    }

    @Override
    public synchronized void setIdleTimeout(int timeout) {
        idleTimeout = timeout;
        scheduleIdleCheck();
    }

    @Override
    public synchronized Set<String> getActivitySources() {
        Set<String> result = new HashSet<String>();
        for (String id : activitySources.getIds()) {
            if (activitySources.getActivitySource(id).isSupported()) {
                result.add(id);
            }
        }
        return result;
    }

    @Override
    public synchronized Set<String> getEnabledActivitySources() {
        return new HashSet<String>(enabledSources);
    }

    /**
     * Unknown and unsupported ids are left out.
     */
    @Override
    public synchronized void setEnabledActivitySources(Set<String> ids) {
        for (String id : enabledSources) {
            activitySources.getActivitySource(id).removeListener(sourceListener);
        }
        enabledSources.clear();
        for (String id : ids) {
            ActivitySource source = activitySources.getActivitySource(id);
            if (source != null && source.isSupported()) {
                source.addListener(sourceListener);
                enabledSources.add(id);
            }
        }
    }

    @Override
    public synchronized void dispose() {
        handler.removeCallbacks(idleCheck);
        setEnabledActivitySources(new HashSet<String>());
    }

    private void scheduleIdleCheck() {
        handler.removeCallbacks(idleCheck);
        if (userActive && idleTimeout > 0 && locks.isEmpty()) {
            handler.postAtTime(idleCheck, lastActivity + idleTimeout);
        }
    }

    private synchronized void checkIdle() {
        if (SystemClock.uptimeMillis() - lastActivity >= idleTimeout) {
            handleUserIdle();
        } else {
            scheduleIdleCheck();
        }
    }
}
