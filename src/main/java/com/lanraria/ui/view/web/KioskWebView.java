/*
 * Drives one kiosk web view: navigations and subresource requests are checked against URL rules
 * and an optional content classifier, and script dialogs, permission, geolocation, HTTP auth and
 * certificate prompts are answered by policy, by lockdown or by the user. Page events such as
 * start, progress, finish, errors, blocks, security changes, downloads, popups and fullscreen
 * views are sent as callbacks to object-model listeners registered by handle and context id.
 * Shared fields like lockedDown, lastPageStartedUrl and the load and security state tie the chrome
 * client, the page client and the public methods together. A script bridge gives an allowed page
 * an object model guarded by a random handle, and it answers pings.
 */
package com.lanraria.ui.view.web;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import app.launcher.AppLauncher;
import app.print.PrintService;

import com.lanraria.activitytracker.UserIdleEvent;
import com.lanraria.android.full.R;
import com.lanraria.apps.AppInstance;
import com.lanraria.browser.sitecoach.Classification;
import com.lanraria.browser.sitecoach.PageInfo;
import com.lanraria.browser.sitecoach.SiteCoachFilter;
import com.lanraria.browser.urlfilter.UrlRule;
import com.lanraria.browser.urlfilter.UrlRuleSet;
import com.lanraria.core.HttpAuthCache;
import com.lanraria.core.UriResolver;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.Subscribe;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.objectmodel.core.ObjectModelInterface;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.objectmodel.core.LanraRiaInterface;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.Removable;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * The constructor attaches the web view to the app instance, registers the event handlers on the
 * bus and installs the bridge and both clients. remove() reverses these steps and ends by
 * destroying the web view.
 */
