package com.lanraria.objectmodel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.settings.ConfigManager;
import app.settings.Configuration2;

import com.google.inject.Injector;
import com.google.inject.Stage;
import com.google.inject.util.Modules;
import com.lanraria.apps.AppConfig;
import com.lanraria.apps.AppInfo;
import com.lanraria.apps.AppInjector;
import com.lanraria.apps.AppInstance;
import com.lanraria.apps.AppInstanceFactory;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.ContextHolder;
import com.lanraria.core.LanraRiaApplicationModuleBase;
import com.lanraria.core.LanraRiaApplicationModuleMain;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.EventBusImpl;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.ui.view.web.AndroidWebViewImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * Plays the page of the root app: the injector the program builds, the root app's web view, and
 * the calls that lanraRia.js makes on the bridge _lanraRia.
 */
public class Page {
	public final Injector injector;
	public final AppInstance app;
	public final AndroidWebViewImpl webView;
	private final Object bridge;
	private int handle;
	private int nextId = 1;

	public Page() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		RoboGuice.setUseAnnotationDatabases(false);
		// The page's own event bus: activities that other tests left on the static default bus
		// must not take this page's quit and restart events.
		injector = RoboGuice.getOrCreateBaseApplicationInjector(application, Stage.DEVELOPMENT,
				RoboGuice.newDefaultRoboModule(application), new LanraRiaApplicationModuleMain(),
				Modules.override(new LanraRiaApplicationModuleBase()).with(
						binder -> binder.bind(EventBusDispatcher.class).toInstance(new EventBusImpl(false))));
		injector.getInstance(ContextHolder.class).setContext(application);
		injector.getInstance(ActivityProvider.class).setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		// As LanraRiaActivity does, the root app starts once the settings have loaded.
		final CountDownLatch settingsLoaded = new CountDownLatch(1);
		injector.getInstance(ConfigManager.class).loadSettings(new ConfigManager.LoadCallback() {
			public void onLoaded(Configuration2 settings) { settingsLoaded.countDown(); }
			public void onError(Exception error) { settingsLoaded.countDown(); }
		});
		settingsLoaded.await(10, TimeUnit.SECONDS);
		app = createRootApp(injector, "default");
		idle();
		webView = webViews().get(0);  // the root app's only web view so far
		bridge = shadowOf(webView).getJavascriptInterface("_lanraRia");
	}

	/** The page of an app that the program started itself, e.g. the home screen's root app. */
	public Page(Injector injector, AppInstance app) {
		this.injector = injector;
		this.app = app;
		idle();
		webView = webViews().get(0);
		bridge = shadowOf(webView).getJavascriptInterface("_lanraRia");
	}

	/** The root app on the given web engine; its manifest as AppRepository reads it from assets/apps/root. */
	public static AppInstance createRootApp(Injector injector, String engine) {
		AppInfo info = new AppInfo() {{
			baseUri = Uri.parse("file:///android_asset/apps/root/");
			name = "root";
			guid = AppInjector.ROOT_GUID;
			startupUrl = "index.html";
			modes = new String[0];
			permissions = new String[0];
		}};
		return injector.getInstance(AppInstanceFactory.class).create(info, new AppConfig("", "", info, false, engine));
	}

	/** The app's web views, in view order. */
	public List<AndroidWebViewImpl> webViews() {
		List<AndroidWebViewImpl> found = new ArrayList<AndroidWebViewImpl>();
		collectWebViews(app.getView(), found);
		return found;
	}

	private static void collectWebViews(View view, List<AndroidWebViewImpl> found) {
		if (view instanceof AndroidWebViewImpl) found.add((AndroidWebViewImpl) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectWebViews(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls a bridge method as the page does; the bridge's own exception is thrown. */
	public Object bridge(String name, Object... args) throws Exception {
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(bridge, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Creates the object model once, then sends {method, params, id} and returns the answer. */
	public JSONObject rpc(String method, Object... params) throws Exception {
		if (handle == 0) handle = (Integer) bridge("createObjectModel");
		JSONObject request = new JSONObject().put("method", method).put("params", new JSONArray(params)).put("id", nextId++);
		return new JSONObject((String) bridge("invokeHostRpc", handle, request.toString()));
	}

	/** The result of a call that must succeed. */
	public Object result(String method, Object... params) throws Exception {
		JSONObject answer = rpc(method, params);
		if (!answer.isNull("error")) throw new AssertionError(method + ": " + answer.get("error"));
		return answer.isNull("result") ? null : answer.get("result");
	}

	public ObjectModel objectModel() throws Exception {
		return app.getObjectModel((Integer) bridge("getContextID"));
	}

	/** The javascript: URLs the host loaded since the last call, decoded as the web view does. */
	public String lastUrl() {
		idle();
		return Uri.decode(shadowOf(webView).getLastLoadedUrl());
	}

	/** Waits up to 30 seconds for the callback whose arguments start with the given JSON. */
	public String awaitCallback(String jsonArguments) throws InterruptedException {
		String url = "";
		for (int i = 0; i < 3000 && !url.contains("objectModelCallback.apply(_lanraRia, " + jsonArguments); i++) {
			Thread.sleep(10);
			url = lastUrl();
		}
		if (!url.contains(jsonArguments)) throw new AssertionError("no callback " + jsonArguments + ", last: " + url);
		return url;
	}
}
