package com.lanraria.activitytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanraria.apps.RootAppPage;

import java.time.Duration;

import org.junit.Test;

/** Page script reaches the idle tracker through "activityTracker". */
public class ActivityTrackerRpcTest extends RootAppPage {
    @Test
    public void idleTrackingIsReachedFromThePage() throws Exception {
        assertEquals(true, call("activityTracker.isUserActive"));
        call("activityTracker.setIdleTimeout", 1000);
        int lock = (Integer) call("activityTracker.acquireLock");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(true, call("activityTracker.isUserActive"));
        call("activityTracker.releaseLock", lock);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(false, injector.getInstance(ActivityTracker2.class).isUserActive());
        assertTrue(recorder.events.contains("Source=Android;Event=UserIdle"));
        call("activityTracker.handleUserActivity");
        assertEquals(true, call("activityTracker.isUserActive"));
    }
}
