/*
 * Hosts the kiosk browser screen. It inflates one layout holding the browser, skin layers,
 * screensaver, launcher and suggestion views, wires their listeners, and switches between browser
 * and home views. Lifecycle callbacks drive a ScreensaverController, and each dispatched input
 * reports user activity to it, so kioskController, created in onCreate, must exist before input
 * arrives. Most event-bus handlers pass their view work to the UI thread through runnables. The
 * running flag pairs connectAndStart with closeSession, so a session opens and closes at most once
 * per period. Teardown runs in onShutdown, which onDestroy calls after the superclass.
 */
package com.lanraria.android.browser;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.gesture.GestureOverlayView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lanraria.android.IdRes;
import com.lanraria.android.LauncherView;
import com.lanraria.android.LayoutRes;
import com.lanraria.android.ResourceIds;
import com.lanraria.android.ScreenState;
import com.lanraria.android.SearchProvider;
import com.lanraria.android.SearchProviders;
import com.lanraria.android.BrowserSuggestProvider;
import com.lanraria.android.LanraRiaApplication;
import com.lanraria.android.LanraRiaPowerManager$ScreenConfigurationChangedEvent;
import com.lanraria.android.events.AppEvent;
import com.lanraria.android.events.AppEventType;
import com.lanraria.android.events.ClearSuggestionsEvent;
import com.lanraria.android.events.EventBus;
import com.lanraria.android.events.LogoutEvent;
import com.lanraria.android.events.QuitEvent;
import com.lanraria.android.events.RestartEvent;
import com.lanraria.android.events.ShowSuggestionsEvent;
import com.lanraria.android.events.LanraRiaCommand;
import com.lanraria.android.events.LanraRiaCommandEvent;
import com.lanraria.android.events.LanraRiaCommandExecutedEvent;
import com.lanraria.android.events.Subscribe;
import com.lanraria.android.events.UntouchableEvent;
import com.lanraria.android.preferences.LanraRiaPreferences;
import com.lanraria.android.siteremote.AppTrackerEvent;
import com.lanraria.android.siteremote.AppTrackerEvent$AppActivityEvent;
import com.lanraria.android.siteremote.SiteRemoteService;
import com.lanraria.android.ui.ExtendedTranslateAnimation;
import com.lanraria.android.ui.SplashScreen;
import com.lanraria.android.ui.SuggestView;
import com.lanraria.android.util.Log;
import com.lanraria.android.util.LogTags;
import com.lanraria.android.util.ScreenshotManager;
import com.lanraria.android.watchdog.WatchDogService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.Future;

public class BrowserActivity extends ProtectionModeHelper {

	/**
	 * Recursively deletes the regular files below a directory and returns how many were removed;
	 * directories are only emptied, never deleted. A null or non-directory argument returns 0. Any
	 * exception is logged and ends the walk, so the count covers only files removed before it.
	 * Example: two files at the top and three in a subfolder return 5 if every delete succeeds.
	 */
	static int deleteFileTree(final File directory) {
		int deletedCount = 0;

		if (directory != null && directory.isDirectory()) {
			try {
				// listFiles can return null on an I/O error; the loop then throws, the catch below
				// logs it, and the count stays at what was reached.
				final File[] items = directory.listFiles();

				// Note that for-loops do not recreate the array on every
				// invocation.
				for (final File item : items) {
					if (item.isDirectory()) {
						deletedCount += deleteFileTree(item);
					} else if (item.isFile()) {
						// A failed delete is neither counted nor retried, and the walk continues
						// with the next item.
						final boolean delete = item.delete();
						if (delete) {
							deletedCount++;
						}
					}
				}
			} catch (final Exception e) {
				final String errorMessage = String.format("An error occured while deleting temporary internet files: %s",
						e.getMessage());
				Log.e(LogTags.TAG, 0, errorMessage);
			}
		}
		return deletedCount;
	}

	/**
	 * Non-null only while a SiteRemoteService bind is in place; closeSession unbinds it and sets
	 * it back to null.
	 */
	ServiceConnection serviceConnection;

	/**
	 * The last intent without data that reached onNewIntent; getLaunchIntent prefers it over the
	 * intent that created the activity.
	 */
	Intent currentIntent;

