/*
 * Exposes the native side of the app to pages in attached WebViews as a JavaScript bridge and
 * routes their calls to RPC components, process runners, preferences and the event bus. The
 * constructor builds the shared task handler, RPC registry and components, then subscribes to the
 * EventBus; most bus events are turned back into callback URLs loaded into every attached view by
 * fireJavaScriptEvent. Host RPCs from scripts are run on the UI thread while the calling thread
 * waits. dispose tears the shared state down once, after which guarded methods return neutral
 * values and events are no longer delivered.
 */
package com.lanraria.android.objectmodel.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.lanraria.android.ComponentHost;
import com.lanraria.android.Component;
import com.lanraria.android.DeviceAdmin;
import com.lanraria.android.SearchProviders;
import com.lanraria.android.LanraRiaApplication;
import com.lanraria.android.application.AppStatus;
import com.lanraria.android.audio.Audio;
import com.lanraria.android.browser.Bootstrapper;
import com.lanraria.android.browser.BrowserActivity;
import com.lanraria.android.browser.BrowserLogfile;
import com.lanraria.android.browser.KioskBrowser;
import com.lanraria.android.browser.KioskSkin;
import com.lanraria.android.browser.KioskWebViewClientUi;
import com.lanraria.android.events.CallbackDispatcher;
import com.lanraria.android.events.ClearSuggestionsEvent;
import com.lanraria.android.events.EventBus;
import com.lanraria.android.events.JavaScriptEventObject;
import com.lanraria.android.events.LogoutEvent;
import com.lanraria.android.events.ProcessCompletedEvent;
import com.lanraria.android.events.QuitEvent;
import com.lanraria.android.events.ShowSuggestionsEvent;
import com.lanraria.android.events.Subscribe;
import com.lanraria.android.invoke.CallbackInvoker;
import com.lanraria.android.io.FileSystem;
import com.lanraria.android.json.rpc.GlobalRPCHandler;
import com.lanraria.android.json.rpc.GlobalRPCResponseEvent;
import com.lanraria.android.json.rpc.RPC;
import com.lanraria.android.network.ajax.AjaxRequestProvider;
import com.lanraria.android.objectmodel.ConfigurationInterface;
import com.lanraria.android.objectmodel.ILogfile;
import com.lanraria.android.objectmodel.JavaScriptInterface;
import com.lanraria.android.preferences.LanraRiaPreferenceActivity;
import com.lanraria.android.siteremote.EnvironmentDescription;
import com.lanraria.android.siteremote.filesync.SyncTaskCompletedEvent;
import com.lanraria.android.tasks.TaskHandler;
import com.lanraria.android.ui.HtmlDialog;
import com.lanraria.android.ui.HtmlPopup;
import com.lanraria.android.ui.view.ViewManager;
import com.lanraria.android.ui.view.views.Video;
import com.lanraria.android.ui.view.views.Web;
import com.lanraria.android.util.Log;
import com.lanraria.android.util.LogTags;
import com.lanraria.android.util.ProcessRunner;
import com.lanraria.android.util.UniqueId;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;

public class ObjectModel implements JavaScriptInterface {
	
	/**
	 * Name under which the bridge is injected into each view; fireJavaScriptEvent also passes it
	 * to the event when building callback URLs.
	 */
	static final String JAVASCRIPT_INTERFACE_NAME = "LanraRia";

	ConfigurationInterface configInterface;
	KioskBrowser browser;
	ComponentHost component;
	KioskSkin skin;
	TaskHandler taskHandler;
	List<WebView> views;
	Context context;
	RPC rpc;
	GlobalRPCHandler globalRPCHandler;
	ViewManager viewManager;
	FileSystem fileSystem;
	EnvironmentDescription environmentDescription;
	AjaxRequestProvider ajaxRequestProvider;
	AppStatus appStatus;
	ObjectModelAuthorization authObjectModel;
	SharedPreferences preferences;
	ResourceManager manager;
	/**
	 * Set by dispose; once true it stops event delivery and makes the admin, password and
	 * lite-version queries return false.
	 */
	boolean disposing = false;
	
	/**
	 * Static, so shared by every ObjectModel; dispatchHostCallbackResult sends results to
	 * whichever view it holds at that moment.
	 */
	public static WebView CurrentCallingView;
	public static Object CurrentCallingViewSyncRoot = new Object();	
	
