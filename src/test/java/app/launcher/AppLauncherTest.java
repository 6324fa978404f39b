package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.lanraria.objectmodel.Page;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Job 10: the page lists, launches, shows, hides and closes other Android apps, and opens files
 * in them, limited to the apps whitelisted in the settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = AppLauncherTest.Tasks.class)
public class AppLauncherTest {

	/** The host's task and process list, which also keeps what was killed and brought forward. */
	@Implements(ActivityManager.class)
	public static class Tasks extends ShadowActivityManager {
		static final Set<String> killed = new HashSet<>();
		static int front;

		@Implementation
		protected void killBackgroundProcesses(String packageName) {
			killed.add(packageName);
		}

		@Implementation
		protected void moveTaskToFront(int taskId, int flags) {
			front = taskId;
		}
	}

	/** The activity manager, with nothing killed yet. */
	static ActivityManager activities() {
		Tasks.killed.clear();
		return (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
	}

	static ActivityManager.RunningAppProcessInfo process(String packageName, int importance) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(packageName, 4711, new String[] {packageName});
		process.importance = importance;
		return process;
	}

	static void whitelist() throws Exception {
		Files.write(new File(RuntimeEnvironment.getApplication().getDir("config", Context.MODE_PRIVATE), "settings.skcfg").toPath(),
				("<LanraRiaConfiguration><Security><Applications><App-org.example.reader/><App-org.example.game/></Applications></Security></LanraRiaConfiguration>")
						.getBytes(StandardCharsets.UTF_8));
	}

	/** Closing waits out its one second of uptime, as the host lists a killed process on. */
	static void callWhileTimePasses(Page page, String method, Object... params) throws Exception {
		Thread call = new Thread(() -> {
			try {
				page.result(method, params);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		call.start();
		while (call.isAlive()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			call.join(10);
		}
	}

	static void install(String packageName, String label, String viewsType) {
		Application application = RuntimeEnvironment.getApplication();
		ShadowPackageManager packages = shadowOf(application.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		packages.installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(main, launcher);
		if (viewsType != null) {
			IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW);
			viewer.addCategory(Intent.CATEGORY_DEFAULT);
			viewer.addDataScheme("content");
			viewer.addDataScheme("file");
			try {
				viewer.addDataType(viewsType);
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new AssertionError(e);
			}
			packages.addIntentFilterForActivity(main, viewer);
		}
	}

	@Test
	public void pageLaunchesWhitelistedAppsAndOpensFilesInThem() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		whitelist();
		install("org.example.reader", "Reader", "application/pdf");
		install("org.example.game", "Game", null);
		install("org.example.editor", "Editor", "text/plain");
		Page page = new Page();

		// the installed apps, sorted by label, each with its icon exported as a file
		JSONArray apps = (JSONArray) page.result("system.apps.getAll");
		assertEquals("Editor", apps.getJSONObject(0).getString("name"));
		assertEquals("org.example.reader", apps.getJSONObject(2).getString("guid"));
		assertTrue(new File(Uri.parse(apps.getJSONObject(2).getString("iconUrl")).getPath()).isFile());

		// files open only in a whitelisted app that views their type
		File pdf = new File(application.getFilesDir(), "manual.pdf");
		Files.write(pdf.toPath(), new byte[] {'%', 'P', 'D', 'F'});
		File text = new File(application.getFilesDir(), "notes.txt");
		Files.write(text.toPath(), new byte[] {'x'});
		assertEquals(true, page.result("system.apps.canOpen", pdf.getPath(), "application/pdf"));
		assertEquals(false, page.result("system.apps.canOpen", text.getPath(), "text/plain"));
		page.result("system.apps.openFile", pdf.getPath(), "application/pdf");
		Intent opened = shadowOf(application).getNextStartedActivity();
		assertEquals("org.example.reader", opened.getComponent().getPackageName());
		assertEquals("content", opened.getData().getScheme());
		page.result("system.apps.openFile", text.getPath(), "text/plain");
		assertNull(shadowOf(application).getNextStartedActivity());

		// launch starts a new task, show brings the app's task forward
		page.result("system.apps.launch", "org.example.game", "", "");
		Intent launched = shadowOf(application).getNextStartedActivity();
		assertEquals("org.example.game", launched.getPackage());
		assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) != 0);
		page.result("system.apps.show", "org.example.game");
		assertFalse((shadowOf(application).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) != 0);

		// close: the app's background process is killed, and no other app's
		shadowOf(activities()).setProcesses(Arrays.asList(process("org.example.game", ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND),
				process("org.example.reader", ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)));
		callWhileTimePasses(page, "system.apps.close", "org.example.game");
		assertEquals(new HashSet<>(Arrays.asList("org.example.game")), Tasks.killed);
	}

	@Test
	public void hideBringsTheNewestTaskOfAnotherAppForward() throws Exception {
		install("org.example.game", "Game", null);
		Page page = new Page();
		ActivityManager.RunningTaskInfo[] tasks = new ActivityManager.RunningTaskInfo[3];
		String[] owners = {"org.example.game", "org.example.reader", "org.example.editor"};
		for (int i = 0; i < 3; i++) {
			tasks[i] = new ActivityManager.RunningTaskInfo();
			tasks[i].id = i + 1;
			tasks[i].baseActivity = new ComponentName(owners[i], owners[i] + ".Main");
		}
		shadowOf(activities()).setTasks(Arrays.asList(tasks));
		page.result("system.apps.hide", "org.example.game");
		assertEquals(2, Tasks.front);
	}

	@Test
	public void closeAllKillsTheWhitelistedAppsInTheBackgroundOnly() throws Exception {
		whitelist();
		Page page = new Page();
		shadowOf(activities()).setProcesses(Arrays.asList(process("org.example.game", ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND),
				process("org.example.reader", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
				process("org.example.editor", ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)));
		callWhileTimePasses(page, "system.apps.closeAll");
		assertEquals(new HashSet<>(Arrays.asList("org.example.game")), Tasks.killed);
	}
}