	KioskSkin skin;

	Dialog dialog;
	FrameLayout customViewContainer, skinRoot, skinSecondaryRoot, browserRoot;
	FrameLayout customViewRoot, untouchableLayer;
	RelativeLayout layoutRoot;
	GestureOverlayView gestureOverlay;
	ScreensaverBrowser screensaver;
	LanraRiaPreferences preferences;
	SuggestView suggestView;
	ImageButton cancelButton;
	KioskBrowser browser;
	SplashScreen splashScreen;
	LauncherView launcherView;
	protected boolean resumed = false;
	/**
	 * Tracks whether the primary skin is shown. The fade handlers flip it only on a real change,
	 * so the show and hide runnables are not queued twice in a row.
	 */
	boolean skinVisible = true;
	SkinManager skinManager;
	/**
	 * Replaced only by startLoadTask, and only once the previous task has finished.
	 */
	LoadTask loadTask = null;
	ScreensaverController kioskController;
	boolean useBackButton = false;
	ProgressDialog progressDialog;
	/**
	 * Filled by registerActionReceiver and emptied by unregisterReceivers during shutdown.
	 */
	List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	/**
	 * Set from an incoming intent's data string and cleared by clearUrlState.
	 */
	String pendingUrl = null;
	ScreenshotManager screenshotManager;
	/**
	 * Guards the session: connectAndStart acts only when it is false, and closeSession only when
	 * it is true.
	 */
	boolean running = false;
	/**
	 * This exact instance is given to browserRoot in findViews, so setBrowserMargins can change
	 * its margins in place and then request a relayout.
	 */
	RelativeLayout.LayoutParams browserLayoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	Future pendingTask;
	RelativeLayout.LayoutParams skinLayoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	View blockedView;
	NavigationController navigationController;
	LanraRiaApplication application;

	/**
	 * Ends the session opened by connectAndStart. It unbinds the remote service if it is bound,
	 * then posts the closed and stopped events. A second call does nothing until a new session
	 * starts.
	 */
	private void closeSession() {
		if (running) {
			if (serviceConnection != null) {
				unbindService(serviceConnection);
				serviceConnection = null;
			}

			EventBus.post(new AppEvent(AppEventType.AppClosed, "LanraRia Android"));
			EventBus.post(new AppTrackerEvent("LanraRia Android", AppTrackerEvent$AppActivityEvent.Stopped));
			Log.i(LogTags.TAG, 1002, "Closed");

			running = false;
		}
	}

	/**
	 * Opens a session once per running period. startSession runs here only when no remote guid is
	 * stored, when a connection already exists, or when bindService returns false. After a
	 * successful bind, this method does not call it.
	 */
	private void connectAndStart() {
		if (!running) {
			running = true;

			// The presence of a "guid" key, whatever its value, turns on remote binding.
			final boolean remoteEnabled = getSharedPreferences("SiteRemote", MODE_PRIVATE).contains("guid");

			if (remoteEnabled && serviceConnection == null) {
				serviceConnection = new SiteRemoteConnection(this);
				// Flags 0 omit BIND_AUTO_CREATE, so this bind does not create the service by
				// itself.
				if (!bindService(new Intent(BrowserActivity.this, SiteRemoteService.class), serviceConnection, 0)) {
					serviceConnection = null;
					startSession();
				}
			} else {
				startSession();
			}
		}
	}

	/**
	 * Releases the UI parts created in onCreate. The skin's views are removed from both roots
	 * before the skin is disposed.
	 */
	private void releaseViews() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (skin != null) {
			skinRoot.removeAllViews();
			skinSecondaryRoot.removeAllViews();
			skin.dispose();
		}

		if (browser != null) {
			browser.dispose();
		}

		if (kioskController != null) {
			kioskController.release();
		}