public class KioskWebView
implements KioskWebViewInterface {
    /**
     * getPopupHandlingMode reports popupModeWindows (0) while the web view supports multiple
     * windows and popupModeBlock (1) otherwise.
     */
    private static int popupModeWindows;
    private static int popupModeBlock = 1;
    private ObjectModel objectModel;
    private String objectModelUrl;
    /**
     * Each list holds ObjectModelListener entries (callback handle plus context id) for one event
     * kind. notifyListeners sends the event to each entry whose context still has an object model.
     */
    private List<ObjectModelListener> errorListeners = new ArrayList<ObjectModelListener>();
    private List<ObjectModelListener> confirmListeners = new ArrayList<ObjectModelListener>();
    private List<ObjectModelListener> pageFinishedListeners = new ArrayList<ObjectModelListener>();
    private List<ObjectModelListener> pageStartedListeners = new ArrayList<ObjectModelListener>();
    private List<ObjectModelListener> pageBlockedListeners = new ArrayList<ObjectModelListener>();
    private List<ObjectModelListener> showCustomViewListeners = new ArrayList<ObjectModelListener>();
    private List<ObjectModelListener> hideCustomViewListeners = new ArrayList<ObjectModelListener>();
    private List<ObjectModelListener> pageProgressListeners = new ArrayList<ObjectModelListener>();
    private List<ObjectModelListener> downloadStartListeners = new ArrayList<ObjectModelListener>();
    private List<ObjectModelListener> pageSecurityListeners = new ArrayList<ObjectModelListener>();
    private List<ObjectModelListener> popupViewListeners = new ArrayList<ObjectModelListener>();
    /**
     * When true, shouldInterceptRequest replaces any request the URL filter denies with the
     * bundled blocked page. When false, requests are not checked there.
     */
    private boolean filterExternalResources = true;
    private AppLauncher systemAppManager;
    private EventBusDispatcher eventBus;
    /**
     * Consumes each touch on the host view. lockdown() installs it and releaseLockdown() removes
     * it again.
     */
    private View.OnTouchListener touchListener;
    /**
     * Non-null only while a geolocation prompt is showing. It is cleared by the dialog's dismiss
     * listener, by the hide-prompt callback or by the idle handler, so at most one prompt exists
     * at a time.
     */
    private AlertDialog geolocationDialog;
    /**
     * Open alert dialogs, kept so the idle handler can cancel them. showAlertDialog adds each one
     * and its dismiss listener removes it; all access synchronizes on the list.
     */
    private final List<AlertDialog> alertDialogs = new ArrayList<AlertDialog>(5);
    /**
     * Open permission prompts keyed by their request, so onPermissionRequestCanceled can close the
     * matching prompt. All access synchronizes on the map.
     */
    private final HashMap<PermissionRequest, AlertDialog> permissionDialogs = new HashMap();
    /**
     * While true, JavaScript alerts, confirms without a listener and before-unload prompts are
     * confirmed without asking. Permission requests are denied unless the policy is "grant", and
     * geolocation and HTTP auth requests are refused. Certificate errors outside the whitelist are
     * cancelled.
     */
    private boolean lockedDown = false;
    /**
     * URL last reported as blocked by the keyword check. The script reports once per frame, so
     * this guard blocks one page only once; onPageStarted resets it.
     */
    private String blockedUrl;
    private Set<String> contentFilterCategories = new HashSet<String>();
    /**
     * Holds INSECURE (-1), NORMAL (0) or SECURE (1). setSecurityState tells listeners only when
     * this value changes.
     */
    private int securityState = 0;
    private static final int INSECURE = -1;
    private static final int NORMAL = 0;
    private static final int SECURE = 1;
    /**
     * Host and protocol of the last URL that changed the security state. updateSecurityState
     * recomputes only when either of them differs.
     */
    private String currentHost = "";
    private String currentProtocol = "";
    /**
     * Hosts whose main-page load hit a certificate error. Later https loads of those hosts report
     * insecure instead of secure.
     */
    private HashSet<String> sslErrorHosts = new HashSet();
    @SuppressWarnings("unused")
	private boolean forceSoftwareRendering = false;
    private boolean allowInsecureHttpAuth = false;
    /**
     * pageLoaded becomes true in onPageFinished only if onReceivedError did not set pageErrored
     * after the last onPageStarted.
     */
    private boolean pageLoaded = false;
    private boolean pageErrored = false;
    /**
     * "grant" grants each requested resource, "deny" refuses, and any other value prompts the user
     * unless locked down.
     */
    private String permissionPolicy = "ask";
    /**
     * Injected through loadUrl while keyword filtering is on. For the top window and, recursively,
     * each frame it waits until the document's readyState is complete. It then passes the top URL,
     * the frame URL, the title, the meta keywords and the body text to the sitecoach bridge.
     */
    private String siteCoachScript = "javascript:(function () {\n\t\"use strict\";\n\n\tfunction getKeywords(window) {\n\t\tvar keywords = [],\n\t\t\tmetaElements = window.document.head.getElementsByTagName('meta'),\n\t\t\tmetaElement,\n\t\t\ti;\n\n\t\tfor (i = 0; i < metaElements.length; i += 1) {\n\t\t\tmetaElement = metaElements[i];\n\t\t\tif (metaElement.hasAttribute('name') && metaElement.getAttribute('name').toLowerCase() === 'keywords') {\n\t\t\t\tkeywords.push(metaElement.getAttribute('content'));\n\t\t\t}\n\t\t}\n\t\treturn keywords.join(', ');\n\t}\n\n\tfunction getTextContent(window) {\n\t\tif (window.document.body !== null) {\n\t\t\treturn window.document.body.textContent;\n\t\t}\n\n\t\tconsole.error(\"SiteCoach: Body is null: \" + window.location.href);\n\t\treturn \"\";\n\t}\n\n\tfunction invokeCallbackIfDocumentIsReady(window, callback) {\n\t\tif (window.document.readyState === 'complete') {\n\t\t\tcallback();\n\t\t\treturn true;\n\t\t}\n\t\treturn false;\n\t}\n\n\tfunction onDOMContentLoaded(window, callback) {\n\t\tif (window.document !== undefined && window.document !== null) {\n\t\t\tif (!invokeCallbackIfDocumentIsReady(window, callback)) {\n\t\t\t\twindow.document.addEventListener('readystatechange', function () {\n\t\t\t\t\tinvokeCallbackIfDocumentIsReady(window, callback);\n\t\t\t\t}, false);\n\t\t\t}\n\t\t} else {\n\t\t\tconsole.error(\"SiteCoach: Document is null or undefined: \" + window.location.href);\n\t\t}\n\t}\n\n\tfunction checkWindow(window) {\n\n\t\tonDOMContentLoaded(window, function () {\n\n\t\t\tvar page = {\n\t\t\t\tparentHref: window.top.location.href,\n\t\t\t\thref: window.location.href,\n\t\t\t\ttitle: window.document.title,\n\t\t\t\tkeywords: getKeywords(window),\n\t\t\t\tbody: getTextContent(window)\n\t\t\t}, i;\n\n\t\t\tsitecoach.onPageLoad(page.parentHref, page.href, page.title, page.keywords, page.body);\n\n\t\t\tif (window.frames !== undefined && window.frames.length !== undefined) {\n\t\t\t\tfor (i = 0; i < window.frames.length; i += 1) {\n\t\t\t\t\tcheckWindow(window.frames[i]);\n\t\t\t\t}\n\t\t\t}\n\t\t});\n\t}\n\n\tcheckWindow(window);\n}());\n";
    /**
     * URL from the most recent onPageStarted. It ties certificate errors to the main page and
     * selects the script rule used for intercepted requests.
     */
    private String lastPageStartedUrl;
    /**
     * urlFilter decides navigation and resource access. scriptFilter decides whether a page may
     * get an object model or be served local resources. certificateWhitelist lists URLs whose
     * certificate errors proceed without a prompt. Each setter replaces the whole set.
     */
    private UrlRuleSet urlFilter;
    private UrlRuleSet scriptFilter;
    private UrlRuleSet certificateWhitelist;
    private CustomViewFactory customViewFactory;
    private ObjectModelViews objectModelViews;
    private SiteCoachFilter siteCoachFilter;
    private LanraRiaInterface lanraRiaInterface;
    private UIThread uiThread;
    private PrintService printManager;
    /**
     * Id of the fullscreen container currently shown, or null. At most one exists, because each
     * show first removes the previous container.
     */
    private Integer customViewId;
    private static final String LANRARIA_JAVASCRIPT_INTERFACE = "_lanraRia";
    private boolean includeWebViewLogs;
    /**
     * Ping ids come from the counter, and pending callbacks wait in the map until the page calls
     * pingCallback with the same id. Concurrent types are used because the bridge call may arrive
     * on a different thread than ping().
     */
    AtomicInteger pingCounter = new AtomicInteger(0);
    ConcurrentHashMap<Integer, PingCallback> pingCallbacks = new ConcurrentHashMap<Integer, PingCallback>();
    private WebViewInterface webView;
    private Context context;
    private View hostView;
    private AppInstance applicationManager;
    private UriResolver localResourceResolver;
    private ViewManager viewManager;
    private HttpAuthCache authStore;
    /**
     * These match a Content-Disposition value of the form attachment; filename=NAME or inline;
     * filename=NAME, case-insensitively. Group 1 captures an optional opening quote and \1 demands
     * the same closing one, so group 2 is the bare name. The name must run to the end of the
     * value.
     */
    private static final Pattern attachmentPattern = Pattern.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern inlinePattern = Pattern.compile("inline;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * Wiring runs in a fixed order: the web view is attached to the app instance, the three rule
     * sets start from empty lists and the event handlers join the bus. The object-model bridge is
     * then exposed to scripts, and only after that are the chrome client, the download listener
     * and the page client installed.
     */
    public KioskWebView(EventBusDispatcher eventBusDispatcher, AppLauncher systemAppLauncher, Context context, AppInstance applicationManager, HttpAuthCache httpAuthCache, ViewManager viewManager, ObjectModelViews objectModelViews, UIThread uiThread, PrintService printManager, WebViewInterface webView, View view, boolean includeWebViewLogs, boolean forceSoftwareRendering, boolean allowInsecureHttpAuth, String permissionPolicy) {
        this.systemAppManager = systemAppLauncher;
        this.eventBus = eventBusDispatcher;
        this.context = context;
        this.hostView = view;
        this.webView = webView;
        this.authStore = httpAuthCache;
        this.forceSoftwareRendering = forceSoftwareRendering;
        this.allowInsecureHttpAuth = allowInsecureHttpAuth;
        this.permissionPolicy = permissionPolicy;
        this.touchListener = (v, event) -> true;
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        view.requestFocusFromTouch();
        this.localResourceResolver = new UriResolver();
        applicationManager.attachWebView(webView);
        this.applicationManager = applicationManager;
        this.viewManager = viewManager;
        this.urlFilter = new UrlRuleSet(new ArrayList(), true);
        this.scriptFilter = new UrlRuleSet(new ArrayList(), true);
        this.certificateWhitelist = new UrlRuleSet(new ArrayList(), false);
        this.customViewFactory = new CustomViewFactory(viewManager);
        this.objectModelViews = objectModelViews;
        this.lanraRiaInterface = new LanraRiaBridge();
        this.uiThread = uiThread;
        this.printManager = printManager;
        this.includeWebViewLogs = includeWebViewLogs;
        this.eventHandlers = new EventHandlers();
        eventBusDispatcher.register(this.eventHandlers);
        // This name must match the "_lanraRia" prefix used in ping().
        webView.addJavascriptInterface(this.lanraRiaInterface, LANRARIA_JAVASCRIPT_INTERFACE);
        // The chrome client forwards progress, popups and fullscreen views to listeners and
        // answers script dialogs, permission requests and geolocation requests, taking lockdown
        // into account.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebViewInterface view, int progress) {
                KioskWebView.this.notifyListeners(KioskWebView.this.pageProgressListeners, progress);
            }

            @Override
            public View getVideoLoadingProgressView() {
                // An empty frame on the host view's context serves as the loading view for video.
                return new FrameLayout(KioskWebView.this.hostView.getContext());
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Console messages go to the app log with code 1013, and includeWebViewLogs is
                // passed along. Returning true marks each message as handled.
                Log.getInstance().logConsoleMessage("SK-Web", 1013, message, KioskWebView.this.includeWebViewLogs);
                return true;
            }

            @Override
            public void onCreateWindow(WebViewInterface forWindowView, WebViewInterface touchWindowView) {
                // The popup's view is looked up in the view manager, and listeners receive that
                // view id.
                int viewId = viewManager.findId(touchWindowView.getView());
                KioskWebView.this.notifyListeners(KioskWebView.this.popupViewListeners, viewId);
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                return super.getDefaultVideoPoster();
            }

            @Override
            public void onHideCustomView() {
                // The container is removed before listeners are notified, so they see the
                // fullscreen view already gone.
                KioskWebView.this.removeCustomView();
                KioskWebView.this.notifyListeners(KioskWebView.this.hideCustomViewListeners, new Object[0]);
            }

            @Override
            public boolean onJsBeforeUnload(WebViewInterface view, String url, String message, WebChromeClientInterface.JsResult result) {
                // While locked down, leaving the page is confirmed without asking.
                if (KioskWebView.this.lockedDown) {
                    result.confirm();
                    return true;
                }
                // The message shows the page's own text followed by a localized explanation. OK
                // confirms; Cancel or back-dismiss cancels.
                KioskWebView.this.showAlertDialog(new AlertDialog.Builder(KioskWebView.this.hostView.getContext()).setTitle(R.string.onbeforeunload_title).setMessage(String.format("%s\n\n%s", message, KioskWebView.this.hostView.getContext().getString(R.string.onbeforeunload_message))).setPositiveButton(R.string.onbeforeunload_ok, (dialog, which) -> result.confirm()).setNegativeButton(R.string.onbeforeunload_cancel, (dialog, which) -> result.cancel()).setOnCancelListener(dialog -> result.cancel()).setCancelable(true).create());
                return true;
            }

            @Override
            public boolean onJsAlert(WebViewInterface view, String url, String message, WebChromeClientInterface.JsResult result) {
                if (KioskWebView.this.lockedDown) {
                    result.confirm();
                    return true;
                }
                KioskWebView.this.showAlertDialog(new AlertDialog.Builder(KioskWebView.this.hostView.getContext()).setTitle(android.R.string.dialog_alert_title).setMessage(message).setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm()).setOnCancelListener(dialog -> result.cancel()).setCancelable(true).create());
                return true;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onPermissionRequest(PermissionRequest request) {
                // Policy is checked before lockdown, so "grant" grants even while locked down.
                // "deny" or lockdown denies, and any other case prompts.
                if (KioskWebView.this.permissionPolicy.equals("grant")) {
                    request.grant(request.getResources());
                } else if (KioskWebView.this.lockedDown || KioskWebView.this.permissionPolicy.equals("deny")) {
                    request.deny();
                } else {
                    // The prompt names the origin and the readable list built by resourceNames.
                    // Granting passes back each requested resource, and cancelling counts as deny.
                    // The prompt is tracked so that a withdrawn request can close it.
                    KioskWebView.this.showPermissionDialog(request, new AlertDialog.Builder(KioskWebView.this.hostView.getContext()).setTitle(R.string.permissions_prompt_title).setMessage(String.format(KioskWebView.this.hostView.getContext().getString(R.string.permissions_prompt_message), request.getOrigin(), this.resourceNames(request.getResources()))).setCancelable(true).setPositiveButton(R.string.permissions_prompt_grant, (dialog, which) -> request.grant(request.getResources())).setNegativeButton(R.string.permissions_prompt_deny, (dialog, which) -> request.deny()).setOnCancelListener(dialog -> request.deny()).create());
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // The page has withdrawn the request. Its prompt, if still open, is cancelled,
                // which also runs the prompt's deny listener, and is then dropped from the map.
                synchronized (KioskWebView.this.permissionDialogs) {
                    if (KioskWebView.this.permissionDialogs.containsKey(request)) {
                        KioskWebView.this.permissionDialogs.get(request).cancel();
                        KioskWebView.this.permissionDialogs.remove(request);
                    }
                }
            }

            @Override
            public boolean onJsConfirm(WebViewInterface view, String url, String message, WebChromeClientInterface.JsResult result) {
                // A registered confirm listener takes over the dialog. The first listener whose
                // context still has an object model receives the URL and message, and its boolean
                // answer confirms or cancels; an error cancels. Only that first live listener is
                // asked.
                for (ObjectModelListener listener : KioskWebView.this.confirmListeners) {
                    ObjectModel model = KioskWebView.this.applicationManager.getObjectModel(listener.getContextID());
                    if (model == null) continue;
                    model.sendCallback(listener.getCallbackHandle(), new ObjectModel.ResponseListener<Boolean>() {

                        @Override
                        public void onResult(Boolean granted) {
                            if (granted.booleanValue()) {
                                result.confirm();
                            } else {
                                result.cancel();
                            }
                        }

                        @Override
                        public void onError(Exception error) {
                            result.cancel();
                        }
                    }, url, message);
                    return true;
                }
                // With no live listener, lockdown confirms automatically; otherwise the user gets
                // an OK/Cancel dialog.
                if (KioskWebView.this.lockedDown) {
                    result.confirm();
                    return true;
                }
                KioskWebView.this.showAlertDialog(new AlertDialog.Builder(KioskWebView.this.hostView.getContext()).setTitle(android.R.string.dialog_alert_title).setMessage(message).setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm()).setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel()).setOnCancelListener(dialog -> result.cancel()).setCancelable(true).create());
                return true;
            }

            // Turns permission resource ids into localized labels, skipping ids it does not know.
            // For example, video and audio capture give "<video label>, <audio label>", and an
            // array of only unknown ids gives an empty string.
            private String resourceNames(String[] resources) {

				Vector vector = new Vector();
                for (String resource : resources) {
                    switch (resource) {
                        case "android.webkit.resource.VIDEO_CAPTURE": {
                            vector.add(hostView.getContext().getString(R.string.resource_video_capture));
                            break;
                        }
                        case "android.webkit.resource.AUDIO_CAPTURE": {
                            vector.add(hostView.getContext().getString(R.string.resource_audio_capture));
                            break;
                        }
                        case "android.webkit.resource.PROTECTED_MEDIA_ID": {
                            vector.add(hostView.getContext().getString(R.string.resource_protected_media_id));
                            break;
                        }
                        case "android.webkit.resource.MIDI_SYSEX": {
                            vector.add(hostView.getContext().getString(R.string.resource_midi_sysex));
                            break;
                        }
                        default:
                            break;
                    }
                }
                StringBuilder builder = new StringBuilder();
                Enumeration elements = vector.elements();
                // The first label is written without a separator, and each later one is preceded
                // by ", ".
                if (elements.hasMoreElements()) {
                    builder.append((String)elements.nextElement());
                }
                while (elements.hasMoreElements()) {
                    builder.append(", ");
                    builder.append((String)elements.nextElement());
                }
                return builder.toString();
            }

            @Override
            public void onShowCustomView(View view, WebChromeClientInterface.CustomViewCallback callback) {
                // Any previous fullscreen view is cleared first so only one container exists.
                // Listeners then receive the new container id.
                KioskWebView.this.removeCustomView();
                KioskWebView.this.showCustomView(view, callback);
                KioskWebView.this.notifyListeners(KioskWebView.this.showCustomViewListeners, KioskWebView.this.customViewId);
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, WebChromeClientInterface.CustomViewCallback callback) {
                KioskWebView.this.removeCustomView();
                KioskWebView.this.showCustomView(view, callback);
                KioskWebView.this.notifyListeners(KioskWebView.this.showCustomViewListeners, KioskWebView.this.customViewId);
            }

            @Override
            public void getVisitedHistory(ValueCallback<String[]> callback) {
                // Always answers with an empty visited history.
                callback.onReceiveValue(new String[0]);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Each database quota request gets the same fixed 5242880-byte quota, whatever
                // size was estimated.
                quotaUpdater.updateQuota(5242880L);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                // Closes the open prompt, if any, and forgets it.
                if (KioskWebView.this.geolocationDialog != null) {
                    KioskWebView.this.geolocationDialog.dismiss();
                    KioskWebView.this.geolocationDialog = null;
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // While locked down, geolocation is refused and the refusal is not retained.
                if (KioskWebView.this.lockedDown) {
                    callback.invoke(origin, false, false);
                    return;
                }
                // A prompt is already showing, so this request returns without invoking its
                // callback.
                if (KioskWebView.this.geolocationDialog != null) {
                    return;
                }
                // The checkbox state is passed as the retain argument of invoke for both buttons.
                final CheckBox rememberBox = new CheckBox(KioskWebView.this.hostView.getContext());
                rememberBox.setText(R.string.geolocations_remember);
                rememberBox.setPadding(37, 0, 0, 0);
                rememberBox.setBackgroundDrawable(null);
                KioskWebView.this.geolocationDialog = new AlertDialog.Builder(KioskWebView.this.hostView.getContext()).setTitle(R.string.geolocations_title).setMessage(String.format(KioskWebView.this.hostView.getContext().getString(R.string.geolocations_message), origin)).setCancelable(true).setView(rememberBox).setPositiveButton(R.string.geolocations_allow, (dialog, id) -> callback.invoke(origin, true, rememberBox.isChecked())).setNegativeButton(R.string.geolocations_deny, (dialog, id) -> callback.invoke(origin, false, rememberBox.isChecked())).create();
                
                // Clears the field however the dialog closes, so the next request can prompt
                // again.
                KioskWebView.this.geolocationDialog.setOnDismissListener(dialogInterface -> KioskWebView.this.clearGeolocationDialog(dialogInterface));
                KioskWebView.this.geolocationDialog.show();
            }

            @Override
            public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // The quota is raised to 5242880 bytes only for requests smaller than that; the
                // base handler runs in both cases.
                if (spaceNeeded < 5242880L) {
                    quotaUpdater.updateQuota(5242880L);
                }
                super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
            }

            @Override
            public void onReceivedTitle(WebViewInterface view, String title) {
                // The script is injected on each title change while keyword filtering is active.
                // It reports through the sitecoach bridge that setContentFilterMechanisms adds.
                if (KioskWebView.this.siteCoachFilter != null && KioskWebView.this.siteCoachFilter.isFilterKeywords()) {
                    view.loadUrl(KioskWebView.this.siteCoachScript);
                }
                super.onReceivedTitle(view, title);
            }
        });
        // No download is performed here; onDownloadStart only guesses a name and type and notifies
        // listeners.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> KioskWebView.this.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength));
        // The page client gates navigations, handles HTTP auth and certificate errors, tracks load
        // and security state, and serves local files or assets for intercepted requests.
        webView.setWebViewClient(new WebViewClient() {

            // Reads the typed name and password from the inflated dialog layout and stores them
            // for this host and realm. It then continues the request with them, and later
            // challenges for the same pair can reuse them.
            private void handleHttpAuth(View view, String host, String realm, HttpAuthHandlerInterface handler, @SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
                EditText usernameEditText = (EditText)view.findViewById(R.id.username);
                EditText passwordEditText = (EditText)view.findViewById(R.id.password);
                String usernameText = usernameEditText.getText().toString();
                String passwordText = passwordEditText.getText().toString();
                KioskWebView.this.authStore.saveCredentials(host, realm, usernameText, passwordText);
                handler.proceed(usernameText, passwordText);
            }

            // Returns a response streaming the file, with a MIME type taken from its extension
            // (null when unknown). A missing path or a directory yields null, so resolveResponse
            // returns null and the request goes to the default handler.
            private WebResourceResponse fileResponse(File file) {
                if (!file.exists() || !file.isFile()) {
                    android.util.Log.e(Log.Tags.DEFAULT, "Could not find local file:" + file.getAbsolutePath());
                    return null;
                }
                try {
                    Uri url = Uri.fromFile(file);
                    String ext = MimeTypeMap.getFileExtensionFromUrl(url.toString());
                    String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    return new WebResourceResponse(mime, null, new BufferedInputStream(new FileInputStream(file)));
                }
                catch (FileNotFoundException e) {
                    android.util.Log.e(Log.Tags.DEFAULT, "Could not find local file:" + file.getAbsolutePath());
                    return null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebViewInterface view, String url) {
                // about: URLs are always reported as handled, so the web view does not navigate to
                // them here.
                if (url.startsWith("about:")) {
                    return true;
                }
                // Blocked navigations are logged, reported to block listeners and cancelled.
                if (!KioskWebView.this.isNavigationAllowed(url)) {
                    Log.getInstance().info(Log.Tags.DEFAULT, 0, String.format("According to the surf area rules the navigation to %s was canceled.", url));
                    KioskWebView.this.notifyPageBlocked(url);
                    return true;
                }
                // Non-http(s) schemes are offered to external apps. On Android N and later a file:
                // URI becomes a content URI from this app's FileProvider with authority
                // "<package>.files". If that conversion throws, false lets the web view load the
                // URL itself.
                if (!url.startsWith("http")) {
                    Uri uri = Uri.parse(url);
                    try {
                        if (uri.getScheme().equals("file") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(context, String.format("%s.files", new Object[]{context.getPackageName()}), new File(uri.getPath()));
                        }
                    }
                    catch (Exception e) {
                        return false;
                    }
                    String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                    String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl);
                    // If some app can view the URI with the MIME type guessed from its extension,
                    // that app is launched and the web view stays put; otherwise false lets the
                    // web view try.
                    if (systemAppManager.canViewUri(uri, mimeTypeFromExtension)) {
                        systemAppManager.launchUri(uri, mimeTypeFromExtension);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onPageFinished(WebViewInterface view, String url) {
                // A load counts as loaded only if no error arrived since it started; the security
                // state is rechecked for the final URL before listeners hear of it.
                KioskWebView.this.pageLoaded = !KioskWebView.this.pageErrored;
                KioskWebView.this.updateSecurityState(url);
                KioskWebView.this.notifyListeners(KioskWebView.this.pageFinishedListeners, url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(final WebViewInterface view, final HttpAuthHandlerInterface handler, final String host, final String realm) {
                // On KitKat and newer, HTTP auth is refused outright unless allowInsecureHttpAuth
                // is set. The saved-credential and prompt paths below run only when it is set or
                // on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !KioskWebView.this.allowInsecureHttpAuth) {
                    handler.cancel();
                    return;
                }
                // Saved credentials (name at index 0, password at index 1) are used only when the
                // handler allows username/password reuse. Otherwise the user is asked, unless
                // locked down.
                String[] credentials = KioskWebView.this.authStore.getCredentials(host, realm);
                if (credentials != null && handler.useHttpAuthUsernamePassword()) {
                    handler.proceed(credentials[0], credentials[1]);
                } else if (KioskWebView.this.lockedDown) {
                    handler.cancel();
                } else {
                    LayoutInflater layoutInflater = (LayoutInflater)KioskWebView.this.hostView.getContext().getSystemService("layout_inflater");
                    final View authenticationDialogView = layoutInflater.inflate(R.layout.basic_authentication_dialog, null);
                    // OK proceeds with the typed credentials. Cancel and back-dismiss both cancel
                    // the dialog, whose cancel listener then cancels the auth request.
                    KioskWebView.this.showAlertDialog(new AlertDialog.Builder(KioskWebView.this.hostView.getContext()).setTitle(String.format(KioskWebView.this.hostView.getContext().getResources().getString(R.string.http_basic_auth_title), realm, host)).setView(authenticationDialogView).setPositiveButton(android.R.string.ok, (dialogInterface, which) -> this.handleHttpAuth(authenticationDialogView, host, realm, handler, dialogInterface, which)).setCancelable(true).setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel()).setOnCancelListener(dialog -> handler.cancel()).create());
                }
            }

            // Tries the resolver's file mapping first and its asset path second; null means the
            // URL is not local. The method is synchronized on this client, so concurrent
            // intercepts resolve one at a time.
            private synchronized WebResourceResponse resolveResponse(Uri url) {
                File file = KioskWebView.this.localResourceResolver.resolveToFile(url);
                if (file != null) {
                    return this.fileResponse(file);
                }
                String path = KioskWebView.this.localResourceResolver.resolveToPath(url);
                if (path != null) {
                    return this.assetResponse(path);
                }
                return null;
            }

            // Serves an asset, guessing the MIME type from the extension of a file URI under
            // android_asset. An asset that cannot be opened yields null.
            private WebResourceResponse assetResponse(String path) {
                AssetManager assetManager = KioskWebView.this.hostView.getContext().getAssets();
                try {
                    String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File("android_asset", path)).toString());
                    String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    return new WebResourceResponse(mime, null, new BufferedInputStream(assetManager.open(path)));
                }
                catch (IOException e) {
                    android.util.Log.e(Log.Tags.DEFAULT, "Could open asset:" + path);
                    return null;
                }
            }

            @Override
            public void onReceivedError(WebViewInterface view, int errorCode, String description, String failingUrl) {
                // Marks the current load as failed so onPageFinished reports it as not loaded.
                // Each error listener with a live model then gets the error code, description and
                // failing URL.
                KioskWebView.this.pageErrored = true;
                android.util.Log.e("Web", "error while navigating to " + failingUrl + ", error code: " + errorCode + ", description: " + description);
                for (ObjectModelListener listener : KioskWebView.this.errorListeners) {
                    ObjectModel model = KioskWebView.this.applicationManager.getObjectModel(listener.getContextID());
                    if (model == null) continue;
                    model.sendCallback(listener.getCallbackHandle(), null, errorCode, description, failingUrl);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebViewInterface view, final SslErrorHandlerInterface handler, SslError error) {
                // Whitelisted URLs proceed silently, without touching the security state.
                if (KioskWebView.this.certificateWhitelist != null && KioskWebView.this.certificateWhitelist.getRule(error.getUrl()).isAllowed()) {
                    handler.proceed();
                    return;
                }
                // Only an error for the page URL itself counts against the page: its host is
                // remembered and the state drops to insecure. Errors for other resources still
                // prompt but leave the state alone.
                if (error.getUrl().equals(KioskWebView.this.lastPageStartedUrl)) {
                    try {
                        URL url = new URL(error.getUrl());
                        KioskWebView.this.sslErrorHosts.add(url.getHost());
                    }
                    catch (MalformedURLException malformedURLException) {
                    }
                    KioskWebView.this.setSecurityState(-1);
                }
                if (KioskWebView.this.lockedDown) {
                    // no prompt while locked down; untrusted certificates are refused
                    handler.cancel();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(KioskWebView.this.hostView.getContext());
                Context context = KioskWebView.this.hostView.getContext();
                // Title and text are picked from the primary error code. 0 or -1 use the
                // self-signed title, with the not-yet-valid text when hasError(0) holds and the
                // self-signed text otherwise. 1, 2 and 3 use the expired, id-mismatch and
                // untrusted texts, and any other code uses the unknown text.
                int sslError = error.getPrimaryError();
                String title = sslError == 0 || sslError == -1 ? context.getResources().getString(R.string.ssl_self_signed_title) : context.getResources().getString(R.string.ssl_error_title);
                String message = sslError == -1 || sslError == 0 ? (error.hasError(0) ? context.getResources().getString(R.string.ssl_not_yet_valid) : context.getResources().getString(R.string.ssl_self_signed)) : (sslError == 1 ? context.getResources().getString(R.string.ssl_expired) : (sslError == 2 ? context.getResources().getString(R.string.ssl_id_mismatch) : (sslError == 3 ? context.getResources().getString(R.string.ssl_untrusted) : context.getResources().getString(R.string.ssl_unknown))));
                // The certificate's text follows the message. Proceed continues the load; Cancel
                // or back-dismiss cancels it through the cancel listener.
                KioskWebView.this.showAlertDialog(builder.setTitle(title).setMessage(String.format("%s\n\n%s", message, error.getCertificate().toString())).setCancelable(true).setPositiveButton(context.getResources().getString(R.string.ssl_proceed), (dialog, which) -> {
                    handler.proceed();
                    dialog.dismiss();
                }).setNegativeButton(context.getResources().getString(R.string.ssl_cancel), (dialog, which) -> dialog.cancel()).setOnCancelListener(dialog -> handler.cancel()).create());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebViewInterface view, String url) {
                InputStream inputStream;
                // A denied request gets the bundled blocked page in place of its content. If that
                // asset cannot be opened, null hands the request back to the web view.
                if (KioskWebView.this.getFilterExternalResources() && !KioskWebView.this.isUrlAllowedByFilter(url)) {
                    try {
                        inputStream = hostView.getContext().getResources().getAssets().open("errorpages/blocked.html");
                        return new WebResourceResponse("text/html", "utf-8", inputStream);
                    }
                    catch (IOException e) {
                        Log.getInstance().warn(Log.Tags.DEFAULT, 0, "Error page (blocked.html) not found.");
                        return null;
                    }
                }
                Uri uri = Uri.parse(url);
                // When the page that last started is denied scripting, local resolution is skipped
                // and the request goes to the default handler. Before any page has started, local
                // resolution is tried.
                String lastPageUrl = KioskWebView.this.getLastPageStartedUrl();
                if (lastPageUrl != null && !KioskWebView.this.isScriptingAllowed(lastPageUrl)) {
                    return super.shouldInterceptRequest(view, url);
                }
                WebResourceResponse response = this.resolveResponse(uri);
                if (response != null) {
                    return response;
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageStarted(WebViewInterface view, String url, Bitmap favicon) {
                // State for the new page is reset before the security update and the block check,
                // so a blocked page still starts from fresh flags.
                KioskWebView.this.lastPageStartedUrl = url;
                KioskWebView.this.blockedUrl = null;
                KioskWebView.this.pageErrored = false;
                KioskWebView.this.pageLoaded = false;
                KioskWebView.this.updateSecurityState(url);
                // An object model survives only on the URL it was created for; any other URL
                // releases it.
                if (!url.equals(KioskWebView.this.objectModelUrl)) {
                    KioskWebView.this.releaseObjectModel();
                }
                // A load that reaches this point despite the rules is stopped and reported. goBack
                // then moves to the nearest allowed history entry.
                if (!KioskWebView.this.isNavigationAllowed(url)) {
                    webView.stopLoading();
                    KioskWebView.this.notifyPageBlocked(url);
                    KioskWebView.this.goBack();
                    Log.getInstance().info(Log.Tags.DEFAULT, 0, String.format("According to the surf area rules the navigation to %s was canceled.", url));
                }
                KioskWebView.this.notifyListeners(KioskWebView.this.pageStartedListeners, url);
                super.onPageStarted(view, url, favicon);
            }
        });
    }

    /**
     * True when an allowed entry exists somewhere behind the current one; blocked entries are
     * passed over.
     */
    @Override
    public boolean canGoBack() {
        return this.getHistoryOffset(true) < 0;
    }

    @Override
    public boolean canGoForward() {
        return this.getHistoryOffset(false) > 0;
    }

    /**
     * Any deletion first broadcasts a watchdog wait intent carrying an uptime deadline 60000 ms
     * ahead, then clears history, cache or other data as requested. Other data also clears the URL
     * and script rule sets, the find matches and the classifier cache, but only when a content
     * filter exists. Form data and SSL choices are cleared whenever other data is requested.
     */
    @Override
    public void deletePrivateData(boolean deleteTempFiles, boolean deleteHistory, boolean deleteOtherData) {
        Intent intent;
        if (deleteTempFiles || deleteHistory || deleteOtherData) {
            intent = new Intent("com.lanraria.android.watchdog.WAIT");
            intent.putExtra("waitUntil", SystemClock.uptimeMillis() + 60000L);
            this.hostView.getContext().sendBroadcast(intent);
        }
        if (deleteHistory) {
            try {
                this.webView.clearHistory();
            }
            catch (NullPointerException e) {
                android.util.Log.w("LanraRia", "could not clear history: " + e.getMessage());
            }
        }
        if (deleteTempFiles) {
            this.webView.clearCache(true);
        }
        if (deleteOtherData) {
            if (this.siteCoachFilter != null) {
                this.webView.clearMatches();
                this.urlFilter.clear();
                this.scriptFilter.clear();
                this.siteCoachFilter.clearCache();
            }
            this.webView.clearFormData();
            this.webView.clearSslPreferences();
        }
    }

    @Override
    public List<UrlRule> getCertificateWhitelist() {
        return this.certificateWhitelist.getRules();
    }

    @Override
    public Set<String> getContentFilterCategories() throws IOException {
        if (this.siteCoachFilter != null) {
            return this.siteCoachFilter.getAllowedCategories();
        }
        return this.contentFilterCategories;
    }

    @Override
    public String[] getContentFilterMechanisms() {
        // Returns an empty array when no filter exists; otherwise "domains" and/or "keywords" as
        // the filter reports them. Order is not fixed, since a HashSet collects them.
        HashSet<String> mechanisms = new HashSet<String>();
        if (this.siteCoachFilter != null) {
            if (this.siteCoachFilter.isFilterDomains()) {
                mechanisms.add("domains");
            }
            if (this.siteCoachFilter.isFilterKeywords()) {
                mechanisms.add("keywords");
            }
        }
        return mechanisms.toArray(new String[mechanisms.size()]);
    }

    @Override
    public boolean getFilterExternalResources() {
        return this.filterExternalResources;
    }

    @Override
    public String getLastPageStartedUrl() {
        return this.lastPageStartedUrl;
    }

    @Override
    public ObjectModel getObjectModel() {
        return this.objectModel;
    }

    @Override
    public int getPopupHandlingMode() {
        return this.webView.getSupportMultipleWindows() ? popupModeWindows : popupModeBlock;
    }

    @Override
    public List<UrlRule> getScriptFilter() {
        return this.scriptFilter.getRules();
    }

    @Override
    public List<UrlRule> getUrlFilter() {
        return this.urlFilter.getRules();
    }

    @Override
    public void goBack() {
        // Moves by the offset to the nearest allowed entry, so blocked pages in between are
        // skipped.
        this.webView.goBackOrForward(this.getHistoryOffset(true));
    }

    @Override
    public void goForward() {
        this.webView.goBackOrForward(this.getHistoryOffset(false));
    }

    @Override
    public String guessUrl(String unguessedUrl) {
        return URLUtil.guessUrl(unguessedUrl);
    }

    @Override
    public boolean isPageLoaded() {
        return this.pageLoaded;
    }

    @Override
    public boolean isScriptingAllowed(String url) {
        return this.scriptFilter.getRule(url).isAllowed();
    }

    /**
     * Access needs the URL filter to allow the URL and, when a content filter exists, a
     * classification that does not deny it; a null classification counts as allowed. The log flag
     * decides whether a denial is recorded by the filter.
     */
    @Override
    public boolean isUrlAccessAllowed(String url, boolean log) {
        boolean allowed = this.isUrlAllowedByFilter(url);
        if (allowed && this.siteCoachFilter != null) {
            Classification classification = this.siteCoachFilter.classify(url);
            if (classification != null && !classification.isAccessAllowed()) {
                if (log) {
                    this.siteCoachFilter.logResult(url, classification);
                }
                return false;
            }
            return allowed;
        }
        return allowed;
    }

    @Override
    public void lockdown() {
        // Disables zoom and wide viewport and swallows touches; lockedDown also changes how
        // dialogs and prompts are answered.
        this.lockedDown = true;
        this.webView.setSupportZoom(false);
        this.webView.setUseWideViewPort(false);
        this.hostView.setOnTouchListener(this.touchListener);
    }

    @Override
    public void navigate(String url, boolean logNavigation) {
        // Logs with code 1004 only when asked and allowed. setUrl repeats the check and handles a
        // block itself.
        if (logNavigation && this.isNavigationAllowed(url)) {
            Log.getInstance().info(Log.Tags.DEFAULT, 1004, String.format("Navigation: %s", url));
        }
        this.setUrl(url);
    }

    @Override
    public void ping(PingCallback callback) {
        // A destroyed web view cannot run script, so the caller gets its answer at once.
        if (this.webView.isDestroyed()) {
            callback.pong();
            return;
        }
        // Each ping gets a fresh id, and _lanraRia.pingCallback answers it and removes the entry.
        // If loadUrl throws, the caller still gets its pong and the entry is dropped.
        int pingId = this.pingCounter.incrementAndGet();
        this.pingCallbacks.put(pingId, callback);
        try {
            // Example: the third ping loads javascript:_lanraRia.pingCallback(3);.
            String code = String.format("javascript:%s.pingCallback(%s);", "_lanraRia", pingId);
            this.webView.loadUrl(code);
        }
        catch (Throwable e) {
            callback.pong();
            this.pingCallbacks.remove(pingId);
        }
    }

    @Override
    public int print(String jobName) {
        // Printing needs a print service and a host view that is an android WebView; otherwise it
        // throws UnsupportedOperationException. The result comes from print2.
        if (this.printManager == null) {
            throw new UnsupportedOperationException();
        }
        if (!(this.hostView instanceof WebView)) {
            throw new UnsupportedOperationException();
        }
        return this.printManager.print2((WebView)this.hostView, jobName);
    }

    /**
     * Each register method adds one ObjectModelListener identified by callback handle and context
     * id, so registering twice adds two entries. Each unregister method removes the first match
     * and throws IllegalArgumentException when none exists.
     */
    @Override
    public void registerConfirmListener(int callbackHandle, int contextID) {
        this.addListener(this.confirmListeners, callbackHandle, contextID);
    }

    @Override
    public void registerDownloadStartListener(int callbackHandle, int contextID) {
        this.addListener(this.downloadStartListeners, callbackHandle, contextID);
    }

    @Override
    public void registerErrorListener(int callbackHandle, int contextID) {
        this.addListener(this.errorListeners, callbackHandle, contextID);
    }

    @Override
    public void registerHideCustomViewListener(int callbackHandle, int contextID) {
        this.addListener(this.hideCustomViewListeners, callbackHandle, contextID);
    }

    @Override
    public void registerPageBlockedListener(int callbackHandle, int contextID) {
        this.pageBlockedListeners.add(new ObjectModelListener(callbackHandle, contextID));
    }

    @Override
    public void registerPageFinishedListener(int callbackHandle, int contextID) {
        this.addListener(this.pageFinishedListeners, callbackHandle, contextID);
    }

    @Override
    public void registerPageProgressListener(int callbackHandle, int contextID) {
        this.addListener(this.pageProgressListeners, callbackHandle, contextID);
    }

    @Override
    public void registerPageSecurityChangedListener(int callbackHandle, int contextID) {
        this.addListener(this.pageSecurityListeners, callbackHandle, contextID);
    }

    @Override
    public void registerPageStartedListener(int callbackHandle, int contextID) {
        this.addListener(this.pageStartedListeners, callbackHandle, contextID);
    }

    @Override
    public void registerPopupViewCreatedListener(int callbackHandle, int contextID) {
        this.addListener(this.popupViewListeners, callbackHandle, contextID);
    }

    @Override
    public void registerShowCustomViewListener(int callbackHandle, int contextID) {
        this.addListener(this.showCustomViewListeners, callbackHandle, contextID);
    }

    @Override
    public void releaseLockdown() {
        // Turns zoom and wide viewport back on and removes the touch-swallowing listener.
        this.lockedDown = false;
        this.webView.setSupportZoom(true);
        this.webView.setUseWideViewPort(true);
        this.hostView.setOnTouchListener(null);
    }

    @Override
    public void remove() {
        this.webView.loadUrl("about:blank");
        this.eventBus.unregister(this.eventHandlers);
        this.releaseObjectModel();
        this.clearCallbacks(this.confirmListeners);
        this.webView.removeJavascriptInterface(LANRARIA_JAVASCRIPT_INTERFACE);
        ViewParent viewParent = this.hostView.getParent();
        if (viewParent != null && viewParent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)viewParent;
            viewGroup.removeView(this.hostView);
        }
        this.webView.destroy();
        if (this.siteCoachFilter != null) {
            this.siteCoachFilter.close();
        }
    }

    @Override
    public void setCertificateWhitelist(List<UrlRule> whitelist) {
        this.certificateWhitelist = new UrlRuleSet(whitelist, false);
    }

    @Override
    public void setContentFilterCategories(Set<String> categories) throws IOException {
        // The set is stored before it is pushed into an existing filter. An IOException from the
        // filter reaches the caller after the set has already been stored.
        this.contentFilterCategories = categories;
        if (this.siteCoachFilter != null) {
            this.siteCoachFilter.setCategories(categories);
        }
    }

    @Override
    public void setContentFilterMechanisms(String[] mechanisms) {
        // With neither "domains" nor "keywords", the filter and its bridge are dropped. A new
        // filter starts from the stored categories. If construction throws IOException, the
        // previous filter stays in place and the error is passed on to the caller.
        List<String> list = Arrays.asList(mechanisms);
        boolean domains = list.contains("domains");
        boolean keywords = list.contains("keywords");
        if (!domains && !keywords) {
            this.siteCoachFilter = null;
            this.webView.removeJavascriptInterface("sitecoach");
        } else {
            try {
                this.siteCoachFilter = new SiteCoachFilter(this.hostView.getContext(), domains, keywords, this.contentFilterCategories);
                if (keywords) {
                    this.webView.addJavascriptInterface(new SiteCoachBridge(), "sitecoach");
                }
            }
            catch (IOException ioException) {
                throw new RuntimeException(ioException);
            }
        }
    }

    @Override
    public void setFilterExternalResources(boolean filterExternalResources) {
        this.filterExternalResources = filterExternalResources;
    }

    @Override
    public void setPopupHandlingMode(int mode) {
        // Any mode other than popupModeWindows (0) turns multiple-window support off.
        this.webView.setSupportMultipleWindows(mode == popupModeWindows);
    }

    @Override
    public void setScriptFilter(List<UrlRule> safeUrls) {
        this.scriptFilter = new UrlRuleSet(safeUrls, true);
    }

    /**
     * Loads the URL only if allowed; otherwise it logs and notifies block listeners without
     * touching the current page.
     */
    @Override
    public void setUrl(String url) {
        if (this.isNavigationAllowed(url)) {
            this.webView.loadUrl(url);
        } else {
            Log.getInstance().info(Log.Tags.DEFAULT, 0, String.format("According to the surf area rules the navigation to %s was canceled.", url));
            this.notifyPageBlocked(url);
        }
    }

    @Override
    public void setUrlFilter(List<UrlRule> urlFilter) {
        this.urlFilter = new UrlRuleSet(urlFilter, true);
    }

    @Override
    public void unregisterConfirmListener(int callbackHandle, int contextID) {
        this.removeListener(this.confirmListeners, callbackHandle, contextID);
    }

    @Override
    public void unregisterDownloadStartListener(int callbackHandle, int contextID) {
        this.removeListener(this.downloadStartListeners, callbackHandle, contextID);
    }

    @Override
    public void unregisterErrorListener(int callbackHandle, int contextID) {
        this.removeListener(this.errorListeners, callbackHandle, contextID);
    }

    @Override
    public void unregisterHideCustomViewListener(int callbackHandle, int contextID) {
        this.removeListener(this.hideCustomViewListeners, callbackHandle, contextID);
    }

    @Override
    public void unregisterPageBlockedListener(int callbackHandle, int contextID) {
        this.pageBlockedListeners.remove(this.findObjectModelListener(this.pageBlockedListeners, callbackHandle, contextID));
    }

    @Override
    public void unregisterPageFinishedListener(int callbackHandle, int contextID) {
        this.removeListener(this.pageFinishedListeners, callbackHandle, contextID);
    }

    @Override
    public void unregisterPageProgressListener(int callbackHandle, int contextID) {
        this.removeListener(this.pageProgressListeners, callbackHandle, contextID);
    }

    @Override
    public void unregisterPageSecurityChangedListener(int callbackHandle, int contextID) {
        this.removeListener(this.pageSecurityListeners, callbackHandle, contextID);
    }

    @Override
    public void unregisterPageStartedListener(int callbackHandle, int contextID) {
        this.removeListener(this.pageStartedListeners, callbackHandle, contextID);
    }

    @Override
    public void unregisterPopupViewCreatedListener(int callbackHandle, int contextID) {
        this.removeListener(this.popupViewListeners, callbackHandle, contextID);
    }

    @Override
    public void unregisterShowCustomViewListener(int callbackHandle, int contextID) {
        this.removeListener(this.showCustomViewListeners, callbackHandle, contextID);
    }

    /**
     * Returns the first entry whose handle and context id both match; there is no fallback when
     * nothing matches.
     */
    @Override
    public ObjectModelListener findObjectModelListener(List<ObjectModelListener> listeners, int callbackHandle, int contextID) {
        for (ObjectModelListener listener : listeners) {
            if (listener.callbackHandle != callbackHandle || listener.contextID != contextID) continue;
            return listener;
        }
        throw new IllegalArgumentException("findObjectModelListener: could not find listener.");
    }

    // Offset to the nearest history entry in the given direction that the surf area rules allow, 0 if none.
    private int getHistoryOffset(boolean backwards) {
        // Works on a snapshot of the back/forward list. Example: with entries [A, B, C], C current
        // and B blocked, a backward search starts at index 1, refuses B, moves the offset to -2,
        // accepts A and returns -2. It returns 0 with no current entry, no neighbour, a null item
        // or no allowed entry.
        WebBackForwardListInterface history = this.webView.cloneBackForwardList();
        int step = backwards ? -1 : 1;
        int currentIndex = history.getCurrentIndex();
        if (currentIndex == -1) {
            return 0;
        }
        int newIndex = currentIndex + step;
        if (newIndex > history.getSize() - 1 || newIndex < 0) {
            return 0;
        }
        int offset = step;
        for (int index = newIndex; index >= 0; index += step) {
            WebHistoryItemInterface item = history.getItemAtIndex(index);
            if (item == null) {
                return 0;
            }
            String url = item.getUrl();
            // Passing false keeps the scan from recording classification denials for pages it only
            // passes over.
            if (this.isUrlAccessAllowed(url, false)) {
                return offset;
            }
            offset += step;
        }
        return 0;
    }

    private boolean isNavigationAllowed(String url) {
    	// Navigation checks pass true, so classification denials are recorded.
    	return this.isUrlAccessAllowed(url, true);
    }

    private boolean isUrlAllowedByFilter(String url) {
        return this.urlFilter.getRule(url).isAllowed();
    }

    private void addListener(List<ObjectModelListener> listeners, int callbackHandle, int contextID) {
        synchronized (listeners) {
            listeners.add(new ObjectModelListener(callbackHandle, contextID));
        }
    }

    /**
     * Entries whose context has no live object model are skipped, not removed. The args are passed
     * through unchanged as callback arguments.
     */
    private void notifyListeners(List<ObjectModelListener> listeners, Object ... args) {
        for (ObjectModelListener listener : listeners) {
            ObjectModel model = this.applicationManager.getObjectModel(listener.getContextID());
            if (model == null) continue;
            model.sendCallback(listener.getCallbackHandle(), null, args);
        }
    }

    /**
     * Releases the model through the app instance by its context id and forgets its URL; does
     * nothing when no model is held.
     */
    private void releaseObjectModel() {
        if (this.objectModel != null) {
            this.applicationManager.releaseObjectModel(this.objectModel.getContextID());
            this.objectModel = null;
            this.objectModelUrl = null;
        }
    }

    /**
     * Creates a fresh model for this web view and records the URL it belongs to, which
     * onPageStarted compares against.
     */
    private void acquireObjectModel(String url) {
        this.objectModel = this.applicationManager.createObjectModel(this.webView);
        this.objectModelUrl = url;
    }

    private void clearGeolocationDialog(@SuppressWarnings("unused") DialogInterface dialog) {
        this.geolocationDialog = null;
    }

    private void removeAlertDialog(final AlertDialog alertDialog, @SuppressWarnings("unused") DialogInterface dialogInterface) {
        synchronized (this.alertDialogs) {
            this.alertDialogs.remove(alertDialog);
        }
    }

    private void removePermissionDialog(final PermissionRequest permissionRequest, @SuppressWarnings("unused") DialogInterface dialogInterface) {
        synchronized (this.permissionDialogs) {
            this.permissionDialogs.remove(permissionRequest);
        }
    }

    private void notifyPageBlocked(String url) {
        this.notifyListeners(this.pageBlockedListeners, url);
    }

    private void showCustomView(View view, WebChromeClientInterface.CustomViewCallback callback) {
        // Creates a container through the factory and registers its id with the object-model
        // views. It then places the page's view inside that container, which clears any older
        // content first.
        Integer viewId = this.customViewId = this.customViewFactory.create();
        this.objectModelViews.add(viewId);
        ((CustomViewContainer)this.viewManager.findView(this.customViewId)).showView(view, callback);
    }

    private void removeCustomView() {
        // Removes the container from the view manager and the object-model views and then forgets
        // the id; does nothing when none is shown.
        if (this.customViewId != null) {
            this.viewManager.remove(this.customViewId);
            this.objectModelViews.remove(this.customViewId);
            this.customViewId = null;
        }
    }

    /**
     * Removes the pending result listener that onJsConfirm may have attached under each confirm
     * listener's handle.
     */
    private void clearCallbacks(List<ObjectModelListener> listeners) {
        for (ObjectModelListener listener : listeners) {
            ObjectModel model = this.applicationManager.getObjectModel(listener.getContextID());
            if (model == null) continue;
            model.removeCallbackResultListener(listener.getCallbackHandle());
        }
    }

    /**
     * The dialog is tracked before it is shown, and its dismiss listener untracks it; the idle
     * handler cancels whatever is still tracked. This call sets the dismiss listener, so a
     * builder's own dismiss listener would be replaced.
     */
    private void showAlertDialog(final AlertDialog alertDialog) {
        synchronized (this.alertDialogs) {
            this.alertDialogs.add(alertDialog);
            alertDialog.setOnDismissListener(dialogInterface -> KioskWebView.this.removeAlertDialog(alertDialog, dialogInterface));
            alertDialog.show();
        }
    }

    /**
     * Same pattern as showAlertDialog, but keyed by the permission request so a withdrawn request
     * can find its prompt.
     */
    private void showPermissionDialog(final PermissionRequest permissionRequest, final AlertDialog alertDialog) {
        synchronized (this.permissionDialogs) {
            this.permissionDialogs.put(permissionRequest, alertDialog);
            alertDialog.setOnDismissListener(dialogInterface -> KioskWebView.this.removePermissionDialog(permissionRequest, dialogInterface));
            alertDialog.show();
        }
    }

    private void removeListener(List<ObjectModelListener> listeners, int callbackHandle, int contextID) {
        synchronized (listeners) {
            listeners.remove(this.findObjectModelListener(listeners, callbackHandle, contextID));
        }
    }

    private void updateSecurityState(String url) {
        try {
            URL parsedUrl = new URL(url);
            String urlHost = parsedUrl.getHost();
            String urlProtocol = parsedUrl.getProtocol();
            if (!this.currentHost.equals(urlHost) || !this.currentProtocol.equals(urlProtocol)) {
                if (urlProtocol.equals("https")) {
                    if (this.sslErrorHosts.contains(urlHost)) {
                        this.setSecurityState(-1);
                    } else {
                        this.setSecurityState(1);
                    }
                } else {
                    this.setSecurityState(0);
                }
                this.currentHost = urlHost;
                this.currentProtocol = urlProtocol;
            }
        }
        catch (MalformedURLException ex) {
        }
    }

    private void setSecurityState(int state) {
        // Listeners get "unsecure", "normal" or "secure" only when the value changes; the new
        // value is stored in every case.
        if (this.securityState != state) {
            switch (state) {
                case INSECURE: {
                    this.notifyListeners(this.pageSecurityListeners, "unsecure");
                    break;
                }
                case NORMAL: {
                    this.notifyListeners(this.pageSecurityListeners, "normal");
                    break;
                }
                case SECURE: {
                    this.notifyListeners(this.pageSecurityListeners, "secure");
                }
            }
        }
        this.securityState = state;
    }

    private void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        String guessedFileName = KioskWebView.guessFileName(url, contentDisposition, mimetype);
        String guessedMimeType = this.setGuessedMimeType(guessedFileName, mimetype);
        // Listener arguments, in order: URL, user agent, raw Content-Disposition, guessed MIME
        // type, content length, guessed file name.
        this.notifyListeners(this.downloadStartListeners, url, userAgent, contentDisposition, guessedMimeType, contentLength, guessedFileName);
    }

    /**
     * Prefers the MIME type of the file name's last extension. The given type is kept when there
     * is no dot, when the dot is the last character, or when the extension is unknown; for
     * example, "notes." keeps the given type.
     */
    private String setGuessedMimeType(String fileName, String mimeType) {
        String guessedMimeType = mimeType;
        int iEx = fileName.lastIndexOf(46);
        if (iEx >= 0 && iEx + 1 < fileName.length() && (guessedMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(iEx + 1))) == null) {
            guessedMimeType = mimeType;
        }
        return guessedMimeType;
    }

    /**
     * The name comes from Content-Disposition, else from the last path segment of the decoded URL
     * without its query, else it is "downloadfile". The extension is then reconciled with the
     * content type.
     */
    private static String guessFileName(String url, String contentDisposition, String contentType) {
        String fileName = null;
        String extension = null;
        if (contentDisposition != null) {
            fileName = KioskWebView.extractFileName(contentDisposition);
            if (fileName != null) {
                // Only the part after the last '/' is kept; for example, "dir/a.pdf" gives
                // "a.pdf".
                int index = fileName.lastIndexOf(47) + 1;
                if (index > 0) {
                    fileName = fileName.substring(index);
                }
            }
        }
        if (fileName == null) {
            String decodedUrl = Uri.decode(url);
            if (decodedUrl != null) {
                int queryIndex = decodedUrl.indexOf(63);
                if (queryIndex > 0) {
                    decodedUrl = decodedUrl.substring(0, queryIndex);
                }
                if (!decodedUrl.endsWith("/")) {
                    int slashIndex = decodedUrl.lastIndexOf(47) + 1;
                    if (slashIndex > 0) {
                        fileName = decodedUrl.substring(slashIndex);
                    }
                }
            }
        }
        if (fileName == null) {
            fileName = "downloadfile";
        }
        // The first dot splits base and extension, so "a.tar.gz" has base "a" and keeps ".tar.gz"
        // unless the content type replaces it.
        int dotIndex = fileName.indexOf(46);
        // With no dot, the extension comes from the content type. When no extension is mapped,
        // text/html gives ".html", other text/ types give ".txt" and anything else gives ".bin";
        // for example, "data" with a null type becomes "data.bin".
        if (dotIndex < 0) {
            if (contentType != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
                if (extension != null) {
                    extension = "." + extension;
                }
            }
            if (extension == null) {
                if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("text/")) {
                    extension = contentType.equalsIgnoreCase("text/html") ? ".html" : ".txt";
                } else {
                    extension = ".bin";
                }
            }
        } else {
            // With a dot, the extension is replaced only when the last extension's type is known
            // and differs from the content type, and the content type maps to an extension.
            // Otherwise the name's own extension is kept.
            if (contentType != null) {
                int lastDotIndex = fileName.lastIndexOf(46);
                String typeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(lastDotIndex + 1));
                if (typeFromExtension != null && !typeFromExtension.equalsIgnoreCase(contentType)) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
                    if (extension != null) {
                        extension = "." + extension;
                    }
                }
            }
            if (extension == null) {
                extension = fileName.substring(dotIndex);
            }
            fileName = fileName.substring(0, dotIndex);
        }
        return fileName + extension;
    }

    private static String extractFileName(String contentDisposition) {
        // Tries the attachment form before the inline form and returns null when neither matches.
        // Example: attachment; filename="r.pdf" gives r.pdf.
        try {
            Matcher matcher = attachmentPattern.matcher(contentDisposition);
            if (matcher.find()) {
                return matcher.group(2);
            }
            Matcher matcher2 = inlinePattern.matcher(contentDisposition);
            if (matcher2.find()) {
                return matcher2.group(2);
            }
        }
        catch (IllegalStateException ex) {
        }
        return null;
    }

    /**
     * Percent-encodes '[', ']' and '|' with their lowercase hex codes. Other characters pass
     * unchanged, and a path without them is returned as is. Example: "/a[1]" becomes "/a%5b1%5d".
     */
    private static String escapeBrackets(String path) {
        boolean foundBrackets = false;
        for (char c : path.toCharArray()) {
            if (c != '[' && c != ']' && c != '|') continue;
            foundBrackets = true;
            break;
        }
        if (!foundBrackets) {
            return path;
        }
        StringBuilder bob = new StringBuilder("");
        for (char c : path.toCharArray()) {
            if (c == '[' || c == ']' || c == '|') {
                bob.append('%');
                bob.append(Integer.toHexString(c));
                continue;
            }
            bob.append(c);
        }
        return bob.toString();
    }

    public static Uri parseWebAddress(String url) {
        // Parses the address with WebAddress, escapes its path, and reparses the rebuilt string as
        // a Uri.
        WebAddress address = new WebAddress(url);
        address.setPath(KioskWebView.escapeBrackets(address.getPath()));
        return Uri.parse(address.toString());
    }

    /**
     * Bus subscriber registered in the constructor and unregistered in remove().
     */
    private EventHandlers eventHandlers;



    /**
     * Full-size frame hosting one fullscreen view from the page, together with the callback that
     * must be told when that view is hidden.
     */
    class CustomViewContainer extends FrameLayout implements Removable {
        WebChromeClientInterface.CustomViewCallback customViewCallback = null;

        public CustomViewContainer(Context context) {
            super(context);
        }

        /**
         * Empties the container and tells the page once that its view is hidden, since the
         * callback is cleared after use. It then redraws the container and relayouts the host
         * view.
         */
        public void clearCustomView() {
            this.removeAllViews();
            if (this.customViewCallback != null) {
                this.customViewCallback.onCustomViewHidden();
                this.customViewCallback = null;
            }
            this.postInvalidate();
            KioskWebView.this.hostView.postInvalidate();
            KioskWebView.this.hostView.requestLayout();
        }

        public void showView(View view, WebChromeClientInterface.CustomViewCallback callback) {
            // Any current view is cleared first, so the previous callback is notified before the
            // new view fills the frame.
            this.clearCustomView();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            this.addView(view, layoutParams);
            this.customViewCallback = callback;
        }

        @Override
        public void remove() {
            this.clearCustomView();
        }
    }

    /**
     * Factory used by showCustomView; each view it creates is a CustomViewContainer on the host
     * view's context.
     */
    class CustomViewFactory
    extends ViewFactory {
        CustomViewFactory(ViewManager viewManager) {
            super(viewManager);
        }

        @Override
        protected View createView(int viewID, ViewParent parent) {
            return new CustomViewContainer(KioskWebView.this.hostView.getContext());
        }
    }

    /**
     * Script-facing receiver for the sitecoach script, registered only while keyword filtering is
     * on.
     */
    private class SiteCoachBridge
    implements SiteCoachJavaScriptInterface {
        private SiteCoachBridge() {
        }

        @Override
        @JavascriptInterface
        @org.chromium.content.browser.JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void onPageLoad(String parentUrl, String url, String title, String keywords, String body) {
            // The filter may have been dropped since the script ran, in which case the report is
            // ignored.
            if (KioskWebView.this.siteCoachFilter == null) {
                return;
            }
            KioskWebView.this.siteCoachFilter.updateSite(new PageInfo(parentUrl, url, title, keywords, body));
            // The classifier is updated on the calling thread. The block check then runs on the UI
            // thread, where the web view's URL is read.
            KioskWebView.this.uiThread.run(() -> this.enforceUrlAllowed());
        }

        private void enforceUrlAllowed() {
            String url = KioskWebView.this.webView.getUrl();
            // Blocks the current URL at most once: a URL equal to blockedUrl is skipped, so
            // reports from its frames do not trigger repeated goBack calls.
            if ((KioskWebView.this.blockedUrl == null || !KioskWebView.this.blockedUrl.equals(url)) && !KioskWebView.this.isNavigationAllowed(url)) {
                KioskWebView.this.blockedUrl = url;
                KioskWebView.this.notifyPageBlocked(url);
                KioskWebView.this.goBack();
            }
        }
    }

    class EventHandlers {
        EventHandlers() {
        }

        @Subscribe
        public void handleUserIdleStateChangedEvent(UserIdleEvent event) {
            // When the user goes idle, each tracked alert and permission dialog and the
            // geolocation prompt are cancelled. Where a cancel listener is set, it answers the
            // waiting page with cancel or deny.
            if (!event.isUserActive()) {
                synchronized (alertDialogs) {
                    for (AlertDialog dialog : alertDialogs) {
                        dialog.cancel();
                    }
                    alertDialogs.clear();
                }
                synchronized (permissionDialogs) {
                    for (AlertDialog dialog : permissionDialogs.values()) {
                        dialog.cancel();
                    }
                    permissionDialogs.clear();
                }
                if (KioskWebView.this.geolocationDialog != null) {
                    KioskWebView.this.geolocationDialog.cancel();
                    KioskWebView.this.geolocationDialog = null;
                }
            }
        }
    }

    /**
     * Exposed to page scripts as _lanraRia. A page first calls createObjectModel and keeps the
     * returned handle, because invokeHostRpc accepts only that handle.
     */
    private class LanraRiaBridge
    implements LanraRiaInterface {
        private ObjectModelInterface objectModelInterface;
        private int contextHandle;

        private LanraRiaBridge() {
        }

        @Override
        @JavascriptInterface
        @org.chromium.content.browser.JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public int createObjectModel() throws Exception {
            // The model is built on the UI thread and only for a URL the script filter allows;
            // each successful call replaces the previous model and handle.
            this.objectModelInterface = this.getObjectModelInterface();
            if (this.objectModelInterface == null) {
                throw new Exception("object model access not allowed");
            }
            // A fresh random handle, which invokeHostRpc compares against; any int value is
            // possible, negative ones included.
            this.contextHandle = new SecureRandom().nextInt();
            return this.contextHandle;
        }

        @Override
        @JavascriptInterface
        @org.chromium.content.browser.JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public int getContextID() {
            // Meaningful only after createObjectModel has succeeded, since that call sets the
            // interface.
            return this.objectModelInterface.getContextID();
        }

        @Override
        @JavascriptInterface
        @org.chromium.content.browser.JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String getLanraRiaObjectModelCode() {
            // Reads lanraRia/lanraRia.js from assets line by line, ending each line with the
            // platform line separator; returns null when the asset cannot be read.
            AssetManager assetManager = KioskWebView.this.context.getAssets();
            try {
                InputStream is = assetManager.open("lanraRia/lanraRia.js");
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append(System.getProperty("line.separator"));
                }
                return sb.toString();
            }
            catch (IOException ex) {
                return null;
            }
        }

        @Override
        @JavascriptInterface
        @org.chromium.content.browser.JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String invokeHostRpc(final int id, final String jsonString) throws InterruptedException {
            // Calls with any other handle are refused with InterruptedException.
            if (id != this.contextHandle) {
                throw new InterruptedException("object model access not allowed");
            }
            return this.objectModelInterface.invokeHostRpc(jsonString);
        }

        private ObjectModelInterface getObjectModelInterface() throws Exception {
            return KioskWebView.this.uiThread.invokeMethod(this::createObjectModelInterface);
        }

        private ObjectModelInterface createObjectModelInterface() throws Exception {
            // Runs on the UI thread: reads the current URL and, if scripting is allowed, replaces
            // the held model with one tied to that URL. Null tells createObjectModel to refuse.
            String url = KioskWebView.this.webView.getUrl();
            if (KioskWebView.this.isScriptingAllowed(url)) {
                KioskWebView.this.releaseObjectModel();
                KioskWebView.this.acquireObjectModel(url);
                return KioskWebView.this.objectModel.getJavascriptInterface();
            }
            return null;
        }

        @Override
        @JavascriptInterface
        @org.chromium.content.browser.JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void pingCallback(int pingID) {
            // Answers a pending ping and removes it; unknown or already answered ids are ignored.
            PingCallback callback = KioskWebView.this.pingCallbacks.get(pingID);
            if (callback != null) {
                callback.pong();
                KioskWebView.this.pingCallbacks.remove(pingID);
            }
        }

        @Override
        @JavascriptInterface
        @org.chromium.content.browser.JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void dispatchHostCallbackResult(int handle, String resultString, String errorString) {
            // Passes a script's callback result to the object-model interface set by
            // createObjectModel.
            this.objectModelInterface.dispatchHostCallbackResult(handle, resultString, errorString);
        }
    }
}