	/**
	 * The context must be an Activity, because it is cast to one for the RPC handler, popups and
	 * invokeHostRpc; a null context is rejected at once.
	 */
	public ObjectModel(Context incoming) {
		if (incoming == null) {
			throw new IllegalArgumentException("View is null");
		}

		taskHandler = new TaskHandler();
		// Started before FileSystem and AjaxRequestProvider receive it, since both queue their
		// work on this handler.
		taskHandler.start();
		views = new ArrayList<WebView>();
		context = incoming;
		rpc = new RPC();
		// A random UUID is appended to the interface name, so each ObjectModel gets a handler name
		// of its own.
		globalRPCHandler = new GlobalRPCHandler((Activity)context, JAVASCRIPT_INTERFACE_NAME+UUID.randomUUID().toString(), rpc);
		viewManager = new ViewManager(context, this);
		fileSystem = new FileSystem(incoming, taskHandler);
		environmentDescription = new EnvironmentDescription(context);
		ajaxRequestProvider = new AjaxRequestProvider(incoming, taskHandler);
		appStatus = new AppStatus();
		manager = new ResourceManager(this);
		
		Web webView = new Web(this.viewManager, context);
		Video video = new Video(this.viewManager, context);

		// Each registered instance becomes callable through rpc.invoke, which invokeHostRpc runs
		// for scripts; Bootstrapper and CallbackInvoker get the live views list, so they see views
		// attached later.
		rpc.registerCallableInstance(new BatteryMonitorComponent(context, manager));
		rpc.registerCallableInstance(new Bootstrapper(incoming, views));
		rpc.registerCallableInstance(new UniqueId());
		rpc.registerCallableInstance(new CallbackInvoker(views));
		rpc.registerCallableInstance(new Audio((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)));
		rpc.registerCallableInstance(viewManager);
		rpc.registerCallableInstance(webView);
		rpc.registerCallableInstance(video);
		rpc.registerCallableInstance(ajaxRequestProvider);
		rpc.registerCallableInstance(fileSystem);
		rpc.registerCallableInstance(environmentDescription);
		rpc.registerCallableInstance(appStatus);
		rpc.registerCallableClass(com.lanraria.android.util.Log.class);
		// Responses from the global handler go back to every attached view as a
		// GlobalRPCResponseEvent.
		globalRPCHandler.setOnResponseReceivedListener(new GlobalRPCHandler.OnResponseReceivedListener() {
				public void onReceived(int responseId, String responseString) {
					fireJavaScriptEvent(new GlobalRPCResponseEvent(ObjectModel.this, responseId, responseString));
				}
		});
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Registered last so that every field a subscriber method touches is already set before
		// the first event can arrive.
		EventBus.register(this);
	}
	
	/**
	 * A null screensaver registers nothing; otherwise its component becomes callable through the
	 * same RPC registry.
	 */
	public void setScreensaver(Screensaver screensaver) {
		if (screensaver != null) {
			rpc.registerCallableInstance(new ScreensaverComponent(context, manager, screensaver));
		}
	}

	/**
	 * With admin rights the view gets the authObjectModel that setBrowser creates, so setBrowser
	 * must come first. The bridge is added under two names, each in a wrapper bound to this view.
	 */
	public void attach(WebView view, boolean hasAdminRights) {
		if (view == null) {
			throw new IllegalArgumentException("view is null");
		}

		this.views.add(view);
		view.addJavascriptInterface(new ObjectModelWrapper(hasAdminRights ? this.authObjectModel : this, view), JAVASCRIPT_INTERFACE_NAME);
		view.addJavascriptInterface(new ObjectModelWrapper(hasAdminRights ? this.authObjectModel : this, view), "_lanraRia");
	}

	public void clearSuggestions() {
		EventBus.post(new ClearSuggestionsEvent(this));
	}

	public HtmlDialog.Builder createHtmlDialogBuilder() {
		return new HtmlDialog.Builder(context, this);
	}
	
	public HtmlPopup.Builder createHtmlPopupBuilder() {
		return new HtmlPopup.Builder(context, this, ((Activity)context).getWindow().getDecorView());
	}

