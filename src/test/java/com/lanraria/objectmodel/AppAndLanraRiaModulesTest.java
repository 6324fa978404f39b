package com.lanraria.objectmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanraria.apps.AppInjector;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.QuitEvent;
import com.lanraria.events.RestartEvent;
import com.lanraria.events.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 3: the app, lanraRia, activity tracker, maintenance and license modules, called by the page
 * through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppAndLanraRiaModulesTest {
	public static class Received {
		final List<Object> events = new ArrayList<Object>();

		@Subscribe
		public void onQuit(QuitEvent e) {
			events.add(e);
		}

		@Subscribe
		public void onRestart(RestartEvent e) {
			events.add(e);
		}

		@Subscribe
		public void onStatus(com.lanraria.events.SystemEvent e) {
			events.add(e.toString());
		}
	}

	@Test
	public void pageControlsItsAppAndTheBrowser() throws Exception {
		Page page = new Page();
		assertEquals(AppInjector.ROOT_GUID, page.result("apps.current.guid"));
		assertEquals(page.app.getId(), page.result("apps.current.id"));

		EventBusDispatcher bus = page.injector.getInstance(EventBusDispatcher.class);
		Received received = new Received();
		bus.register(received);
		try {
			// Escape reaches the page's esc gesture listener; quit and restart go to the host.
			page.result("lanraRia.registerEscGestureListener", 61);
			page.result("lanraRia.escape");
			assertTrue(page.lastUrl().contains("objectModelCallback.apply(_lanraRia, [61])"));
			page.result("lanraRia.quit");
			page.result("lanraRia.restart");
			assertEquals(3, received.events.size());
			assertTrue(((QuitEvent) received.events.get(0)).getShowEscDialog());
			assertTrue(received.events.get(2) instanceof RestartEvent);

			// The app reports its status under its manifest name; a repeated start is not reported.
			page.result("apps.current.status.set", "started");
			page.result("apps.current.status.set", "started");
			page.result("apps.current.status.set", "idle");
			assertEquals("[Source=root;Event=AppStarted, Source=root;Event=AppIdle]", received.events.subList(3, received.events.size()).toString());
			assertTrue(page.rpc("apps.current.status.set", "sleeping").getString("error").contains("IllegalArgumentException"));
		} finally {
			bus.unregister(received);
		}
		page.result("lanraRia.logout", 62);
		page.awaitCallback("[62]");
		// Web storage only: Robolectric has no GeolocationPermissions for the other data.
		page.result("lanraRia.deletePrivateData", true, false, false, 63);
		page.awaitCallback("[63]");
		page.result("lanraRia.notifyRestartOpportunity");
		// The package's version name, from the manifest, is the version that the program states.
		assertEquals(page.result("version.versionString"), page.result("lanraRia.getVersionName"));

		// The activity tracker counts the page's own activity.
		page.result("activityTracker.handleUserActivity");
		assertEquals(true, page.result("activityTracker.isUserActive"));

		// Maintenance mode: a change reaches the page's listener.
		page.result("maintenance.registerModeChangedListener", 64);
		page.result("maintenance.changeMode", true);
		assertEquals(true, page.result("maintenance.isActive"));
		assertTrue(page.awaitCallback("[64,").contains("[64,true]"));
		page.result("maintenance.changeMode", false);

		// The full package, without a licence: nothing registered, and validation refuses.
		assertEquals(true, page.result("license.isFullVersion"));
		assertEquals(null, page.result("license.getRegisteredLicense"));
		page.result("license.validate", 65);
		assertTrue(page.awaitCallback("[65,").contains("[65,false]"));
	}

	@Test
	public void pageLaunchesAChildAppAndClosesIt() throws Exception {
		Page page = new Page();
		// The home screen's container that AppManager stacks app views in.
		android.app.Activity home = page.injector.getInstance(com.lanraria.core.ActivityProvider.class).getActivity();
		android.widget.FrameLayout appRoot = new android.widget.FrameLayout(home);
		appRoot.setId(com.lanraria.android.full.R.id.app_root);
		home.setContentView(appRoot);
		int child = (Integer) page.result("apps.launch", AppInjector.ROOT_GUID, "", "default", false, false, "");
		assertEquals(1, appRoot.getChildCount());
		page.result("apps.close", child);
		assertEquals(0, appRoot.getChildCount());

		// Object models that no view holds go with the app.
		page.app.createObjectModel(page.webView);
		page.app.createObjectModel(page.webView);
		page.app.dispose();
		assertFalse(page.app.getObjectModels().iterator().hasNext());
	}
}
