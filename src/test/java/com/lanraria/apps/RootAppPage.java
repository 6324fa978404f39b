package com.lanraria.apps;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ViewGroup;

import com.google.inject.Injector;
import com.lanraria.android.full.R;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.Subscribe;
import com.lanraria.events.SystemEvent;
import com.lanraria.objectmodel.core.ObjectModelInterface;
import com.lanraria.siteremote.AppTrackerEvent;
import com.lanraria.ui.view.web.WebViewInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Tests whose page is the root app's, running in the program's injector: {@link #call} sends an
 * RPC as the page's script does, {@link #recorder} keeps the system and app-tracker events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class RootAppPage {
    public static class Recorder {
        public List<String> events = new ArrayList<String>();

        @Subscribe
        public void handleSystemEvent(SystemEvent event) { events.add(event.toString()); }

        @Subscribe
        public void handleAppTracker(AppTrackerEvent event) { events.add(event.applicationName + " " + event.event); }
    }

    protected Injector injector;
    protected ObjectModelInterface page;
    protected Recorder recorder = new Recorder();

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

    protected Object call(String method, Object... params) throws Exception {
        JSONObject request = new JSONObject().put("method", method).put("params", new org.json.JSONArray(params)).put("id", 1);
        JSONObject response = new JSONObject(page.invokeHostRpc(request.toString()));
        assertTrue(response.toString(), response.isNull("error"));
        return response.opt("result");
    }
}
