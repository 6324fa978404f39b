package com.lanraria.activitytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.inject.Injector;
import com.lanraria.android.full.R;
import com.lanraria.apps.AppInjector;
import com.lanraria.apps.AppInstance;
import com.lanraria.apps.AppManager;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.Subscribe;
import com.lanraria.events.SystemEvent;
import com.lanraria.objectmodel.core.ObjectModelInterface;
import com.lanraria.siteremote.AppTrackerEvent;
import com.lanraria.ui.view.web.WebViewInterface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Page script reaches the idle tracker through "activityTracker". */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityTrackerRpcTest {
    public static class Recorder {
        List<String> events = new ArrayList<String>();

        @Subscribe
        public void handleSystemEvent(SystemEvent event) { events.add(event.toString()); }

        @Subscribe
        public void handleAppTracker(AppTrackerEvent event) { events.add(event.applicationName + " " + event.event); }
    }

    Injector injector;
    ObjectModelInterface page;
    Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        injector = AppInjector.create(RuntimeEnvironment.getApplication());
        AppInstance app = AppInjector.startRootApp(injector, null);
        ViewGroup viewManagerRoot = (ViewGroup) app.getView().findViewById(R.id.viewmanager_root);
        page = app.createObjectModel((WebViewInterface) viewManagerRoot.getChildAt(0)).getJavascriptInterface();
        injector.getInstance(EventBusDispatcher.class).register(recorder);
    }

    @After
    public void tearDown() {
        injector.getInstance(EventBusDispatcher.class).unregister(recorder);
        injector.getInstance(AppManager.class).closeAll();
    }

    Object call(String method, Object... params) throws Exception {
        JSONObject request = new JSONObject().put("method", method).put("params", new org.json.JSONArray(params)).put("id", 1);
        JSONObject response = new JSONObject(page.invokeHostRpc(request.toString()));
        assertTrue(response.toString(), response.isNull("error"));
        return response.opt("result");
    }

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
