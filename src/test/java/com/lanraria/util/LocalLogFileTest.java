package com.lanraria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanraria.events.EventBus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalLogFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void logEventsAtOrAboveTheLevelReachTheDaysFile() throws Exception {
		File dir = new File(folder.getRoot(), "LanraRia/Logs");
		LocalLogHandler handler = new LocalLogHandler(dir, "log");
		handler.setLevel(30);
		EventBus.getAsyncBus().register(handler);
		try {
			Log.getInstance().info(Log.AppNames.lanraRiaAndroid, 1013, "below the level");
			Log.getInstance().error(Log.AppNames.watchDog, 1013, "disk full");
			File file = new File(dir, "log-" + LocalLogHandler.formatDate(new Date()) + ".txt");
			for (int i = 0; i < 50 && !(file.exists() && file.length() > 0); i++) {
				Thread.sleep(100);
			}
			String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			assertTrue(content, content.startsWith("40 03f5 "));
			assertTrue(content, content.endsWith("[WatchDog] disk full\r\n"));
			assertEquals(1, content.split("\r\n").length);
		} finally {
			EventBus.getAsyncBus().unregister(handler);
			handler.close();
		}
	}

	@Test
	public void logsOfOtherProcessesReachTheMainProcessLogFile() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = folder.getRoot();
		LocalLogHandler handler = new LocalLogHandler(dir, "log");
		EventBus.getAsyncBus().register(handler);
		try {
			// what the watchdog process's bus hands to its WatchdogLogHandler
			Date now = new Date();
			new WatchdogLogHandler(app).onLogEvent(Log.getInstance().new LogEvent(now, 30, Log.AppNames.watchDog, 7, "no pong", null));
			shadowOf(Looper.getMainLooper()).idle();

			File file = new File(dir, "log-" + LocalLogHandler.formatDate(now) + ".txt");
			for (int i = 0; i < 50 && !(file.exists() && file.length() > 0); i++) {
				Thread.sleep(100);
			}
			String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			assertTrue(content, content.startsWith("30 0007 "));
			assertTrue(content, content.endsWith("[WatchDog] no pong\r\n"));
		} finally {
			EventBus.getAsyncBus().unregister(handler);
			handler.close();
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void outOfRangeTypeIsRefused() {
		Log.getInstance().info(Log.AppNames.lanraRiaAndroid, 0x10000, "type too large");
	}
}
