package com.lanraria.ui.view.web;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import app.settings.ConfigManager;

import com.google.inject.Injector;
import com.google.inject.Stage;
import com.google.inject.util.Modules;
import com.lanraria.android.full.R;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.ContextHolder;
import com.lanraria.core.CrosswalkHelper;
import com.lanraria.core.HomeScreenHost;
import com.lanraria.core.LanraRiaApplicationModuleBase;
import com.lanraria.core.LanraRiaApplicationModuleMain;
import com.lanraria.objectmodel.Page;
import com.lanraria.watchdog.ForegroundHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xwalk.core.XWalkWebViewImpl;

import roboguice.RoboGuice;

/**
 * Job 1: an app's web view is the Android WebView, unless the app names Crosswalk and
 * CrosswalkHelper finds Crosswalk both possible on the device and required by the settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewFactoryTest {

	/** The device check of an ARMv7 device with NEON below Android 7, which this host is not. */
	static class NeonDevice extends CrosswalkHelper {
		NeonDevice() {
			super(RuntimeEnvironment.getApplication().getPackageManager(), new ForegroundHelper());
		}

		@Override
		public boolean isNeon() {
			return true;
		}
	}

	static View startApp(Injector injector, String engine) {
		View app = Page.createRootApp(injector, engine).getView();
		return ((ViewGroup) app.findViewById(R.id.viewmanager_root)).getChildAt(0);
	}

	@Test
	public void androidWebViewByDefaultCrosswalkWhenAskedAndPossible() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		Files.write(new File(application.getDir("config", Context.MODE_PRIVATE), "settings.skcfg").toPath(),
				"<LanraRiaConfiguration><System><Engine><Choices choice=\"crosswalk\"/></Engine></System></LanraRiaConfiguration>".getBytes(StandardCharsets.UTF_8));
		RoboGuice.setUseAnnotationDatabases(false);
		Injector injector = RoboGuice.getOrCreateBaseApplicationInjector(application, Stage.DEVELOPMENT,
				RoboGuice.newDefaultRoboModule(application), Modules.override(new LanraRiaApplicationModuleBase(), new LanraRiaApplicationModuleMain())
						.with(binder -> binder.bind(CrosswalkHelper.class).toInstance(new NeonDevice())));
		injector.getInstance(ContextHolder.class).setContext(application);
		injector.getInstance(ActivityProvider.class).setActivity(Robolectric.buildActivity(Activity.class).setup().get());

		// the settings are loaded before an app starts, as at the program's start
		HomeScreenHost.loadSettings(injector.getInstance(ConfigManager.class));

		assertTrue(startApp(injector, "default") instanceof AndroidWebViewImpl);
		assertTrue(startApp(injector, "crosswalk") instanceof XWalkWebViewImpl);
	}
}
