/*
 * Starts, binds and stops WatchDogService for a given context, and at construction builds an
 * off-screen WebView on about:blank with a JavaScript bridge named coreThreadCall. start() marks
 * the binding running, starts the service through the application context with an intent carrying
 * the app list and orientation settings, binds to it, then creates the ServiceHelper once.
 * start(), stop(), bind() and unbind() change the shared state under lock, so they can be called
 * from different threads.
 */
package com.lanraria.android.browser;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.webkit.WebView;

import com.lanraria.android.ResourceIds;
import com.lanraria.android.preferences.LanraRiaPreferences;
import com.lanraria.android.watchdog.WatchDogService;

import java.util.Set;

public class WatchDogBinding {

	static int defaultBindFlags = 8;

	static int timeoutMillis = 3000;
	Context context;
	BindCallback connection = null;
	boolean bound = false;
	boolean running = false;
	WebView webView;

	Handler handler;
	Object lock = new Object();
	/**
	 * Static, so a change here applies to the next bindService call of every instance.
	 */
	static int bindFlags = defaultBindFlags;
	
	ServiceHelper serviceHelper;

	public WatchDogBinding(Context context) {
		this.context = context;
		initWebView();
	}

	public void setHandler(Handler handler) {
		// Only the first handler is kept; later calls are ignored.
		if (this.handler==null)
			this.handler = handler;
	}

	private void initWebView() {
		this.webView = new WebView(this.context);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.addJavascriptInterface(new CoreThreadCall(this), "coreThreadCall");

		this.webView.setWebViewClient(new BlankPageClient(this));
		this.webView.loadUrl("about:blank");
	}

	public void start() {
		synchronized (lock) {
			running = true;
		
			Intent intent = buildServiceIntent();
			context.getApplicationContext().startService(intent);

			bind(intent, null);
		
			if (serviceHelper==null)
				serviceHelper = new ServiceHelper(context, new ConnectionListener(this));
		}
	}

	final Intent buildServiceIntent() {
		Intent serviceIntent = new Intent(context, WatchDogService.class);

		LanraRiaPreferences prefs = LanraRiaPreferences.getInstance(context);
		Resources res = context.getResources();
		
		Set<String> apps = prefs.getStringSet(ResourceIds.setting_apps);
		// Each extra key is the package prefix plus the setting's resource string, and the apps
		// set is sent as a String array rather than a Set.
		serviceIntent.putExtra(
			String.format("com.lanraria.android.%s",  res.getString(ResourceIds.setting_apps)), 
			apps.toArray(new String[apps.size()]));			

		serviceIntent.putExtra(
			String.format("com.lanraria.android.%s",  res.getString(ResourceIds.setting_orientation)), 
			prefs.getInt(ResourceIds.setting_orientation));						
		return serviceIntent;
	}

	public void stop(boolean stopService) {
		synchronized (lock) {
			running = false;
			Intent serviceIntent = new Intent(context, WatchDogService.class);
			// Clears running but leaves any binding in place; the service is stopped only when
			// stopService is true.
			if (stopService)
				context.stopService(serviceIntent);
		}
	}

	public void bind(Intent intent, Runnable done) {
		synchronized (lock) {
			// Dropping any earlier connection first keeps at most one live binding; if bindService
			// fails, done runs at once here instead.
			unbind();
			connection = new BindCallback(this, done);
			bound = context.bindService(intent, connection, bindFlags);
			if (done!=null && !bound)
				done.run();
		}
	}

	public void unbind() {
		synchronized (lock) {
			// Does nothing unless the last bindService succeeded, so repeated calls have no
			// effect.
			if (bound) {
				context.unbindService(connection);
				bound = false;
				connection = null;
			}
		}
	}

}
