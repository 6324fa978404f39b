/*
 * Runs the single kiosk activity that loads the configuration, starts the root app and handles
 * quit, restart, uninstall, home and command requests. onPlatformSetup loads the configuration on
 * a worker thread, and the result either starts the root app on the UI thread or shows the
 * emergency screen when loading fails or starts keep failing. Commands arrive through broadcasts,
 * new intents and bus events, and all of them meet in handleCommand. Every quit, restart or
 * uninstall request goes through restartOrExit, which shows a progress dialog and then finishes in
 * the background. Start counting, maintenance state and the static activeCount are shared with the
 * injected services and with other instances of this class.
 */
package com.lanraria.core;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import security.password.PasswordHasher;
import app.settings.ConfigManager;
import app.settings.Configuration2;

import com.google.inject.Inject;
import com.lanraria.android.full.R;
import com.lanraria.apps.AppConfig;
import com.lanraria.apps.AppInfo;
import com.lanraria.apps.AppInstance;
import com.lanraria.apps.AppManager;
import com.lanraria.apps.AppRepository;
import com.lanraria.autoconfig.AutoconfigService;
import com.lanraria.browser.ProtectedActivityBase;
import com.lanraria.browser.QuitGestureListener;
import com.lanraria.events.BackEvent;
import com.lanraria.events.DeinstallEvent;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.HomeEvent;
import com.lanraria.events.QuitEvent;
import com.lanraria.events.RestartEvent;
import com.lanraria.events.Subscribe;
import com.lanraria.events.SystemEvent;
import com.lanraria.events.LanraRiaCommandEvent;
import com.lanraria.events.LanraRiaCommandExecutedEvent;
import com.lanraria.events.UserTouchEvent;
import com.lanraria.pdf.PdfLicense;
import com.lanraria.siteremote.jobs.MaintenanceManager;
import com.lanraria.util.Log;
import com.lanraria.util.ScreenshotManager;
import com.lanraria.watchdog.ForegroundHelper;
import com.lanraria.ui.UIThread;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import roboguice.inject.InjectView;

public class LanraRiaActivity extends ProtectedActivityBase {

    /**
     * With the 3000 ms period below, these are the arguments given to homeTapCounter; when its
     * tryAcquire reports true, a home tap turns into an escape QuitEvent.
     */
    private final int maxSubsequentHomeTapCount = 5;    // Amount of subsequent taps to home button before quitting lanraRia.
    private final int maxSubsequentHomeTapPeriod = 3000; // Period of time (ms) subsequent home taps have to happen in.

    /**
     * Set only after enableForegroundDispatch succeeds in onResume, so onPause disables dispatch
     * only when it was actually enabled.
     */
    boolean nfcForegroundEnabled = false;
    NfcAdapter nfcAdapter;
    MaintenanceManager.MaintenanceModeChangedSubscription maintenanceSubscription;
    /**
     * Shared by all instances of this activity: the first onStart raises it 0→1 and notifies
     * appManager, and the last onStop lowers it back to 0 and notifies it again.
     */
    static int activeCount;
    @Inject
    EventBusDispatcher eventBus;
    @Inject
    RootAppHolder rootAppProvider;
    @Inject
    AppManager appManager;
    @Inject
    PasswordHasher passwordTool;
    @Inject
    PrivateDataCleaner lanraRiaInterface;
    @Inject
    AutoConfigLoader autoConfig;
    @Inject
    ActivityProvider activityProvider;
    @Inject
    AudioManager audioManager;
    @Inject
    MaintenanceManager maintenanceManager;
    @Inject
    StartCounter startCounter;
    @Inject
    ConfigManager configurations;
    @Inject
    ForegroundHelper foregroundHelper;
    @Inject
    ScheduledExecutorService executorService;

    BroadcastReceiver shutdownReceiver;
    BroadcastReceiver commandReceiver;
    BroadcastReceiver homeReceiver;

    ProgressDialog progressDialog;
    RateLimiter homeTapCounter = new RateLimiter(maxSubsequentHomeTapCount, maxSubsequentHomeTapPeriod);