	/**
	 * Removes both bridge names that attach added and the view's child views; a JSONException from
	 * the view manager is only printed, and the view is still dropped from the list.
	 */
	public void detach(WebView view) {
		view.removeJavascriptInterface(JAVASCRIPT_INTERFACE_NAME);
		view.removeJavascriptInterface("_lanraRia");
		try {
			this.viewManager.removeAllChildren(view);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		views.remove(view);
	}

	public void dispose() {		
		if (!disposing) {
			appStatus.dispose();
			appStatus = null;
			globalRPCHandler.dispose();
			manager.destroyAll();
			manager = null;
			disposing = true;
			views.clear();
			skin = null;
			context = null;
			taskHandler.shutdown();
			taskHandler = null;
			EventBus.unregister(this);
		}
	}

	/**
	 * Builds the callback URL once, then posts a load of it to each attached view's own thread.
	 * Delivery to one view failing with a NullPointerException is logged and does not stop the
	 * rest; a JSONException while building the URL skips every view.
	 */
	final void fireJavaScriptEvent(JavaScriptEventObject event) {
		try {
			if (!disposing) {
				final String callbackUrl = event.getEventUrl(JAVASCRIPT_INTERFACE_NAME);
	
				for (final WebView view : views) {
					try {
						view.post(new Runnable() {
		
							public void run() {
								try {
									view.loadUrl(callbackUrl);
								} catch (NullPointerException npe) {
									android.util.Log.e("ObjectModel", "Delivering event failed badly: " + callbackUrl);
								}
							}
						});
					} catch (NullPointerException npe) {
						android.util.Log.e("ObjectModel", "Delivering event failed badly: " + callbackUrl);
					}
				}
			}
		} catch (JSONException e) {
			android.util.Log.e("ObjectModel", String.format("Script event failed: %s", e.getMessage()), e);
		}
	}

	private LanraRiaApplication getApplicationContext() {
		return (LanraRiaApplication)context.getApplicationContext();
	}

	public KioskBrowser getBrowser() {
		return browser;
	}
	
	public ConfigurationInterface getConfiguration() {
		return configInterface;
	}

	public ComponentHost getCurrentComponent() {
		return component;
	}

	public String getCurrentLocale() {
		return getApplicationContext().getCurrentLocale().toString();
	}

	/**
	 * Rotations of 90 and 270 degrees are reported as portrait; 0, 180 and any other value give
	 * landscape.
	 */
	public String getCurrentOrientation() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		String orientation = "landscape";

		switch (display.getOrientation()) {
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			orientation = "portrait";
			break;

		case Surface.ROTATION_180:
			orientation = "landscape";
			break;
		}
		return orientation;
	}

	public String getDefaultLocale() {
		return Locale.getDefault().toString();
	}

	public String getDeviceBrand() {
		return Build.BRAND;
	}
	
	public String getSearchProviderJson() {
		return SearchProviders.getInstance().toJson().toString(); 
	}
	
	public String getSearchProviderNameByUrl(String url) {
		return SearchProviders.getInstance().getNameByUrl(url); 
	}

	public KioskSkin getSkin() {
		return skin;
	}

	/**
	 * Returns a JSON array of Locale.toString values for every locale the runtime offers, for
	 * example an entry like en_US.
	 */
	public String getSupportedLocales() {
		Locale[] locales = Locale.getAvailableLocales();
		JSONArray array = new JSONArray();
		for (int i = 0; i < locales.length; ++i) {
			array.put(locales[i].toString());
		}
		return array.toString();
	}

	public URLUtil getUrlUtil() {
		return new URLUtil();
	}

	/**
	 * Also receives the events that startProcess posts, so a finished background process reaches
	 * the scripts as a JavaScript event.
	 */
	@Subscribe
	public void handleProcessCompletedEvent(ProcessCompletedEvent event) {
		fireJavaScriptEvent(event);
	}

	@Subscribe
	public void handleHtmlDialogResultEvent(HtmlDialog.HtmlDialogResultEvent event) {
		fireJavaScriptEvent(event);
	}

	@Subscribe
	public void handleImagePickedEvent(LanraRiaPreferenceActivity.ImagePickedEvent event) {
		fireJavaScriptEvent(event);
	}

	@Subscribe
	public void handleOrientationChangedEvent(BrowserActivity.OrientationChangedEvent event) {
		fireJavaScriptEvent(event);
	}

	@Subscribe
	public void handlePageFinishedEvent(KioskWebViewClientUi.PageFinishedEvent event) {
		fireJavaScriptEvent(event);
	}
	
	@Subscribe
	public void handlePageStartedEvent(KioskWebViewClientUi.PageStartedEvent event) {
		fireJavaScriptEvent(event);
	}

	@Subscribe
	public void handleProgressChanged(KioskBrowser.ProgressChanged event) {
		fireJavaScriptEvent(event);
	}

	@Subscribe
	public void handleSuggestionAcceptedEvent(BrowserActivity.SuggestionAcceptedEvent event) {
		fireJavaScriptEvent(event);
	}
	
