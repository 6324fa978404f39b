/*
 * Guice module that LanraRiaApplication adds in every process, ahead of the RoboGuice default
 * module. Most bindings are scoped as singletons, so each key yields one instance per injector.
 * The @Provides methods supply platform objects and shared resources, with the Context they need
 * coming from the RoboGuice module that is combined with this one.
 */
package com.lanraria.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;

import app.launcher.AppLauncher;
import app.print.PrintServiceProvider;
import app.print.PrintServiceProviderImpl;
import app.settings.ConfigManager;
import io.files.AssetFileOpener;
import migration.Migration;
import migration.MigrationRunner;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.lanraria.apps.AppInstanceFactory;
import com.lanraria.apps.AppManager;
import com.lanraria.apps.AppMonitor;
import com.lanraria.apps.AppRepository;
import com.lanraria.apps.RunningAppTracker;
import com.lanraria.events.EventBus;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.licensing.DeviceIdentity;
import com.lanraria.licensing.LanraRiaLicense;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.rpc.BroadcastRpc;
import com.lanraria.rpc.BroadcastRpcInterface;
import com.lanraria.ui.UIHandler;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.UIThreadInterface;
import com.lanraria.util.Log;
import com.lanraria.util.ProcessManager;
import com.lanraria.util.ScreenshotManager;
import com.lanraria.util.CrashHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Bindings shared by every process. The main process adds LanraRiaApplicationModuleMain on top of
 * these.
 */
public class LanraRiaApplicationModuleBase implements Module {

	@Override
	public void configure(Binder binder) {
		// An untargeted binding: Guice builds the concrete class itself and keeps one instance.
		binder.bind(ProcessManager.class).in( Singleton.class);
		// A linked binding, so a request for ExecutorService receives the same pooled scheduler
		// that createScheduler provides.
		binder.bind(ExecutorService.class).to(ScheduledExecutorService.class);
		// CrashHandler is what LanraRiaApplication installs as the final default handler.
		binder.bind(Thread.UncaughtExceptionHandler.class).to(CrashHandler.class);	
		binder.bind(AssetFileOpener.class).in(Singleton.class);
		binder.bind(UIHandler.class).in(Singleton.class);
		binder.bind(UniqueId.class).in(Singleton.class);
		binder.bind(ShellExecutor.class).in(Singleton.class);
		binder.bind(AppRepository.class).in(Singleton.class);
		binder.bind(AppInstanceFactory.class).in(Singleton.class);
		binder.bind(AppManager.class).in(Singleton.class);
		binder.bind(AppLauncher.class).in(Singleton.class);
		// The singleton scope belongs to the interface key: injecting DefaultActivityProvider
		// directly goes through a separate binding, which need not give the same instance.
		binder.bind(ActivityProvider.class).to(DefaultActivityProvider.class).in(Singleton.class);
		binder.bind(UIThreadInterface.class).to(UIThread.class).in(Singleton.class);
		binder.bind(ComponentNameProvider.class).to(LanraRiaComponentProvider.class).in(Singleton.class);
		binder.bind(ConfigManager.class).in(Singleton.class);
		binder.bind(Migration.class).to(MigrationRunner.class).in(Singleton.class);
		binder.bind(BroadcastController.class).to(BroadcastService.class).in(Singleton.class);
		binder.bind(ContextHolder.class).to(ContextProvider.class).in(Singleton.class);
		binder.bind(UiVisibilityControl.class).to(UiVisibilityController.class).in(Singleton.class);
		binder.bind(ResourceProvider.class).to(AndroidResourceProvider.class).in(Singleton.class);
		binder.bind(PackageManagerProvider.class).to(PackageManagerProviderImpl.class).in(Singleton.class);
		binder.bind(BroadcastRpcInterface.class).to(BroadcastRpc.class).in(Singleton.class);
		binder.bind(LicenseStore.class).to(FileLicenseStore.class).in(Singleton.class);
		binder.bind(ScreenshotManager.class).in(Singleton.class);
		// No scope is given, so the scoping of each AppMonitor lookup depends on
		// RunningAppTracker's own binding.
		binder.bind(AppMonitor.class).to(RunningAppTracker.class);
		binder.bind(HttpAuthCache.class).to(HttpAuthStore.class).in(Singleton.class);
		binder.bind(DownloadTracker.class).in(Singleton.class);
		binder.bind(StartCounter.class).in(Singleton.class);
		binder.bind(PrintServiceProvider.class).to(PrintServiceProviderImpl.class).in(Singleton.class);
		binder.bind(HomeController.class).to(HomeActivityManager.class).in(Singleton.class);
		binder.bind(RootAppHolder.class).to(RootAppHolderImpl.class).in(Singleton.class);
	}

	@Provides MimeTypeMap getMimeTypeMap() {
		// Unscoped, but the platform already returns one shared map.
		return MimeTypeMap.getSingleton();
	}

	@Provides PackageManager getPackageManager(Context context) {
		// Resolved from the injected Context on each request.
		return context.getPackageManager();
	}
	@Provides @Singleton EventBusDispatcher getEventBus() {
		// Injected EventBusDispatcher instances all get the bus returned by
		// EventBus.getDefaultBus.
		return EventBus.getDefaultBus();
	}

	@Provides @Singleton Log getLog() {
		return Log.getInstance();
	}
	
	@Provides @Singleton ScheduledExecutorService createScheduler() {
		// A scheduled pool with five core threads, shared by both ScheduledExecutorService and
		// ExecutorService injections.
		return Executors.newScheduledThreadPool(5);
	}
	
	@Provides @Singleton LanraRiaLicense createLicenseChecker(Context context, ConfigManager configurations) {
		// Depends on the ConfigManager singleton bound above, so the license and the settings code
		// share one configuration manager.
		return DeviceIdentity.createLicense(context, configurations);
	}
	
	@Provides @Singleton CookieSyncManager createCookieSyncManager(Context context) {
		// CookieSyncManager.createInstance needs a Context, which this provider receives by
		// injection.
		return CookieSyncManager.createInstance(context);
	}
}
