package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanraria.apps.AppInjector;
import com.lanraria.apps.AppManager;
import com.lanraria.events.BackEvent;
import com.lanraria.events.EventBus;
import com.lanraria.events.Subscribe;
import com.lanraria.events.UserTouchEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import roboguice.RoboGuice;

/**
 * The apps activity, started by its host: it becomes the current activity, runs the app that a
 * new intent names, reports touches and Back on the bus (Back does not close it), and stops its
 * apps when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class LanraRiaAppsActivityTest {
    final List<Object> heard = new ArrayList<>();

    @Subscribe
    public void onTouch(UserTouchEvent event) {
        heard.add(event);
    }

    @Subscribe
    public void onBack(BackEvent event) {
        heard.add(event);
    }

    @Test
    public void runsTheNamedAppReportsTouchAndBackAndStopsItsApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppManager apps = RoboGuice.getInjector(app).getInstance(AppManager.class);
        ActivityController<LanraRiaAppsActivity> controller = Robolectric.buildActivity(LanraRiaAppsActivity.class).setup();
        LanraRiaAppsActivity activity = controller.get();
        EventBus.register(this);
        try {
            assertSame(activity, RoboGuice.getInjector(app).getInstance(ActivityProvider.class).getActivity());

            controller.newIntent(new Intent(app, LanraRiaAppsActivity.class).putExtra("guid", AppInjector.ROOT_GUID));
            assertEquals(1, activity.launchedApps.size());
            assertSame(activity.launchedApps.get(0), apps.getAppById(activity.launchedApps.get(0).getId()));

            long now = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            activity.onBackPressed();
            assertTrue(heard.get(0) instanceof UserTouchEvent);
            assertTrue(heard.get(1) instanceof BackEvent);
            assertFalse(activity.isFinishing());

            int id = activity.launchedApps.get(0).getId();
            controller.pause().stop().destroy();
            assertEquals(null, apps.getAppById(id));
        } finally {
            EventBus.unregister(this);
            if (!activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
            HomeScreenHost.endProcess(app);
        }
    }
}
