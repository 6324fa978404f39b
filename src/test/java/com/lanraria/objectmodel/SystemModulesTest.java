package com.lanraria.objectmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 5: the system modules, called by the page through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = app.print.PrintJobManagerTest.PrintSpooler.class)
public class SystemModulesTest {

	@Test
	public void pageExpandsPathsRunsAProcessAndReadsTheSystem() throws Exception {
		Page page = new Page();
		String appData = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		assertEquals(appData + "/logs/today.txt", page.result("system.environment.expand", "$(AppData)/logs/today.txt"));
		assertEquals("android", page.result("system.environment.os"));

		// A real process whose standard output comes back to the page, line by line.
		int id = (Integer) page.result("system.process.create", new JSONArray().put("sh").put("-c").put("echo from-the-process"),
				appData, new JSONObject(), false);
		page.result("system.process.registerStdOutLineListener", 21, id);
		assertEquals(true, page.result("system.process.start", id));
		page.awaitCallback("[21,\"from-the-process\"]");
		for (int i = 0; i < 200 && (Boolean) page.result("system.process.isRunning", id); i++) Thread.sleep(10);
		assertFalse((Boolean) page.result("system.process.isRunning", id));

		// The screen power state and the progress dialog.
		assertEquals(true, page.result("system.power.isEnabled"));
		page.result("system.progress.show", "Please wait", "Loading");
		assertTrue(((android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).isShowing());
		page.result("system.progress.hide");
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

		// Reboot and shutdown go to the root shell service.
		page.result("system.system.reboot");
		assertEquals("as root: reboot", com.lanraria.core.HomeScreenHost.nextShellCommand(RuntimeEnvironment.getApplication()));
		page.result("system.system.shutdown");
		assertEquals("as root: reboot -p", com.lanraria.core.HomeScreenHost.nextShellCommand(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void pageUsesAndroidServices() throws Exception {
		Page page = new Page();
		// A broadcast the page sends reaches the receiver the page registered, extras included.
		page.result("system.android.broadcast.registerReceiver", "com.lanraria.test.PING", 81);
		page.result("system.android.broadcast.sendBroadcast", new JSONObject().put("action", "com.lanraria.test.PING")
				.put("extras", new JSONArray().put(new JSONObject().put("key", "count").put("type", "int").put("value", "5"))));
		assertTrue(page.awaitCallback("[81,").contains("[81,{\"count\":5}]"));

		// Battery state from the sticky battery broadcast, and the media volume.
		android.content.Intent battery = new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
				.putExtra(android.os.BatteryManager.EXTRA_LEVEL, 40).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
		Page.idle();
		page.result("system.battery.registerChangedListener", 82);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery.putExtra(android.os.BatteryManager.EXTRA_LEVEL, 30));
		assertTrue(page.awaitCallback("[82,").contains("\"percentage\":30"));
		assertEquals(30, ((JSONObject) page.result("system.battery.status")).getInt("percentage"));

		page.result("system.audio.volume", 0.5, android.media.AudioManager.STREAM_MUSIC);
		assertEquals(0.5, ((Number) page.result("system.audio.volume", android.media.AudioManager.STREAM_MUSIC)).doubleValue(), 0.1);
	}

	@Test
	public void pageFollowsConnectivityAndUsesWindowViewerAndPrinting() throws Exception {
		Page page = new Page();
		page.result("system.network.registerConnectivityChangedListener", 84);
		com.lanraria.events.ConnectivityChangedEvent event = new com.lanraria.events.ConnectivityChangedEvent(this);
		event.connected = true;
		page.injector.getInstance(com.lanraria.events.EventBusDispatcher.class).post(event);
		assertTrue(page.lastUrl().contains("objectModelCallback.apply(_lanraRia, [84,true])"));

		page.result("system.android.window.immersive", true);
		assertEquals(true, page.result("system.android.window.immersive"));
		page.result("system.android.window.immersive", false);
		assertEquals(false, page.result("system.android.window.immersive"));
		page.result("system.keyboard.show");
		page.result("system.keyboard.hide");

		assertEquals(true, page.result("viewer.canOpen", "/sdcard/manual.pdf", ""));
		assertEquals(false, page.result("viewer.canOpen", "/sdcard/notes.txt", ""));

		// The page prints a child web view; the job stands in the print-job list under its name.
		int web = (Integer) page.result("ui.views.web.create", "receipt", page.result("ui.view.current"));
		int job = (Integer) page.result("ui.views.web.print", web, "receipt");
		assertEquals("[" + job + "]", page.result("printing.printJobs").toString());
		assertEquals("receipt", ((JSONObject) page.result("printing.info", job)).getString("label"));
	}

	@Test
	public void pageListsAndLaunchesInstalledAndroidApps() throws Exception {
		Page page = new Page();
		android.content.ComponentName maps = new android.content.ComponentName("org.example.maps", "org.example.maps.Main");
		org.robolectric.shadows.ShadowPackageManager packages = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(maps);
		android.content.IntentFilter launcher = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
		launcher.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(maps, launcher);

		assertEquals("org.example.maps", ((JSONArray) page.result("system.apps.getAll")).getJSONObject(0).getString("guid"));
		assertEquals("org.example.maps", page.result("system.apps.launch", "org.example.maps", "", ""));
		assertEquals(maps, org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
	}
}