    @InjectView(tag = "gesture_overlay")
    GestureOverlayView gestureOverlay;
    @Inject
    ScreenshotManager screenshotManager;
    @Inject
    UIThread uiThread;
    @Inject
    ExecutorService executor;
    @Inject
    AppRepository appManifests;
    @Inject
    AssetImporter nodeJs;
    @Inject
    MaintenanceUnlockView emergencyScreen;
    @Inject
    Log log;
    /**
     * Read from System/WebDebugging on each configuration load and applied on the UI thread; it
     * keeps its previous value when that setting cannot be read.
     */
    boolean webDebuggingEnabled = false;
    /**
     * Set once the emergency screen is shown; a QuitEvent that asks for the escape dialog then
     * shows the unlock panel instead.
     */
    boolean emergencyShown = false;
    /**
     * Tracks whether the activity is between onResume and onPause, because the NFC settings
     * callback may arrive after the activity has already paused.
     */
    boolean resumed = false;

    /**
     * Performs the built-in commands, then always posts the command with its positional parameters
     * on the bus, whether it was built-in or not, so apps can react to it as well.
     */
    private void handleCommand(String command, final Bundle params) {
        if (command.equals("lanraRia.quit")) {
            quit();
        } else if (command.equals("lanraRia.restart")) {
            restartApp();
        } else if (command.equals("lanraRia.log")) {
            // Missing extras fall back to priority 20, the app's own facility, type 1000 and an
            // empty message.
            this.log.logWithParams(
                    params.getInt("priority", 20),
                    params.getString("facility", Log.AppNames.lanraRiaAndroid),
                    params.getInt("type", 1000),
                    params.getString("message", ""),
                    null);
        } else if (command.equals("lanraRia.clearPrivateData")) {
            // Clearing the session runs on the scheduled executor, so the caller's thread is not
            // blocked.
            this.executorService.submit(() -> clearPrivateData());
        } else if (command.equals("lanraRia.escape")) {
            this.eventBus.post(new QuitEvent(this, true));
        } else if (command.equals("lanraRia.changePassword")) {
            // Reloads the settings, puts the hash of newPassword into the
            // Security/DefinePassword/Password node, and writes the whole XML back over the
            // settings file.
            this.configurations.loadSettings(new ConfigManager.LoadCallback() {
                @Override
                public void onLoaded(Configuration2 sender) {
                    final Configuration2 config = sender;
                    XPathFactory xpathFactory = XPathFactory.newInstance();
                    Document doc = config.getDocument();

                    String password = params.getString("newPassword");
                    final String hash = passwordTool.hashPassword(password);

                    try {
                        Node passwordNode = (Node) xpathFactory.newXPath().evaluate(
                                "/LanraRiaConfiguration/Security/DefinePassword/Password",
                                doc, XPathConstants.NODE);

                        passwordNode.setTextContent(hash);

                        FileOutputStream outputStream = null;
                        try {
                            outputStream = new FileOutputStream(configurations.getSettingsFile());
                            // getBytes() uses the platform default charset to encode the XML.
                            outputStream.write(config.getXml().getBytes());
                        } catch (IOException ex2) {
                            Log.getInstance().errorWithThrowable(Log.AppNames.lanraRiaAndroid, 0, "Could not save the new password", ex2);
                        } finally {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                }
                            }
                        }

                    } catch (XPathExpressionException e) {
                    }
                }

                @Override
                public void onError(Exception sender) {
                }
            });
        }


        // Rebuilds the positional arguments from keys p0, p1, … and tests as many indexes as the
        // bundle has entries. For example, {p0:"a", p1:"b", x:1} has size 3, so p0, p1 and p2 are
        // tested, and the list becomes ["a","b"]. Keys must run without gaps from p0, because
        // add(i, …) needs i entries already in the list.
        ArrayList<Object> commandParams = new ArrayList<>();
        for (int i = 0; i < params.size(); i++) {
            String key = String.format("p%s", i);
            if (params.containsKey(key)) {
                commandParams.add(i, params.get(key));
            }
        }

        this.eventBus.post(new LanraRiaCommand(this, command, commandParams));
    }

    /**
     * An intent with no extras is ignored. Otherwise the command runs only when the password
     * passes checkPassword against freshly loaded settings.
     */
    private void handleCommandIntent(Intent intent) {
        final Intent intentRef = intent;
        final Bundle params = intentRef.getExtras();
        if (params != null) {
            final String password = params.getString("password", "");

            this.configurations.loadSettings(new ConfigManager.LoadCallback() {
                @Override
                public void onLoaded(Configuration2 sender) {
                    final Configuration2 config = sender;

                    if (checkPassword(password, config)) {

                        String command = params.getString("command", "");

                        // A copy is edited so the intent's own extras stay unchanged, and command
                        // and password are removed so they never reach handleCommand or the posted
                        // command event.
                        Bundle modifiedParams = (Bundle) params.clone();
                        modifiedParams.remove("command");
                        modifiedParams.remove("password");

                        handleCommand(command, modifiedParams);
                    }
                }

                @Override
                public void onError(Exception sender) {
                    Log.getInstance().errorWithThrowable(
                            Log.AppNames.lanraRiaAndroid,
                            1000,
                            "Could not load configuration", sender);
                }
            });
        }
    }

    /**
     * The MaintenanceModeStarted event here covers maintenance that is already active before the
     * subscription is made, and the subscription then reports later changes through
     * onMaintenanceChanged.
     */
    private void startWithConfiguration(final Configuration2 config) {

        if (this.maintenanceManager.isMaintenanceActive()) {
            this.eventBus.post(new SystemEvent(SystemEvent.EventType.MaintenanceModeStarted));
        }
        this.maintenanceSubscription = this.maintenanceManager.subscribe(this::onMaintenanceChanged);

        runOnUiThread(
                () -> applyConfiguration(config));
    }

    /**
     * The callback is set before the view is shown. A successful unlock resets the start counter
     * and quits the app, and a failed one returns to the main content. errorMessage is not used in
     * this method.
     */
    private void showEmergencyScreen(final String errorMessage) {

        this.emergencyShown = true;

        this.emergencyScreen.setCallback(new MaintenanceUnlockView.Callback() {
            @Override
            public void onFailure() {
                emergencyScreen.showMainContent();
            }

            @Override
            public void onSuccess() {
                startCounter.resetCounter();
                eventBus.post(new SystemEvent(SystemEvent.EventType.EmergencyScreenStopped));

                /*
                 * When the emergency screen vanishes this means LanraRia exits.
                 */
                quit();
            }
        });

        this.eventBus.post(new SystemEvent(SystemEvent.EventType.EmergencyScreenStarted));
        runOnUiThread(
                () -> showEmergencyView());
    }

    /**
     * The license password is accepted first. Otherwise the password is checked against the stored
     * hash, and it is rejected if that hash cannot be read from the configuration.
     */
    private boolean checkPassword(String password, Configuration2 config) {
        boolean accept = false;
        if (passwordTool.checkLicensePassword(password)) {
            accept = true;
        } else {
            String hash;
            try {
                hash = config.getString("Security/DefinePassword/Password/text()");
            } catch (Exception e) {
                return false;
            }
            accept = passwordTool.verify(hash, password);
        }
        return accept;
    }

    private void clearPrivateData() {
        this.lanraRiaInterface.clearSession();
    }

    private void dismissEmergencyScreen() {
        this.emergencyScreen.showUnlockPanel();
    }

    private void handleScreenConfiguration(final ScreenPowerController.ScreenState state) {
        onPowerStateChanged(state);
    }

    private void onMaintenanceChanged(boolean active) {
        if (active) {
            this.eventBus.post(new SystemEvent(SystemEvent.EventType.MaintenanceModeStarted));
        } else {
            this.eventBus.post(new SystemEvent(SystemEvent.EventType.MaintenanceModeStopped));
        }
    }

    /**
     * The configuration is applied; the start counts as done only once the root app is ready
     * (onRootAppFinished).
     */
    private void onStartupFinished() {
    }

    /**
     * Runs on the UI thread, so runOnUiThread inside runRootApp calls launchRootApp right away,
     * before onStartupFinished.
     */
    private void applyConfiguration(final Configuration2 config) {
        runRootApp(config.getXml());
        onStartupFinished();
    }

    /**
     * Once the emergency view is attached, start counting is disabled, and after 1000 ms
     * VoidActivity is started on top of it.
     */
    private void showEmergencyView() {
        View emergencyView = this.emergencyScreen.getView();

        emergencyView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                startCounter.disable(false);
                v.postDelayed(() -> startVoidActivity(), 1000);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }

            private void startVoidActivity() {
                startActivity(new Intent(LanraRiaActivity.this, VoidActivity.class));
            }
        });

        setContentView(emergencyView);

        // Resize the window when the soft keyboard is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Any running root app is stopped first, so only one root app instance ever exists. The new
     * instance is stored in rootAppProvider, which onDestroy uses to stop it.
     */
    private void launchRootApp(final String configXml) {
        AppInstance currentRootApp = this.rootAppProvider.get();
        if (currentRootApp != null) {
            this.appManager.stopApp(currentRootApp);
        }

        AppInfo app = this.appManifests.getAppInfo("29140CA4-CFD5-4008-A5E2-1E161EBA152C");
        AppConfig appConfig = new AppConfig(configXml, "root", app, false, null);
        AppInstance appInstance = this.appManager.startApp(app, appConfig, null, false);
        this.rootAppProvider.setRootApp(appInstance);
        // When the root app finishes, onRootAppFinished marks the start as successful.
        appInstance.setOnFinishedListener(
                () -> onRootAppFinished());

    }

    /**
     * The root app finished normally, so start counting is turned off and reset before
     * VoidActivity is started, and this run is not counted toward a restart loop.
     */
    private void onRootAppFinished() {
        this.startCounter.disableAndReset();
        startActivity(new Intent(this, VoidActivity.class));
    }

    /**
     * Runs on the executor after the quit dialog is shown. It calls super.restartOrExit directly,
     * because the overridden version would only show the dialog again.
     */
    private void quitNow(final boolean restart, final boolean uninstall, final boolean uninstallSdcardContent) {
        lanraRiaInterface.clearSession();
        super.restartOrExit(restart, uninstall, uninstallSdcardContent);
    }

    /**
     * Called on the injected executor from onPlatformSetup. On API levels below M it first kills
     * parentless processes and ignores any failure. It then loads the auto configuration and
     * applies it, or shows the emergency screen if loading fails.
     */
    private void loadConfiguration() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                foregroundHelper.killParentlessProcesses();
        } catch (Exception e) {
        }

        this.autoConfig.load(new ConfigManager.LoadCallback() {
            @Override
            public void onLoaded(Configuration2 sender) {
                applyLoadedConfiguration(sender);
            }

            @Override
            public void onError(Exception sender) {
                /*
                 * If LanraRia cannot load its config it switches into an emergency mode.
                 */
                Log.getInstance().errorWithThrowable(
                        Log.AppNames.lanraRiaAndroid,
                        1003,
                        "LanraRia was not able to load the configuration, therefore the emergency screen has been started.",
                        sender);

                showEmergencyScreen("LanraRia was not able to load the configuration, therefore you see this emergency screen.");
            }
        });
    }

    private void updateWebDebugging() {
        // setWebContentsDebuggingEnabled exists only from API 19 on, so on older devices the
        // setting has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // Web debugging is only supported in API level 19 and above.
            android.webkit.WebView.setWebContentsDebuggingEnabled(this.webDebuggingEnabled);
        }
    }

    /**
     * The progress dialog is created once and reused on later quits. It is indeterminate and
     * cannot be cancelled, so it stays up while quitNow runs in the background.
     */
    private void showQuitDialog(final boolean restart, final boolean uninstall, final boolean uninstallSdcardContent) {
        if (this.progressDialog == null) {
            this.progressDialog = ProgressDialog.show(this, getString(R.string.quit_lanraria_title), getString(R.string.quit_lanraria_description), true, false);
        } else {
            this.progressDialog.show();
        }

        this.executorService.execute(() -> quitNow(restart, uninstall, uninstallSdcardContent));
    }

    private void runRootApp(final String configXml) {
        runOnUiThread(() -> launchRootApp(configXml));
    }

    /**
     * Applies the web debugging flag and the data cleaner settings first, then picks how to start.
     * A restart loop wins first. Next, a settings file that exists but gave no settings leads to
     * the emergency screen. A missing settings file still starts normally with the loaded
     * configuration.
     */
    private void applyLoadedConfiguration(final Configuration2 config) {
        try {
            String strWebDebugging = config.getString("System/WebDebugging/text()");
            this.webDebuggingEnabled = strWebDebugging.equalsIgnoreCase("true");
        } catch (Exception e) {
            Log.getInstance().errorWithThrowable(
                    Log.AppNames.lanraRiaAndroid,
                    0,
                    "Default settings error",
                    e
            );
        }

        this.lanraRiaInterface.applyConfiguration(config);

        uiThread.run(() -> updateWebDebugging());

        if (this.startCounter.isRestartLoop()) {
            Log.getInstance().error(
                    Log.AppNames.lanraRiaAndroid,
                    1003,
                    "LanraRia was not able to start properly for 5 times in a row, therefore the emergency screen has been started.");
            showEmergencyScreen("LanraRia was not able to start properly a few times in a row, therefore you see this emergency screen.");
        } else if (this.configurations.getSettingsFile().exists() && !this.configurations.hasSettings()) {
            Log.getInstance().error(
                    Log.AppNames.lanraRiaAndroid,
                    1003,
                    "LanraRia was not able to load the configuration, therefore the emergency screen has been started.");
            showEmergencyScreen("LanraRia was not able to load the configuration, therefore you see this emergency screen.");
        } else {
            startWithConfiguration(config);
        }
    }

    /**
     * The same single-URL list is sent to both the browser and the fullscreen navigate commands,
     * so whichever of those apps is running can open it.
     */
    private void navigateToUrl(Intent intent) {
        ArrayList<Object> params = new ArrayList<>(1);
        params.add(intent.getDataString());
        this.eventBus.post(new LanraRiaCommand(this, "lanraRia.apps.browser.navigate", params));
        this.eventBus.post(new LanraRiaCommand(this, "lanraRia.apps.fullscreen.navigate", params));
    }

    public void quit() {
        restartOrExit(false, false, false);
    }

    /**
     * Every quit, restart and uninstall path ends here: the dialog is shown on the UI thread, and
     * the real work happens later in quitNow.
     */
    @Override
    protected void restartOrExit(final boolean restart, final boolean uninstall, final boolean uninstallSdcardContent) {
        runOnUiThread(() -> showQuitDialog(restart, uninstall, uninstallSdcardContent));
    }

    @Override
    protected void restartApp() {
        restartOrExit(true, false, false);
    }

    public void uninstall(boolean uninstallSdcardContent) {
        restartOrExit(false, true, uninstallSdcardContent);
    }

    /**
     * Every touch is posted as a UserTouchEvent first. When the gesture overlay exists, it
     * receives the event instead of the default dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        this.eventBus.post(new UserTouchEvent(this));
        GestureOverlayView gestureOverlay = this.gestureOverlay;
        if (gestureOverlay != null)
            return gestureOverlay.dispatchTouchEvent(event);

        return super.dispatchTouchEvent(event);
    }

    @Subscribe
    public void handleDeinstallEvent(DeinstallEvent event) {
        uninstall(event.getDeleteSdCardContent());
    }

    /**
     * A plain quit request quits at once. An escape request only shows the unlock panel while the
     * emergency screen is up, and this handler does nothing else with it.
     */
    @Subscribe
    public void handleQuitEvent(QuitEvent event) {
        if (!event.getShowEscDialog()) {
            this.quit();
        } else if (this.emergencyShown) {
            runOnUiThread(() -> dismissEmergencyScreen());
        }
    }

    @Subscribe
    public void handleRestartEvent(RestartEvent event) {
        restartApp();
    }

    @Subscribe
    public void handleScreenConfigurationChangedEvent(LanraRiaPowerManager.ScreenConfigurationChangedEvent event) {
        final ScreenPowerController.ScreenState screen = event.getState();
        runOnUiThread(() -> handleScreenConfiguration(screen));
    }

    /**
     * The executed event is posted after handleCommand returns, but asynchronous commands such as
     * clearPrivateData or changePassword may still be running.
     */
    @Subscribe
    public void handleLanraRiaCommandEvent(LanraRiaCommandEvent event) {

        handleCommand(event.getCommand(), event.getParams());

        this.eventBus.post(new LanraRiaCommandExecutedEvent(
                this,
                event.getCommand(),
                event.getParams()));
    }

    /**
     * Back presses are not passed to the superclass; only BackEvent is posted, so the activity is
     * not closed by the back key.
     */
    @Override
    public void onBackPressed() {
        this.eventBus.post(new BackEvent(this));
    }

    /**
     * Runs after each setContentView, both in onCreate and in showEmergencyView, so each layout
     * change adds one more QuitGestureListener to the overlay.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        this.gestureOverlay.addListener(new QuitGestureListener());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_activity);

        SoftKeyboardResizer.attach(this);

        PdfLicense.setupLicense(this);

        // The microphone is unmuted on every create.
        this.audioManager.setMicrophoneMute(false);
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        this.activityProvider.setActivity(this);
        this.eventBus.register(this);
        this.screenshotManager.attachWindow(getWindow());
        this.maintenanceManager.registerProvider();
        final LanraRiaActivity self = this;

        // On device shutdown the start counter is reset unless isRestartOpportunity reports true,
        // so that shutdown does not count as a failed start.
        shutdownReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!self.startCounter.isRestartOpportunity()) {
                    self.startCounter.resetCounter();
                }
            }
        };

        this.commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleCommandIntent(intent);
            }
        };

        // Home broadcasts use the same tap counter as HOME intents in onNewIntent. While it does
        // not trigger an escape, the tap goes to the single app launcher's home command.
        this.homeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (self.homeTapCounter.tryAcquire()) {
                    self.eventBus.post(new QuitEvent(self, true));
                } else {
                    self.eventBus.post(new LanraRiaCommand(
                            self,
                            "lanraRia.apps.singleAppLauncher.home",
                            new ArrayList<>()));
                }
            }
        };

        // These three receivers are unregistered in onDestroy, so they stay registered for the
        // whole life of this instance.
        this.registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        this.registerReceiver(commandReceiver, new IntentFilter("com.lanraRia.intent.action.COMMAND"));
        this.registerReceiver(homeReceiver, new IntentFilter("com.lanraRia.intent.action.HOME"));
    }

    /**
     * Undoes what onCreate and startWithConfiguration set up. It also posts MaintenanceModeStopped
     * when maintenance is still active, and stops and clears the root app.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PdfLicense.releaseLibrary();
        if (this.maintenanceSubscription != null) {
            this.maintenanceSubscription.unsubscribe();
            this.maintenanceSubscription = null;
        }
        if (this.maintenanceManager.isMaintenanceActive()) {
            this.eventBus.post(new SystemEvent(SystemEvent.EventType.MaintenanceModeStopped));
        }

        unregisterReceiver(shutdownReceiver);
        unregisterReceiver(commandReceiver);
        unregisterReceiver(homeReceiver);

        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        AppInstance instance = this.rootAppProvider.get();
        if (instance != null) {
            this.appManager.stopApp(instance);
            this.rootAppProvider.setRootApp(null);
        }

        this.eventBus.unregister(this);
        this.screenshotManager.detachWindow(getWindow());
        this.maintenanceManager.unregisterProvider();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // The HOME category is checked on its own, before and apart from the action checks below,
        // so one intent can trigger both a home reaction and an action.
        if (intent.hasCategory("android.intent.category.HOME")) {
            if (this.homeTapCounter.tryAcquire())
                this.eventBus.post(new QuitEvent(this, true));
            else
                this.eventBus.post(new HomeEvent(this));
        }

        String action = intent.getAction();

        // The startsWith checks also match actions that carry extra text after these prefixes.
        if (action != null && action.startsWith("com.lanraRia.intent.action.COMMAND"))
            handleCommandIntent(intent);
        else if (action != null && action.startsWith("com.lanraria.android.ESCAPE_GESTURE_DETECTED")) {
            eventBus.post(new QuitEvent(this, true));
        } else if (action != null && action.startsWith("com.lanraRia.intent.action.HOME")) {
            eventBus.post(new HomeEvent(this));
        } else if (action != null && (action.equals("android.intent.action.VIEW") || action.equals("android.nfc.action.NDEF_DISCOVERED"))) {
            // Pass the URI on to the browser apps
            this.configurations.loadSettings(new ConfigManager.LoadCallback() {
                @Override
                public void onLoaded(Configuration2 sender) {
                    // VIEW intents always navigate. NFC tag URIs navigate only when System/Nfc is
                    // true, but if the settings fail to load, the URI is still passed on.
                    if ((!action.equals("android.nfc.action.NDEF_DISCOVERED") || sender.getBoolean("System/Nfc/text()"))) {
                        navigateToUrl(intent);
                    }
                }

                @Override
                public void onError(Exception sender) {
                    navigateToUrl(intent);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        this.appManager.pauseApps();

        // disable activity transition animations
        overridePendingTransition(0, 0);

        this.resumed = false;

        if (this.nfcForegroundEnabled && this.nfcAdapter != null) {
            this.nfcAdapter.disableForegroundDispatch(this);
            this.nfcForegroundEnabled = false;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        this.resumed = true;

        startService(new Intent(this, AutoconfigService.class));

        // Settings load asynchronously, so the callback checks resumed again. Foreground dispatch
        // is enabled only while NFC is turned on in the settings and the activity is still in the
        // foreground. Tags with http, https, file or about URIs are sent back to this activity as
        // a single-top intent.
        if (this.nfcAdapter != null && this.nfcAdapter.isEnabled()) {
            this.configurations.loadSettings(new ConfigManager.LoadCallback() {
                @Override
                public void onLoaded(Configuration2 sender) {
                    if (resumed && sender.getBoolean("System/Nfc/text()")) {
                        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
                        filter.addCategory(Intent.CATEGORY_DEFAULT);
                        filter.addDataScheme("http");
                        filter.addDataScheme("https");
                        filter.addDataScheme("file");
                        filter.addDataScheme("about");
                        IntentFilter[] filters = new IntentFilter[1];
                        filters[0] = filter;
                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                LanraRiaActivity.this,
                                0, new Intent(LanraRiaActivity.this, LanraRiaActivity.this.getClass())
                                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                0);
                        nfcAdapter.enableForegroundDispatch(LanraRiaActivity.this, pendingIntent, filters, null);
                        nfcForegroundEnabled = true;
                    }
                }

                @Override
                public void onError(Exception sender) {
                }
            });
        }

        this.appManager.resumeApps();
        super.onResume();
    }

    /**
     * activeCount rises before super.onStart, so appManager hears that activities started only on
     * the first of several running instances.
     */
    @Override
    protected void onStart() {
        if (++activeCount == 1) {
            this.appManager.onActivitiesStarted();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (--activeCount == 0) {
            this.appManager.onActivitiesStopped();
        }
        super.onStop();
    }

    /**
     * The start is counted before the kiosk start runs, which may check the count on another
     * thread before onCreate ends.
     */
    @Override
    protected void startKioskApp() {
        this.startCounter.recordStart();
        super.startKioskApp();
    }

    /**
     * Configuration loading runs on the injected executor, so the platform setup callback returns
     * right away.
     */
    @Override
    protected void onPlatformSetup() {
        this.executor.submit(
                () -> loadConfiguration());
    }
}
