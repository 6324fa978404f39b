package com.lanraria.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.inject.Injector;
import com.lanraria.android.full.R;
import com.lanraria.core.ActivityProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppManagerTest {
    Injector injector;
    AppManager appManager;
    ViewGroup appRoot;
    List<String> changes = new ArrayList<String>();

    AppManager.AppChangeListener record(final String what) {
        return new AppManager.AppChangeListener() {
            @Override
            public void onChanged(AppInstance app) {
                changes.add(what + " " + app.getId());
            }
        };
    }

    @Before
    public void setUp() {
        injector = AppInjector.create(RuntimeEnvironment.getApplication());
        appRoot = (ViewGroup) injector.getInstance(ActivityProvider.class).getActivity().findViewById(R.id.app_root);
        appManager = injector.getInstance(AppManager.class);
        appManager.addAppShowedListener(record("show"));
        appManager.addAppHiddenListener(record("hide"));
        appManager.addAppResumedListener(record("resume"));
        appManager.addAppPausedListener(record("pause"));
    }

    @After
    public void tearDown() {
        appManager.closeAll();
    }

    AppInstance start(AppInstance parent) {
        return AppInjector.startRootApp(injector, parent);
    }

    @Test
    public void appRunsAsViewWithLoadingOverlayAndChildren() {
        AppInstance app = start(null);
        View view = app.getView();
        assertSame(appRoot, view.getParent());
        assertEquals(View.VISIBLE, view.findViewById(R.id.loading_overlay).getVisibility());
        ViewGroup viewManagerRoot = (ViewGroup) view.findViewById(R.id.viewmanager_root);
        WebView webView = (WebView) viewManagerRoot.getChildAt(0);
        assertEquals("file:///android_asset/apps/root/index.html", shadowOf(webView).getLastLoadedUrl());

        final List<String> ready = new ArrayList<String>();
        app.whenReady(() -> ready.add("ready"));
        app.finishLoading();
        assertEquals(View.GONE, view.findViewById(R.id.loading_overlay).getVisibility());
        assertEquals(1, ready.size());

        appManager.onActivitiesStarted();
        appManager.resumeApps();
        assertEquals("[show " + app.getId() + ", resume " + app.getId() + "]", changes.toString());
        assertTrue(appManager.isAppForeground(app));
        assertTrue(appManager.isAppActive(app));

        AppInstance child = start(app);
        assertSame(child, appManager.getAppById(child.getId()));
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(appManager.isAppForeground(child));
        appManager.hideApp(child);
        assertTrue(appManager.isAppForeground(app));
        appManager.showApp(child);
        assertTrue(appManager.isAppActive(child));

        changes.clear();
        appManager.pauseApps();
        appManager.onActivitiesStopped();
        assertEquals("[pause " + child.getId() + ", hide " + child.getId() + "]", changes.toString());

        final List<String> pongs = new ArrayList<String>();
        appManager.runWhenReady(() -> pongs.add("pong"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pongs.size());

        final List<String> finished = new ArrayList<String>();
        app.setOnFinishedListener(() -> finished.add("finished"));
        appManager.stopApp(app);
        assertEquals(0, appRoot.getChildCount());
        assertNull(appManager.getAppById(app.getId()));
        assertNull(appManager.getAppById(child.getId()));
        assertEquals(0, viewManagerRoot.getChildCount());
        assertEquals(1, finished.size());
    }

    @Test
    public void closeAllRemovesEveryApp() {
        AppInstance first = start(null);
        AppInstance second = start(null);
        start(first);
        appManager.closeAll();
        assertEquals(0, appRoot.getChildCount());
        assertNull(appManager.getAppById(second.getId()));
        assertNull(appManager.getAppById(first.getId()));
    }
}