	@Subscribe
	public void handleUrlChangedEvent(KioskBrowser.UrlChangedEvent event) {
		fireJavaScriptEvent(event);
	}
	
	@Subscribe
	public void handleSyncTaskStateChangedEvent(SyncTaskCompletedEvent event) {
		fireJavaScriptEvent(event);
	}
	
	public boolean hasAdminRights() {
		if (disposing) {
			return false;
		}
		
		// A new DeviceAdmin is made on each call, so the answer reflects the current device admin
		// state.
		return new DeviceAdmin(context).isAdminActive();
	}

	public boolean hasPassword() {
		if (disposing) {
			return false;
		}
		
		DeviceAdmin admin = new DeviceAdmin(context);
		// True only when device admin is active and the password also counts as sufficient.
		return admin.isAdminActive() && admin.isPasswordSufficient();
	}

	public boolean hidesBottomBar() {
		// The bottom bar is hidden when the "enable_protection_mode" preference is on; a missing
		// preference counts as off.
		return preferences.getBoolean("enable_protection_mode", false);
	}

	public boolean hidesQuitButton() {
		return preferences.getBoolean("hide_quit_button", false);
	}

	public boolean isHardwareAccelerated() {
		return true;
	}

	public boolean isLiteVersion() {
		if (disposing) {
			return false;
		}
		
		return ((LanraRiaApplication)context.getApplicationContext()).isLiteVersion();
	}


	public void logout() {
		EventBus.post(new LogoutEvent(this));
	}

	@Subscribe
	public void onLanguageChangeEvent(LanraRiaApplication.LanguageChangeEvent e) {
		// The hosted component, when there is one, gets the new locale and the default locale
		// before the event is forwarded to the scripts.
		if (component != null && component.getComponent() != null) {
			component.getComponent().updateLocale(e.getLocale(), Locale.getDefault());
		}
		fireJavaScriptEvent(e);
	}

	public void quit() {
		EventBus.post(new QuitEvent(this, true));
	}

	public void sendNotification(String str) {
		Log.i(LogTags.TAG, 1013, String.format("Notification: %s", str));
	}

	public void setBrowser(KioskBrowser browser)
	{
		this.browser = browser;
		// The only place authObjectModel is created; attach relies on it for views given admin
		// rights.
		this.authObjectModel = new ObjectModelAuthorization(browser);
	}

	public void setComponent(ComponentHost component)
	{
		this.component = component;
	}

	public void setComponent(Component component)
	{
		// Wraps the bare component in a ComponentHost bound to the current context.
		this.component = new ComponentHost(context, component);
	}

	public void setConfigurationInterface(ConfigurationInterface iface)
	{
		this.configInterface = iface;
	}

	public void setCurrentLocale(String localeString)
	{
		Locale localeToSet = Component.parseLocale(localeString);
		
		getApplicationContext().setCurrentLocale(localeToSet);
	}

	public void setSkin(KioskSkin skin)
	{
		this.skin = skin;
	}

	/**
	 * Leaves offset and count at whatever defaults ShowSuggestionsEvent has; the overload below
	 * sets them too.
	 */
	public void showSuggestions(String query, String hint, int limit)
	{
		ShowSuggestionsEvent event = new ShowSuggestionsEvent(this);
		event.setLimit(limit);
		event.setQuery(query);
		event.setHint(hint);
		EventBus.post(event);
	}

	public void showSuggestions(String query,
			String hint, int limit, int offset, int count) {
		ShowSuggestionsEvent event = new ShowSuggestionsEvent(this);
		event.setLimit(limit);
		event.setQuery(query);
		event.setHint(hint);
		event.setOffset(offset);
		event.setCount(count);
		EventBus.post(event);
	}

	@Override
	public void invokeSiteRemoteRpc(String str, int callbackId) {
		
		// Runs asynchronously through the global handler; the answer comes back as a
		// GlobalRPCResponseEvent carrying the same callback id.
		this.globalRPCHandler.invoke("SiteRemote", callbackId, str);
		
	}
	
	@Override
	public String invokeServiceRpc(String str) {
		
		return null;
		
	}

