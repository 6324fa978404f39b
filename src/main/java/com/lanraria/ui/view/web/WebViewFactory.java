/*
 * Builds the web view for a view id, choosing between a Crosswalk-based XWalkWebViewImpl and the
 * platform-based AndroidWebViewImpl. The constructor stores injected services and asks
 * ConfigManager for settings. Its onLoaded callback fills the engine, console-logging, rendering,
 * HTTP-auth and media-permission fields that createView passes into every view. If createView runs
 * before onLoaded, or the load fails (onError does nothing), those fields keep Java defaults:
 * false for the flags and null for the media policy. In that case the platform engine is chosen.
 */
package com.lanraria.ui.view.web;

import android.view.View;
import android.view.ViewParent;

import app.settings.Configuration2;
import app.settings.ConfigManager;
import app.print.PrintService;
import app.print.PrintServiceProvider;
import app.launcher.AppLauncher;

import com.google.inject.Inject;
import com.lanraria.apps.AppInstance;
import com.lanraria.core.ContextHolder;
import com.lanraria.core.CrosswalkHelper;
import com.lanraria.core.HttpAuthCache;
import com.lanraria.core.ActivityProvider;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;

import org.xwalk.core.XWalkWebViewImpl;

public class WebViewFactory extends ViewFactory {

	UIThread uiThread;
	ContextHolder contextProvider;
	ActivityProvider activityProvider;
	AppInstance app;
	HttpAuthCache authStore;
	ObjectModelViews objectModelViews;
	PrintService printManager;
	AppLauncher systemAppManager;
	CrosswalkHelper crosswalkHelper;
	EventBusDispatcher eventBus;

	/**
	 * True only when the helper reports isNeon and also says Crosswalk is required by the loaded
	 * settings.
	 */
	boolean useCrosswalk;

	boolean includeWebConsoleLogs;

	boolean forceSoftwareRendering;

	boolean allowInsecureHttpAuth;

	/**
	 * Taken from the choice attribute of Security/MediaResources/Permissions; set to "ask" if that
	 * read throws.
	 */
	String mediaPermissionPolicy;

	@Inject
	public WebViewFactory(EventBusDispatcher eventBus, final ContextHolder contextProvider, ActivityProvider activityProvider, AppInstance app, HttpAuthCache authStore,
						  ViewManager viewManager, ObjectModelViews objectModelViews, UIThread uiThread, ConfigManager configurations,
						  PrintServiceProvider printManagerProvider, AppLauncher systemAppManager, CrosswalkHelper crosswalkHelper)
	{
		super(viewManager);
		this.contextProvider = contextProvider;
		this.activityProvider = activityProvider;
		this.app = app;
		this.authStore = authStore;
		this.objectModelViews = objectModelViews;
		this.uiThread = uiThread;
		// The print service is fetched from the provider once here and shared by every view this
		// factory creates.
		this.printManager = printManagerProvider.getPrintService();
		this.systemAppManager = systemAppManager;
		this.crosswalkHelper = crosswalkHelper;
		this.eventBus = eventBus;

		configurations.loadSettings(new ConfigManager.LoadCallback() {
			@Override
			public void onLoaded(Configuration2 settings) {
				useCrosswalk = WebViewFactory.this.crosswalkHelper.isNeon() && WebViewFactory.this.crosswalkHelper.isCrosswalkRequired(settings);
				includeWebConsoleLogs = readBooleanSetting(settings, "System/LogFiles/IncludeWebConsoleLogs/text()", false);
				forceSoftwareRendering = readBooleanSetting(settings, "System/ForceSoftwareRendering/text()", false);
				allowInsecureHttpAuth = readBooleanSetting(settings, "System/AllowInsecureHttpAuth/text()", false);

				try {
					mediaPermissionPolicy = settings.getString("Security/MediaResources/Permissions/@choice");
				} catch (Exception e) {
					mediaPermissionPolicy = "ask";
				}
			}

			@Override
			public void onError(Exception error) {

			}
		});
	}

	/**
	 * Only a case-insensitive "true" yields true, so "TRUE" gives true and "yes" gives false. The
	 * default is returned only when the read throws, including the NullPointerException raised
	 * when getString returns null.
	 */
	private boolean readBooleanSetting(Configuration2 settings, String path, boolean defaultValue)
	{
		try
		{
			String value = settings.getString(path);
			return value.equalsIgnoreCase("true");
		}
		catch(Exception e)
		{
			return defaultValue;
		}
	}

	@Override
	protected View createView(int id, ViewParent parent)
	{
		// Crosswalk is used only if the app config's engine is "crosswalk" (case-insensitive) and
		// useCrosswalk is set. Otherwise, including before settings load, the platform view is
		// built. Only the Crosswalk view receives the current activity; the platform view gets two
		// extra arguments fixed at false.
		if(app.getAppConfig().getEngine().equalsIgnoreCase("crosswalk") && useCrosswalk)
			return new XWalkWebViewImpl(eventBus, systemAppManager, contextProvider.getContext(), activityProvider.getActivity(),  app, authStore, viewManager, objectModelViews, uiThread, printManager, includeWebConsoleLogs, forceSoftwareRendering, allowInsecureHttpAuth, mediaPermissionPolicy);
		else
			return new AndroidWebViewImpl(eventBus, systemAppManager, contextProvider.getContext(), app, authStore, viewManager, objectModelViews, uiThread, printManager, false, includeWebConsoleLogs, forceSoftwareRendering, allowInsecureHttpAuth, mediaPermissionPolicy, false);
	}
}
