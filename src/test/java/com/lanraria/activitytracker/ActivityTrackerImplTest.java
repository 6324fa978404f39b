package com.lanraria.activitytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanraria.events.EventBusImpl;
import com.lanraria.events.Subscribe;
import com.lanraria.events.SystemEvent;
import com.lanraria.events.UserTouchEvent;
import com.lanraria.watchdog.ForegroundHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import facedetection.service.FaceDetectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityTrackerImplTest {
    /** Keeps what the tracker posts on the bus. */
    public static class Recorder {
        List<Object> posted = new ArrayList<Object>();

        @Subscribe
        public void handleUserIdle(UserIdleEvent event) { posted.add(event); }

        @Subscribe
        public void handleSystemEvent(SystemEvent event) { posted.add(event); }
    }

    EventBusImpl bus;
    Recorder recorder;
    ActivitySources sources;
    ActivityTrackerImpl tracker;

    @Before
    public void setUp() {
        bus = new EventBusImpl(false);
        recorder = new Recorder();
        bus.register(recorder);
        sources = new ActivitySources(bus, new FaceDetectionManager(RuntimeEnvironment.getApplication(),
                Executors.newSingleThreadScheduledExecutor(), new ForegroundHelper()));
        sources.start();
        tracker = new ActivityTrackerImpl(bus, sources);
        tracker.setIdleTimeout(1000);
    }

    void waitMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void touch() {
        bus.post(new UserTouchEvent(this));
    }

    @Test
    public void goesIdleAfterTimeoutAndBackOnActivity() {
        waitMs(999);
        assertTrue(tracker.isUserActive());
        assertTrue(recorder.posted.isEmpty());
        waitMs(1);
        assertFalse(tracker.isUserActive());
        UserIdleEvent idle = (UserIdleEvent) recorder.posted.get(0);
        assertFalse(idle.isUserActive());
        assertEquals(1000, idle.getIdleTime());
        assertEquals(SystemEvent.EventType.UserIdle, ((SystemEvent) recorder.posted.get(1)).getType());

        touch();
        assertTrue(tracker.isUserActive());
        assertTrue(((UserIdleEvent) recorder.posted.get(2)).isUserActive());
        assertEquals(SystemEvent.EventType.UserIdleResumed, ((SystemEvent) recorder.posted.get(3)).getType());
        assertEquals(4, recorder.posted.size());
    }

    @Test
    public void activityAndResetRestartTheCountdown() {
        waitMs(600);
        touch();
        waitMs(600);
        tracker.reset();
        waitMs(600);
        assertTrue(tracker.isUserActive());
        waitMs(400);
        assertFalse(tracker.isUserActive());
    }

    @Test
    public void heldLockBlocksIdling() {
        int first = tracker.acquireLock();
        int second = tracker.acquireLock();
        waitMs(5000);
        tracker.handleUserIdle();
        assertTrue(tracker.isUserActive());
        tracker.releaseLock(first);
        waitMs(5000);
        assertTrue(tracker.isUserActive());
        tracker.releaseLock(second);
        waitMs(999);
        assertTrue(tracker.isUserActive());
        waitMs(1);
        assertFalse(tracker.isUserActive());
    }

    @Test
    public void onlyEnabledSourcesCount() {
        assertTrue(tracker.getActivitySources().contains(ActivitySources.TOUCH));
        assertEquals(Collections.singleton(ActivitySources.TOUCH), tracker.getEnabledActivitySources());
        tracker.setEnabledActivitySources(Collections.singleton("unknown"));
        assertTrue(tracker.getEnabledActivitySources().isEmpty());
        tracker.handleUserIdle();
        touch();
        assertFalse(tracker.isUserActive());
        tracker.handleUserActivity();
        assertTrue(tracker.isUserActive());
    }

    @Test
    public void zeroTimeoutNeverIdles() {
        tracker.setIdleTimeout(0);
        waitMs(100000);
        assertTrue(tracker.isUserActive());
    }
}