	// Runs the RPC on the UI thread and blocks until it has completed.
	public String invokeHostRpc(final String message) throws InterruptedException {
		// After dispose the context is null, so the call is logged and an empty string returned
		// without touching the RPC registry.
		if (context == null) {
			android.util.Log.e(LogTags.TAG, String.format("RPC failed, context == null: %s", message));
			return "";
		}
		
		// The latch lets the calling thread wait for the UI-thread runnable. If that thread is
		// already the UI thread, runOnUiThread runs the runnable at once, so await returns without
		// blocking.
		final CountDownLatch latch = new CountDownLatch(1);
		
		final StringWrapper wrapper = new StringWrapper();
		
		((Activity)this.context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// If invoke throws, the wrapper keeps its initial empty string, so a failed
					// RPC returns "" rather than null.
					wrapper.Value = rpc.invoke(message);
				} catch (Exception e) {
					android.util.Log.e(LogTags.TAG, String.format("RPC failed: %s\n\n%s", message, e.getMessage()), e);
				}
					
				latch.countDown();					
			}
			
		});	

		try {
			// An interrupt while waiting is logged and rethrown; the runnable may still run later,
			// but its result is then discarded.
			latch.await();
		} catch (InterruptedException e) {
			android.util.Log.e(LogTags.TAG, String.format("RPC failed: %s\n\n%s", message, e.getMessage()), e);
			throw e;
		}
		
		return wrapper.Value;
	}
	
	public void dispatchHostCallbackResult(int callbackId, String callbackResult) {
		CallbackDispatcher.dispatch(CurrentCallingView, callbackId, callbackResult);
	}
	
	public String getExternalStoragePath() {
		File file = Environment.getExternalStorageDirectory();
		// Returns the storage directory as a file URI string, or null when there is no such
		// directory.
		return file == null ? null : Uri.fromFile(file).toString();
	}
	
	@Override
	public String runProcess(String filename, String arguments, String workingDirectory, String environmentVariables) {
		String output = null;
		try {
			output = new ProcessRunner().run(filename, arguments, workingDirectory, environmentVariables);
		} catch (JSONException e) {
			Log.e(LogTags.TAG, 1000, "Could not start process because arguments contained invalid/unexpected JSON, must be an array of strings: " + e.getMessage());
		} catch (IOException e) {
			Log.e(LogTags.TAG, 1000, getErrorMessageWithCause(e));
		}
		return output;
	}
	
	@Override
	public int startProcess(final String filename, final String arguments, final String workingDirectory, final String environmentVariables) {
		// The id is returned before the process starts, so a script can match it against the later
		// ProcessCompletedEvent.
		final int id = com.lanraria.android.util.UniqueId.Next();
		
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... arguments) {
				String output = null;
				try {
					output = new ProcessRunner().run(arguments[0], arguments[1], arguments[2], arguments[3]);
				} catch (JSONException e) {
					// Cancelling makes AsyncTask call onCancelled with the error text instead of
					// onPostExecute, so failures arrive in the event's error slot rather than as
					// output.
					cancel(false);
					output = "Could not start process because arguments contained invalid/unexpected JSON, must be an array of strings: " + e.getMessage();
					Log.e(LogTags.TAG, 1000, output);
				} catch (IOException e) {
					cancel(false);
					output = getErrorMessageWithCause(e);
					Log.e(LogTags.TAG, 1000, output);
				}	
				return output;
			}
			
			protected void onPostExecute(String result) {
				// The event's source is this AsyncTask, not the ObjectModel; output goes in the
				// result slot and the error slot is null.
				EventBus.post(new ProcessCompletedEvent(this, id, result, null));
			}
			
			// A cancelled task delivers its error message as the result.
			protected void onCancelled (String result) {
				EventBus.post(new ProcessCompletedEvent(this, id, null, result));
			}
		};
		
		task.execute(filename, arguments, workingDirectory, environmentVariables);

		
		return id;
	}
	
	/**
	 * Appends the cause's message when there is one: an IOException "open failed" caused by "no
	 * such file" gives "open failed Cause: no such file".
	 */
	final String getErrorMessageWithCause(Throwable t) {
		String result = t.getMessage();
		Throwable cause = t.getCause();
		if (cause != null) {
			result = String.format("%s Cause: %s", t.getMessage(), cause.getMessage());
		}
		return result;
	}
	
	public ILogfile getLogfile() {
		return new BrowserLogfile();
	}
	
	public void clearResources() {
		// Destroys all resources the ResourceManager holds but keeps the manager itself, unlike
		// dispose, which drops it.
		manager.destroyAll();
	}
	
	/**
	 * Mutable holder so the UI-thread runnable in invokeHostRpc can pass its result back, since
	 * the runnable can only capture final locals.
	 */
	public class StringWrapper {
		public StringWrapper() {
			Value = "";
		}
		
		public String Value;
	}

}