		if (screensaver != null) {
			screensaver.destroy();
		}
	}

	/**
	 * Empties the app cache directory. The deleted count is discarded, and the final message is
	 * logged even if some files remained.
	 */
	public void clearTemporaryFiles() {
		Log.i(LogTags.TAG, 0, "Beginning deletion of temporary internet files.");
		deleteFileTree(getCacheDir());
		Log.i(LogTags.TAG, 0, "Temporary internet files successfully deleted. Done.");
	}

	/**
	 * Inflates the browser layout without a parent; showLayout later makes it the content view.
	 * This must run before setupListeners, the controllers and any handler that touches these
	 * fields.
	 */
	private void findViews() {
		this.gestureOverlay = (GestureOverlayView) getLayoutInflater().inflate(LayoutRes.browser, null);
		this.layoutRoot = (RelativeLayout) gestureOverlay.findViewById(IdRes.layout_root);
		this.browser = (KioskBrowser) layoutRoot.findViewById(IdRes.browser);
		this.browserRoot = (FrameLayout) layoutRoot.findViewById(IdRes.browser_root);
		this.untouchableLayer = (FrameLayout) layoutRoot.findViewById(IdRes.untouchable_layer);
		this.customViewRoot = (FrameLayout) layoutRoot.findViewById(IdRes.custom_view_root);
		this.customViewContainer = (FrameLayout) customViewRoot.findViewById(IdRes.custom_view_container);
		this.skinRoot = (FrameLayout) layoutRoot.findViewById(IdRes.skin_root);
		this.skinSecondaryRoot = (FrameLayout) layoutRoot.findViewById(IdRes.skin_secondary_root);
		this.screensaver = (ScreensaverBrowser) layoutRoot.findViewById(IdRes.screensaver_root);
		this.launcherView = (LauncherView) layoutRoot.findViewById(IdRes.launcher_root);
		this.splashScreen = (SplashScreen) layoutRoot.findViewById(IdRes.splash_screen);
		this.cancelButton = (ImageButton) customViewRoot.findViewById(IdRes.cancel);
		this.suggestView = (SuggestView) gestureOverlay.findViewById(IdRes.suggest);
		this.blockedView = gestureOverlay.findViewById(IdRes.blocked);
		browserRoot.setLayoutParams(browserLayoutParams);
	}

	/**
	 * Sets up the touch, click and gesture listeners. The browser's own suggestion provider goes
	 * first, followed by each enabled search provider in the order SearchProviders returns them.
	 */
	private void setupListeners() {
		untouchableLayer.setOnTouchListener(new UntouchableTouchListener(this));

		browser.setCustomViewContainers(customViewRoot, customViewContainer);
		cancelButton.setOnClickListener(new CancelClickListener(this));

		customViewRoot.setOnTouchListener(new CustomViewTouchListener(this));
		gestureOverlay.setGestureVisible(false);
		gestureOverlay.addOnGestureListener(new GestureListener());

		suggestView.addProvider(new BrowserSuggestProvider(browser));

		for (SearchProvider searchProvider : SearchProviders.getInstance().getProviders()) {
			if (searchProvider.isEnabled()) {
				suggestView.addProvider(searchProvider.getSuggestProvider());
			}
		}

		suggestView.setOnItemClickListener(new SuggestItemClickListener(this));
	}

	/**
	 * Each input path below (keys, shortcuts, touch, trackball, generic motion, accessibility)
	 * reports activity to the screensaver controller before normal dispatch, so idle timing
	 * restarts on any user input.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		kioskController.notifyUserActivity();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		kioskController.notifyUserActivity();
		return super.dispatchKeyShortcutEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		kioskController.notifyUserActivity();
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		kioskController.notifyUserActivity();
		return super.dispatchTrackballEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		kioskController.notifyUserActivity();
		return super.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		kioskController.notifyUserActivity();
		return super.dispatchPopulateAccessibilityEvent(event);
	}

	/**
	 * Calls the superclass first, then stops screenshots and navigation, drops receivers and the
	 * bus subscription, and only then closes the session and releases views. As a result, the
	 * closed events from closeSession are posted after this activity has left the bus.
	 */
	@Override
	public void onShutdown() {
		super.onShutdown();

		if (screenshotManager != null) {
			screenshotManager.unregisterWindow(BrowserActivity.this.getWindow());
		}

		if (navigationController != null) {
			navigationController.release();
		}

		unregisterReceivers();
		EventBus.unregister(this);
		closeSession();
		releaseViews();
	}

	@Subscribe
	public void handleClearSuggestionsEvent(ClearSuggestionsEvent ev) {
		runOnUiThread(new ClearSuggestionsRunnable(this));
	}

	@Subscribe
	public void handleLogoutEvent(LogoutEvent ev) {
		runOnUiThread(new LogoutRunnable(this));
	}

	/**
	 * A forced quit shows the exit dialog; a non-forced one hides it.
	 */
	@Subscribe
	public void handleQuitEvent(QuitEvent ev) {
		requestExit(ev.getForced());
	}

	@Subscribe
	public void handleRestartEvent(RestartEvent ev) {
		// Passes false to restartSession on every restart event.
		restartSession(false);
	}

	@Subscribe
	public void handleScreenConfigurationChangedEvent(LanraRiaPowerManager$ScreenConfigurationChangedEvent ev) {
		ScreenState screenState = ev.getScreenState();
		runOnUiThread(new ScreenStateRunnable(this, screenState));
	}

	@Subscribe
	public void handleShowSuggestionsEvent(ShowSuggestionsEvent ev) {
		runOnUiThread(new ShowSuggestionsRunnable(this, ev));
	}

	/**
	 * Maps the command to a bus event. For a mapped command it first announces the execution, then
	 * posts the event itself, which this activity's logout, quit and restart handlers receive. An
	 * unmapped command posts nothing.
	 */
	@Subscribe
	public void handleLanraRiaCommandEvent(LanraRiaCommandEvent ev) {
		EventObject commandEvent = this.createCommandEvent(ev.getCommand());
		if (commandEvent != null) {
			EventBus.post(new LanraRiaCommandExecutedEvent(this, ev.getCommand()));
			EventBus.post(commandEvent);
		}
	}

	@Subscribe
	public void handleSkinFadeInEvent(KioskSkin$SkinFadeInEvent ev) {
		if (!skinVisible) {
			skinVisible = true;
			runOnUiThread(new ShowSkinRunnable(this));
		}
	}

	@Subscribe
	public void handleSkinFadeOutEvent(KioskSkin$SkinFadeOutEvent ev) {
		if (skinVisible) {
			skinVisible = false;
			runOnUiThread(new HideSkinRunnable(this));
		}
	}

	/**
	 * The layer becomes VISIBLE when getTouchable() is true and GONE otherwise. Unlike most
	 * handlers here, this one sets visibility on the posting thread.
	 */
	@Subscribe
	public void handleUntouchableEvent(UntouchableEvent ev) {
		untouchableLayer.setVisibility(ev.getTouchable() ? View.VISIBLE : View.GONE);
	}

	@Subscribe
	public void handleScreensaverDeactivatedEvent(ScreensaverBrowser$ScreensaverDeactivatedEvent ev) {
		untouchableLayer.setVisibility(View.GONE);
	}

	@Subscribe
	public void handleUrlBlockedEvent(KioskBrowser$UrlBlockedEvent ev) {
		runOnUiThread(new UrlBlockedRunnable(this));
	}

	@Subscribe
	public void handleUrlChangedEvent(KioskBrowser$UrlChangedEvent ev) {
		// Reloads the skin that the skin manager resolves for the new URL and removes any blocking
		// layer.
		skin.loadSkin(skinManager.resolveSkinUrl(ev.url));
		untouchableLayer.setVisibility(View.GONE);
	}

	/**
	 * Reads the back-button and skin preferences, builds the SkinManager, attaches the screensaver
	 * to the browser, wires listeners, and then queues the layout display on the UI thread.
	 */
	final void initialize() {
		useBackButton = preferences.getBoolean(ResourceIds.setting_use_back_button);
		skinManager = new SkinManager(this, preferences.getString(ResourceIds.setting_skin_filter_rules),
				preferences.getString(ResourceIds.setting_skin));

		browser.loadPreferences();
		screensaver.attach(browser);

		setupListeners();
		runOnUiThread(new ShowLayoutRunnable(this));
	}

	/**
	 * Starts a new LoadTask only when none exists or the last one has finished; a call made while
	 * one is pending or running is ignored, including its cache flags. Because the method is
	 * synchronized, two threads cannot both see a finished task and start two.
	 */
	synchronized void startLoadTask(boolean clearSpecificCache, boolean clearAllCache) {
		if (loadTask == null || loadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			loadTask = new LoadTask(this, clearSpecificCache, clearAllCache);
			loadTask.execute();
		}
	}

	/**
	 * Builds one info line from the app version, OS release and process id. If the package lookup
	 * fails, the version part is left out and the line is still logged.
	 */
	private void logSystemInfo() {

		final StringBuilder infoBuilder = new StringBuilder("SYSTEM INFORMATION - ");

		try {
			final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			final String logMessage = String.format("LanraRia Android %s", packageInfo.versionName);

			infoBuilder.append(logMessage);
		} catch (final PackageManager.NameNotFoundException exception) {
		}

		infoBuilder.append(", OS - Android ").append(Build.VERSION.RELEASE);
		infoBuilder.append(", Process ").append(android.os.Process.myPid());

		final String systemInfoText = infoBuilder.toString();
		Log.i(LogTags.TAG, 0, systemInfoText);
	}

	Intent getLaunchIntent() {
		return currentIntent != null ? currentIntent : getIntent();
	}

	/**
	 * Logout and Reset both map to LogoutEvent, and Quit maps to a non-forced QuitEvent, which
	 * handleQuitEvent turns into hideEscDialog. Any other command yields null.
	 */
	private EventObject createCommandEvent(LanraRiaCommand comand) {
		EventObject event = null;
		switch (comand) {
		case Logout:
			event = new LogoutEvent(this);
			break;
		case Quit:
			event = new QuitEvent(this, false);
			break;
		case Reset:
			event = new LogoutEvent(this);
			break;
		case Restart:
			event = new RestartEvent(this);
			break;
		default:
			break;
		}
		return event;
	}

	/**
	 * A shown custom view is closed first. Otherwise, and only while the browser is visible, back
	 * goes through history when enabled, or goes home for multi-app or hidden-grid launchers.
	 * super is never called, so back never finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (browser.isCustomViewShown()) {
			browser.hideCustomView();
		} else if (browser.getVisibility() == View.VISIBLE) {
			if (useBackButton && browser.canGoBack()) {
				browser.goBack();
			} else if (launcherView.isMultipleApps() || launcherView.isGridHidden()) {
				showHome();
			}
		}
	}

	/**
	 * Only landscape and portrait post an event; any other orientation value posts nothing before
	 * the superclass handles the change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			EventBus.post(new BrowserActivity$OrientationChangedEvent(this, "landscape"));
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			EventBus.post(new BrowserActivity$OrientationChangedEvent(this, "portrait"));
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Registers on the bus before posting the activation event. findViews must come before the
	 * controllers, because NavigationController receives gestureOverlay. The layout is shown here
	 * and again by initialize.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EventBus.register(this);
		EventBus.post(new BrowserActivatedEvent(this));

		CookieSyncManager.createInstance(this);
		this.screenshotManager = new ScreenshotManager(this);

		this.preferences = LanraRiaPreferences.getInstance(this);
		this.application = (LanraRiaApplication) getApplicationContext();
		this.running = false;
		screenshotManager.registerWindow(getWindow());

		findViews();

		// A true restart flag is consumed by writing false back, so only the first launch after it
		// was set skips the splash screen.
		final boolean wasKilled = preferences.getBoolean(ResourceIds.setting_restart);
		this.kioskController = new ScreensaverController(this, wasKilled);
		this.navigationController = new NavigationController(this, gestureOverlay);

		if (wasKilled) {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(getString(ResourceIds.setting_restart), false);
			editor.apply();
		} else if (preferences.getBoolean(ResourceIds.setting_splash_screen)) {
			splashScreen.show();
		}

		showLayout();
		application.getDispatcher().add(new ApplicationListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		onShutdown();
	}

	/**
	 * An intent carrying a URL shows the browser, deactivates the screensaver and loads the URL;
	 * in that path currentIntent is left unchanged and super is not called. Any other intent may
	 * request the exit dialog, go home or show the browser, and is then remembered as the launch
	 * intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		pendingUrl = intent.getDataString();
		if (pendingUrl != null) {
			showBrowser();
			kioskController.deactivate();
			browser.load(pendingUrl, true);
		} else {
			if (intent.getBooleanExtra("showEscDialog", false)) {
				requestExit(true);
			}

			if (intent.hasCategory(Intent.CATEGORY_HOME)) {
				showHome();
			} else if (intent.getBooleanExtra("showBrowser", false)) {
				showBrowser();
			}

			currentIntent = intent;
			super.onNewIntent(intent);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * When the launch intent has no extras, the single app is started without bring-to-front,
	 * before the controller resumes. launchSingleApplication acts only when the launcher grid is
	 * hidden.
	 */
	@Override
	protected void onResume() {
		if (this.getLaunchIntent().getExtras() == null) {
			this.launchSingleApplication(false);
		}
		kioskController.resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		kioskController.pause();
		super.onPause();
	}

	@Override
	protected void onStart() {
		// The controller starts before the session connects, so a session started synchronously by
		// connectAndStart finds it already started.
		super.onStart();
		kioskController.start();
		connectAndStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Any open dialog is dismissed and dropped when the activity stops, so none survives into
		// the next start.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		kioskController.stop();
	}

	// Once focus is lost, adds FLAG_SHOW_WHEN_LOCKED to the windows behind the window manager's root views.
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Every failure, both in the overall lookup and for a single view, is swallowed, so losing
		// focus never throws from here. A view whose window cannot be read is skipped, and the
		// rest still get the flag.
		if (!hasFocus) {
			try {
				for (final View view : getWindowViews()) {

					try {
						getViewWindow(view).addFlags(0x80000);
					} catch (final SecurityException e) {
					} catch (final IllegalArgumentException e) {
					} catch (final NoSuchFieldException e) {
					} catch (final IllegalAccessException e) {
					} catch (final ClassCastException e) {
					}

				}

			} catch (final NoSuchFieldException e) {
			} catch (final IllegalAccessException e) {
			}
		}
	}

	/**
	 * The dialog is shown through the UI thread, while hideEscDialog runs directly on the calling
	 * thread.
	 */
	private void requestExit(boolean showEscDialog) {

		if (showEscDialog) {
			runOnUiThread(new EscDialogRunnable(this));
		} else {
			hideEscDialog();
		}
	}

	/**
	 * Each call registers a new receiver and keeps it until shutdown, so registering the same
	 * action twice yields two receivers that both run their runnable.
	 */
	public void registerActionReceiver(String action, Runnable runnable) {
		ActionReceiver receiver = new ActionReceiver(this, runnable);
		receivers.add(receiver);
		registerReceiver(receiver, new IntentFilter(action));
	}

	/**
	 * Logs system info, resets browser idle state and posts the started events. The screensaver
	 * controller is reset only when it is not already active.
	 */
	final void startSession() {

		logSystemInfo();
		KioskBrowser.resetIdle();

		EventBus.post(new AppTrackerEvent("LanraRia Android", AppTrackerEvent$AppActivityEvent.Started));
		EventBus.post(new AppEvent(AppEventType.AppStarted, "LanraRia Android"));
		EventBus.post(new AppEvent(AppEventType.UserIdleResumed, "Android"));
		Log.i(LogTags.TAG, 1001, "Started");

		if (!kioskController.isActive()) {
			kioskController.reset();
		}
	}

	public void onDeviceChanged(int deviceType) {

	}

	/**
	 * Converts the dp arguments to pixels with the display density before applying them; for
	 * example, a width of 320 at density 1.5 becomes 480 px. The anchor is added as a
	 * RelativeLayout rule verb with no subject.
	 */
	public void setSkinLayout(int width, int height, int anchor, int marginLeft, int marginTop, int marginRight,
			int marginBottom) {

		float density = getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Math.round(width * density),
				Math.round(height * density));

		layoutParams.setMargins(Math.round(marginLeft * density), Math.round(marginTop * density),
				Math.round(marginRight * density), Math.round(marginBottom * density));

		layoutParams.addRule(anchor);

		skinSecondaryRoot.setLayoutParams(layoutParams);
	}

	/**
	 * Converts the top margin from dp and zeroes the other three sides; for example, 48 at density
	 * 2.0 gives a 96 px top margin.
	 */
	public void setBrowserTopMargin(int value) {
		Resources resources = getResources();
		setBrowserMargins(0, Math.round(value * resources.getDisplayMetrics().density), 0, 0);
	}

	public void setBrowserMargins(int left, int top, int right, int bottom) {
		// Changes the shared params that browserRoot already holds; requestLayout is what makes
		// the new margins take effect.
		this.browserLayoutParams.setMargins(left, top, right, bottom);
		this.browserRoot.requestLayout();
	}

	public void clearUrlState() {
		UrlState.setCleared(true);
		pendingUrl = null;
	}

	/**
	 * Sets the inflated overlay as the content view and slides the secondary skin root up by its
	 * current height.
	 */
	private void showLayout() {
		setContentView(gestureOverlay);
		Animation animation = new ExtendedTranslateAnimation(0, 0, 0, -skinSecondaryRoot.getHeight(), 0,
				skinSecondaryRoot, true);
		animation.setInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);
		skinSecondaryRoot.startAnimation(animation);
		skinVisible = true;
	}

	private void showBrowser() {
		browser.setVisibility(View.VISIBLE);
		// Only one skin root is made visible, chosen by skinVisible.
		if (skinVisible) {
			skinRoot.setVisibility(View.VISIBLE);
		} else {
			skinSecondaryRoot.setVisibility(View.VISIBLE);
		}

		// The navigation mode depends on whether multiple apps or the back button are in use.
		if (launcherView.isMultipleApps() || useBackButton) {
			navigationController.setMode(0);
		} else {
			navigationController.setMode(1);
		}
	}

	/**
	 * A multi-app launcher hides the browser to reveal the grid. A hidden grid hides the browser
	 * and starts the single app in a new task. Otherwise the browser is shown.
	 */
	final void showHome() {
		if (launcherView.isMultipleApps()) {
			hideBrowser();
		} else if (launcherView.isGridHidden()) {
			hideBrowser();

			Intent appIntent = new Intent(launcherView.getSingleApplication());
			appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(appIntent);
		} else {
			showBrowser();
		}
	}

	private void hideBrowser() {
		browser.setVisibility(View.GONE);
		skinRoot.setVisibility(View.GONE);
		skinSecondaryRoot.setVisibility(View.GONE);
		navigationController.setMode(1);
	}

	/**
	 * Only acts when the grid is hidden. With bringToFront set and a package known,
	 * WatchDogService is asked first. A fresh start happens when bringing to front is not
	 * requested, no package is set, or bringing it to front fails.
	 */
	final void launchSingleApplication(boolean bringToFront) {
		if (launcherView.isGridHidden()) {
			final Intent appIntent = new Intent(launcherView.getSingleApplication());
			if (!bringToFront || appIntent.getPackage() == null
					|| !WatchDogService.bringAppToFront(appIntent.getPackage(), this)) {
				startActivity(appIntent);
			}
		}
	}

	/**
	 * Unregisters every kept receiver, then clears the list so a second call has nothing left to
	 * unregister.
	 */
	private void unregisterReceivers() {
		for (BroadcastReceiver receiver : receivers) {
			unregisterReceiver(receiver);
		}
		receivers.clear();
	}

	/**
	 * Only the two bright screen states keep the screen on; every other state clears the flag.
	 */
	private void applyScreenPowerState(ScreenState screenState) {
		switch (screenState) {
		case SCREEN_AND_KEYBOARD_BRIGHT:
		case SCREEN_BRIGHT_KEYBOARD_OFF:
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		default:
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		}
	}

	// Reads the root views held by the system window manager through reflection.
	private View[] getWindowViews() throws IllegalAccessException, NoSuchFieldException {
		WindowManager wm = getWindowManager();
		// Both fields are read by name. If either is absent, NoSuchFieldException reaches the
		// focus handler, which ignores it.
		Field wmViewField = wm.getClass().getDeclaredField("mWindowManager");
		wmViewField.setAccessible(true);
		Object wmVal = wmViewField.get(wm);

		Field viewsField = wmVal.getClass().getDeclaredField("mViews");
		viewsField.setAccessible(true);

		return (View[]) viewsField.get(wmVal);
	}

	// Reads the window that owns the given root view through its enclosing-instance field.
	private Window getViewWindow(View view) throws IllegalAccessException, NoSuchFieldException {
		Field actField = view.getClass().getDeclaredField("this$0");
		actField.setAccessible(true);
		return (Window) actField.get(view);
	}

}
