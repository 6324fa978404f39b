package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.inject.AbstractModule;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShellCommandTest {

	/** Hands the intent that ShellExecutor started to a ShellService and waits for the answer. */
	private static void runInService(Application app, ShellExecutor.ShellResult result, long idleMillis) throws Exception {
		// components that earlier tests' programs left running may start their services in between
		Intent intent = HomeScreenHost.nextShellRequest(app);
		assertEquals(ShellService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(ShellService.class, intent).create().startCommand(0, 1);
		Thread.sleep(idleMillis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMillis));
		for (int i = 0; i < 200 && !result.awaitStderr(50); i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void commandsRunInShReportingOutputAndExitCodeAndTimeOut() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		RoboGuice.setUseAnnotationDatabases(false);
		RoboGuice.getOrCreateBaseApplicationInjector(app, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(app),
				new AbstractModule() {
					@Override
					protected void configure() {
						bind(ExecutorService.class).toInstance(Executors.newFixedThreadPool(4));
						bind(ContextHolder.class).toInstance(new ContextProvider(app));
						bind(PackageManagerProvider.class).to(PackageManagerProviderImpl.class);
					}
				});
		// The receivers are static, one set per process: drop those an earlier test's application registered.
		java.lang.reflect.Field receiver = ShellExecutor.class.getDeclaredField("resultReceiver");
		receiver.setAccessible(true);
		receiver.set(null, null);
		ShellExecutor shell = new ShellExecutor(app);

		ShellExecutor.ShellResult result = shell.execute(false, "echo", "hello;", "ls", "/no/such/path");
		runInService(app, result, 0);

		assertFalse(result.hasFailed());
		assertEquals(2, result.getExitCode());
		assertEquals("hello\n", result.getStdout());
		assertTrue(result.getStderr(), result.getStderr().contains("/no/such/path"));

		ShellExecutor.ShellResult slow = shell.executeWithTimeout(false, org.joda.time.Duration.millis(300), "sleep", "3");
		runInService(app, slow, 500);

		assertTrue(slow.hasFailed());
		assertEquals("Process timed out.", slow.getExecutionError().getMessage());
	}
}
