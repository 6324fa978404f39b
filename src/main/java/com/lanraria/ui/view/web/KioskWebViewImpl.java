/*
 * Wraps an embedded web view for kiosk use: every navigation, history step and sub-resource
 * request is checked against replaceable rule filters and, when enabled, a SiteCoach classifier,
 * and blocked attempts are reported. Page events from the chrome, download and view clients go to
 * object-model listeners, each stored as a callback handle plus context ID and delivered through
 * the object model the host finds for that ID. A JavaScript bridge creates one object model per
 * page URL on request, and onPageStarted drops it when a different URL starts loading. The
 * lockedDown flag makes dialogs (alert, confirm, unload, auth, SSL, geolocation) answer themselves
 * and swallows touch input. Custom views such as fullscreen video are shown in a separate
 * container registered with the view manager.
 */
package com.lanraria.ui.view.web;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lanraria.android.R;
import com.lanraria.apps.ObjectModelHost;
import com.lanraria.browser.filter.RuleFilter;
import com.lanraria.browser.filter.UrlRule;
import com.lanraria.browser.sitecoach.PageClassification;
import com.lanraria.browser.sitecoach.SiteCoach;
import com.lanraria.browser.sitecoach.SiteCoachPage;
import com.lanraria.core.AssetResolver;
import com.lanraria.core.AuthStore;
import com.lanraria.printing.PrintManager;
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.chromium.base.ThreadUtils;
import org.chromium.content.browser.JavascriptInterface;

public class KioskWebViewImpl implements KioskWebView {

	/**
	 * Credentials typed into the HTTP auth dialog are saved here and offered again for later
	 * requests with the same host and realm.
	 */
	AuthStore authStore;
	LanraRiaInterface lanraRiaBridge;
	WebViewInterface webViewInterface;
	CustomViewFactory customViewFactory;
	UIThread uiThread;

	/**
	 * The URL filter decides both navigation and, while filterExternalResourcesFlag is set,
	 * sub-resource access. Setters replace these filters whole instead of editing them. The second
	 * constructor argument is true for the URL and script filters and false for the certificate
	 * whitelist.
	 */
	RuleFilter urlFilter;
	RuleFilter scriptFilter;
	RuleFilter certificateFilter;
	PrintManager printManager;
	View webView;

	/**
	 * Each list holds handle and context ID pairs; notifyListeners skips any pair whose object
	 * model the host can no longer find, so stale entries cost nothing but a lookup.
	 */
	List<ObjectModelListener> errorListeners = new ArrayList<ObjectModelListener>();
	List<ObjectModelListener> confirmListeners = new ArrayList<ObjectModelListener>();

	List<ObjectModelListener> pageFinishedListeners = new ArrayList<ObjectModelListener>();
	List<ObjectModelListener> pageStartedListeners = new ArrayList<ObjectModelListener>();
	List<ObjectModelListener> pageBlockedListeners = new ArrayList<ObjectModelListener>();
	List<ObjectModelListener> showCustomViewListeners = new ArrayList<ObjectModelListener>();
	List<ObjectModelListener> hideCustomViewListeners = new ArrayList<ObjectModelListener>();
	List<ObjectModelListener> pageProgressListeners = new ArrayList<ObjectModelListener>();
	List<ObjectModelListener> downloadStartListeners = new ArrayList<ObjectModelListener>();
	List<ObjectModelListener> securityChangedListeners = new ArrayList<ObjectModelListener>();

	/**
	 * When true, shouldInterceptRequest also runs every sub-resource URL through the URL filter
	 * and answers refused ones with the bundled blocked page.
	 */
	private boolean filterExternalResourcesFlag = true;

	/**
	 * The geolocation prompt that is currently open, kept so onGeolocationPermissionsHidePrompt
	 * can dismiss it and clear the reference.
	 */
	AlertDialog geolocationDialog;

	/**
	 * While set, dialogs are answered automatically (alerts and unload confirmed, auth and SSL
	 * cancelled, geolocation denied) and touch input is consumed.
	 */
	boolean lockedDown = false;
	/**
	 * Kept so that a SiteCoach built later by setContentFilterMechanisms starts with these
	 * categories; while a SiteCoach exists the getter reads from it instead.
	 */
	Set<String> contentFilterCategories = new HashSet<String>();

	// -1: unsecure, 0: normal, 1: secure
	int securityState = 0;
	/**
	 * URL of the most recent onPageStarted. It decides whether an SSL error concerns the main
	 * page, and it is returned by getLastPageStartedUrl.
	 */
	String desiredUrl;
	/**
	 * Last URL blocked after SiteCoach judged a loaded page. onPageStarted resets it, so the same
	 * URL is blocked and reported only once per load even if several frames report.
	 */
	String blockedUrl;
	/**
	 * URL the current objectModel was created for; null whenever objectModel is null.
	 */
	String objectModelUrl;
	ObjectModelHost objectModelHost;
	ObjectModel objectModel;
	/**
	 * Both start empty so that the first parseable URL always differs and triggers a security
	 * evaluation.
	 */
	String currentHost = "";
	String currentProtocol = "";
	/**
	 * Hosts whose main page raised an SSL error that the whitelist did not cover; later https
	 * pages on them are rated -1 instead of 1.
	 */
	HashSet<String> untrustedSslHosts = new HashSet<String>();
	AssetResolver assetResolver;
	/**
	 * Consumes every touch event by returning true; lockdown installs it and releaseLockdown
	 * removes it.
	 */
	View.OnTouchListener touchBlocker;
	ViewManager viewManager;
	ObjectModelViews objectModelViews;
	/**
	 * View-manager ID of the container holding the current custom view, or null when none is
	 * shown.
	 */
	Integer customViewId;
	boolean forceSoftwareRendering = false;
	boolean allowInsecureHttpAuth = false;

	/**
	 * Null when no content filter mechanism is enabled; otherwise it classifies URLs and page
	 * content for isUrlAccessAllowed and the SiteCoach bridge.
	 */
	SiteCoach siteCoach;

	/**
	 * Wires the view: stores collaborators, installs the "_lanraRia" bridge and the chrome,
	 * download and view clients. All three filters start with empty rule lists until their setters
	 * are called.
	 */
	public KioskWebViewImpl(Context context,
							final ObjectModelHost host, AuthStore authStore,
			ViewManager viewManager, ObjectModelViews objectModelViews,
			UIThread uiThread, PrintManager printManager,
			WebViewInterface wvi, View webView, boolean logWebviewActivity, boolean forceSoftwareRendering, boolean allowInsecureHttpAuth) {
		this.webView = webView;
		this.webViewInterface = wvi;
		this.authStore = authStore;
		this.forceSoftwareRendering = forceSoftwareRendering;
		this.allowInsecureHttpAuth = allowInsecureHttpAuth;

		touchBlocker = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};

		// scroll bars as overlays
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Requests focus so key input reaches the page without the user touching it first.
		webView.requestFocusFromTouch();

		assetResolver = new AssetResolver();

		// globals
		objectModelHost = host;
		this.viewManager = viewManager;
		// Empty rule lists here; setUrlFilter, setScriptFilter and setCertificateWhitelist swap in
		// real rules later.
		urlFilter = new RuleFilter(new ArrayList<UrlRule>(), true);
		scriptFilter = new RuleFilter(new ArrayList<UrlRule>(), true);
		certificateFilter = new RuleFilter(new ArrayList<UrlRule>(), false);
		customViewFactory = new CustomViewFactory(viewManager);
		this.objectModelViews = objectModelViews;

		// set up the bridges for javascript calls
		lanraRiaBridge = new LanraRiaBridge();
		this.uiThread = uiThread;
		this.printManager = printManager;
		this.includeWebViewLogs = logWebviewActivity;

		// add site kiosk bridge
		wvi.addJavascriptInterface(lanraRiaBridge, "_lanraRia");

		// Chrome client: dialogs, storage quotas, console logging, progress and custom views.
		wvi.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebViewInterface view, String title) {
				// inject the SiteCoach script via the "javascript" scheme
				if (siteCoach != null) {
					// The script is loaded as a javascript: URL so it runs inside the current page
					// and reports through the "sitecoach" bridge, which setContentFilterMechanisms
					// adds only when keyword filtering is enabled.
					if (siteCoach.isKeywordFilterEnabled()) {
						view.loadUrl(siteCoachScript);
					}
				}
				super.onReceivedTitle(view, title);
			}

			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
					long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// The quota becomes 5 * 1024 * 1024 = 5,242,880 bytes whatever the estimatedSize
				// asked for.
				long FIVE_MEGABYTE = 5 * 1024 * 1024;
				quotaUpdater.updateQuota(FIVE_MEGABYTE);
			}

			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
																					 WebStorage.QuotaUpdater quotaUpdater) {
				// The cache quota is raised to 5 MiB only when less is needed; for spaceNeeded of
				// 8,000,000 bytes nothing is updated here and the request is passed on to super
				// unchanged.
				long FIVE_MEGABYTE = 5 * 1024 * 1024;
				//set "Quota" to 5 Megabyte
				if (spaceNeeded < FIVE_MEGABYTE)
					quotaUpdater.updateQuota(FIVE_MEGABYTE);
				super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Returning true marks the message handled; includeWebViewLogs is passed along to
				// the logger.
				Log.logConsoleMessage("SK-Web", 1013, consoleMessage, includeWebViewLogs);
				return true;
			}


			@Override
			public void getVisitedHistory(ValueCallback<String[]> callback) {
				// An empty array gives the page no visited-link history.
				String[] visitedLinks = {};
				callback.onReceiveValue(visitedLinks);
			}

			@Override
			public void onGeolocationPermissionsHidePrompt() {
				if (geolocationDialog != null) {
					geolocationDialog.dismiss();
					geolocationDialog = null;
				}
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

				// Locked down, the origin is denied at once and the decision is not retained.
				if (lockedDown) {
					callback.invoke(origin, false, false);
					return;
				}

				// The checkbox state becomes the retain argument of the callback for both buttons.
				final CheckBox cb = new CheckBox(webView.getContext());
				cb.setText(R.string.geolocations_remember);
				cb.setPadding(37, 0, 0, 0);
				cb.setBackgroundDrawable(null);

				// Stored in the field so a hide-prompt call can close it; a new prompt overwrites
				// any earlier reference.
				geolocationDialog = new AlertDialog.Builder(webView.getContext())
					.setTitle(R.string.geolocations_title)
					.setMessage(String.format(webView.getContext().getString(R.string.geolocations_message), origin))
					.setCancelable(true)
					.setView(cb)
					.setPositiveButton(R.string.geolocations_allow, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							callback.invoke(origin, true, cb.isChecked());
						}
					})
					.setNegativeButton(R.string.geolocations_deny, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							callback.invoke(origin, false, cb.isChecked());
						}
					})
					.create();

				geolocationDialog.show();
			}

			@Override
			public boolean onJsAlert(WebViewInterface view, String url, String message, final WebChromeClientInterface.JsResult result) {

				// Auto-confirming lets page script waiting on the alert continue without user
				// input.
				if (lockedDown) {
					result.confirm();
				} else {
					new AlertDialog.Builder(webView.getContext())
							.setTitle(android.R.string.dialog_alert_title)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									result.cancel();
								}
							})
							.setCancelable(true)
							.create()
							.show();
				}

				// Returning true tells the view the alert is handled here, so every path above
				// must end in confirm or cancel.
				return true;
			}

			@Override
			public void onProgressChanged(WebViewInterface view, int newProgress) {
				notifyListeners(pageProgressListeners, newProgress);
			}

			@Override
			public boolean onJsBeforeUnload(WebViewInterface view, String url, String message, final WebChromeClientInterface.JsResult result) {

				// Confirming the unload lets the navigation away from the page proceed.
				if (lockedDown) {
					result.confirm();
				} else {
					new AlertDialog.Builder(webView.getContext())
							.setTitle(R.string.onbeforeunload_title)
							.setMessage(String.format("%s\n\n%s", message, webView.getContext().getString(R.string.onbeforeunload_message)))
							.setPositiveButton(R.string.onbeforeunload_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							})
							.setNegativeButton(R.string.onbeforeunload_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.cancel();
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									result.cancel();
								}
							})
							.setCancelable(true)
							.create()
							.show();
				}

				return true;
			}

			@Override
			public boolean onJsConfirm(WebViewInterface view, String url, String message, final WebChromeClientInterface.JsResult jsResult) {

				// Only the first listener whose object model still exists is asked; its
				// asynchronous Boolean answer confirms or cancels, an error cancels, and the
				// method returns at once without a local dialog.
				for (final ObjectModelListener listener : confirmListeners) {
					ObjectModel objectModel = objectModelHost.findObjectModel(listener.getContextID());
					if (objectModel != null) {
						objectModel.sendCallback(listener.getCallbackHandle(), new ObjectModel.ResponseListener<Boolean>() {
							@Override
							public void onResult(Boolean result) {
								if (result)
									jsResult.confirm();
								else
									jsResult.cancel();
							}

							@Override
							public void onError(Exception result) {
								jsResult.cancel();
							}
						}, url, message);
						return true;
					}
				}

				// Reached only when no listener had a live object model; locked down, the confirm
				// is accepted automatically.
				if (lockedDown) {
					jsResult.confirm();
				} else {
					new AlertDialog.Builder(webView.getContext())
							.setTitle(android.R.string.dialog_alert_title)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									jsResult.confirm();
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									jsResult.cancel();
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									jsResult.cancel();
								}
							})
							.setCancelable(true)
							.create()
							.show();
				}

				return true;
			}

			@Override
			public void onHideCustomView() {
				// The container is removed before listeners hear about it, so they never see a
				// stale customViewId.
				clearCustomView();
				notifyListeners(hideCustomViewListeners);
			}

			@Override
			public void onShowCustomView(View view, int requestedOrientation, final WebChromeClientInterface.CustomViewCallback callback) {
				// Any earlier custom view is removed first so only one container exists; listeners
				// receive the new container ID.
				clearCustomView();
				showCustomView(view, callback);
				notifyListeners(showCustomViewListeners, customViewId);
			}

			@Override
			public void onShowCustomView(View view, final WebChromeClientInterface.CustomViewCallback callback) {
				clearCustomView();
				showCustomView(view, callback);
				notifyListeners(showCustomViewListeners, customViewId);
			}

			@Override
			public Bitmap getDefaultVideoPoster() {
				return super.getDefaultVideoPoster();
			}

			@Override
			public View getVideoLoadingProgressView() {
				// An empty frame is shown while video loads.
				return new FrameLayout(webView.getContext());
			}
		});

		// Nothing is downloaded here; each registered listener with a live object model gets the
		// URL, user agent, content disposition, MIME type and length.
		wvi.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {

				for (final ObjectModelListener listener : downloadStartListeners) {
					ObjectModel objectModel = objectModelHost.findObjectModel(listener.getContextID());
					if (objectModel != null) {
						objectModel.sendCallback(listener.getCallbackHandle(), null, url, userAgent, contentDisposition, mimetype,
								contentLength);
					}
				}
			}
		});

		// View client: navigation checks, security state, request interception, errors, HTTP auth
		// and SSL errors.
		wvi.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebViewInterface view, String url) {
				// The security state is updated before listeners run, so a listener queried during
				// the callback sees the new state.
				updateSecurityState(url);
				notifyListeners(pageFinishedListeners, url);
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebViewInterface view, String url) {
				// Returning true for about: URLs keeps the view from loading them itself.
				if (url.startsWith("about:"))
					return true;

				// Returning true cancels the navigation; blocked URLs are logged and reported to
				// page-blocked listeners.
				if (!checkUrlAccess(url)) {
					Log.info(Log.Tag.DEFAULT, 0, String.format("According to the surf area rules the navigation to %s was canceled.",
							url));
					notifyNavigationBlocked(url);
					return true;
				}

				return false;
			}

			@Override
			public void onPageStarted(WebViewInterface view, String url, Bitmap favicon) {
				// Clearing blockedUrl lets the SiteCoach check block and report again on this new
				// load.
				desiredUrl = url;
				blockedUrl = null;
				updateSecurityState(url);

				// remove the object model if the new page is not the one it was created for
				if (!url.equals(objectModelUrl))
					clearObjectModel();

				// Redirects and direct loads that bypass shouldOverrideUrlLoading are caught here:
				// loading stops, listeners are told, and the view steps back to the nearest
				// allowed history entry.
				if (!checkUrlAccess(url)) {
					wvi.stopLoading();
					notifyNavigationBlocked(url);
					goBack();
					Log.info(Log.Tag.DEFAULT, 0,
							String.format("According to the surf area rules the navigation to %s was canceled.", url));
				}

				// Page-started listeners are notified even when the URL was just blocked.
				notifyListeners(pageStartedListeners, url);

				super.onPageStarted(view, url, favicon);
			}

			// A local file mapping is tried first, then an asset name; null from both lets the
			// request continue normally. The method is synchronized on this client instance.
			private synchronized WebResourceResponse resolveUri(Uri uri) {

				File f = assetResolver.resolveFile(uri);
				if (f != null) {
					return responseForFile(f);
				}

				String assetName = assetResolver.resolveAssetName(uri);

				if (assetName != null) {
					return responseForAsset(assetName);
				}

				return null;
			}

			private WebResourceResponse responseForFile(File f) {
				WebResourceResponse response = null;
				// A missing path or a directory is only logged; the null response sends the
				// request on to super.
				if (!f.exists() || !f.isFile()) {
					android.util.Log.e(Log.Tag.DEFAULT, "Could not find local file:" + f.getAbsolutePath());
				} else {
					try {
						Uri localUri = Uri.fromFile(f);
						String url = localUri.toString();
						// The MIME type comes from the extension, so "page.html" gives "html" and
						// then "text/html"; an unknown extension leaves mime null. The encoding is
						// left null.
						String ext = MimeTypeMap.getFileExtensionFromUrl(url);
						String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
						// The opened stream is handed to the response, which reads it; it is not
						// closed here.
						InputStream data = new BufferedInputStream(new FileInputStream(f));
						response = new WebResourceResponse(mime, null, data);

					} catch (FileNotFoundException e) {
						android.util.Log.e(Log.Tag.DEFAULT, "Could not find local file:" + f.getAbsolutePath());
					}
				}
				return response;
			}

			private WebResourceResponse responseForAsset(String assetName) {
				WebResourceResponse response = null;
				AssetManager am = webView.getContext().getAssets();
				try {
					// The file URI is built only to extract the extension; the "android_asset"
					// parent just forms a path.
					Uri assetUri = Uri.fromFile(new File("android_asset", assetName));
					String urlString = assetUri.toString();

					String extension = MimeTypeMap.getFileExtensionFromUrl(urlString);
					String mimetype = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
							extension);

					InputStream data = new BufferedInputStream(am.open(assetName));
					response = new WebResourceResponse(mimetype, null, data);

				} catch (IOException e) {
					android.util.Log.e(Log.Tag.DEFAULT, "Could open asset:" + assetName);
				}
				return response;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebViewInterface view, String url) {
				WebResourceResponse response = null;

				// This check uses the URL filter alone, without SiteCoach. A refused URL gets the
				// bundled blocked page; if that asset cannot be opened, response stays null and
				// null is returned.
				if (getFilterExternalResources() && !isUrlAllowedByUrlFilter(url)) {

					try {
						InputStream data = webView.getContext().getResources().getAssets()
								.open("errorpages/blocked.html");
						response = new WebResourceResponse("text/html", "utf-8", data);
					} catch (IOException e) {
						Log.e(Log.Tag.DEFAULT, 0, "Error page (blocked.html) not found.");
					}
				} else {
					Uri uri = Uri.parse(url);
					// Local file and asset mapping is used only when the page that last started is
					// allowed scripting, or before any page has started.
					String currentPage = getLastPageStartedUrl();
					if (currentPage == null || isScriptingAllowed(currentPage))
						response = this.resolveUri(uri);

					// Requests with no local mapping fall back to the default handling.
					if (response == null)
						response = super.shouldInterceptRequest(view, url);
				}
				return response;
			}

			@Override
			public void onReceivedError(WebViewInterface view, int errorCode, String description, String failingUrl) {
				android.util.Log.e(
					"Web",
					"error while navigating to " + failingUrl + ", error code: " + errorCode + ", description: "
							+ description);

				// Each error listener with a live object model receives the error code,
				// description and failing URL.
				for (final ObjectModelListener listener : errorListeners) {
					ObjectModel objectModel = objectModelHost.findObjectModel(listener.getContextID());
					if (objectModel != null) {
						objectModel.sendCallback(listener.getCallbackHandle(), null, errorCode, description,
								failingUrl);
					}
				}

				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebViewInterface view, final HttpAuthHandlerInterface handler, final String host,
					final String realm) {

				// On API 19 and later, unless allowInsecureHttpAuth is set, every auth request is
				// cancelled before stored credentials are even looked up; on older versions the
				// flag is not consulted.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !allowInsecureHttpAuth) {
					// HTTP auth is refused unless it is explicitly allowed
					handler.cancel();
					return;
				}

				// A non-null result holds the username at index 0 and the password at index 1.
				String[] credentials = authStore.getCredentials(host, realm);

				// Stored credentials are used only when the handler says the saved username and
				// password may be used; otherwise the user is asked.
				if (credentials != null && handler.useHttpAuthUsernamePassword()) {
					handler.proceed(credentials[0], credentials[1]);
				} else {

					// Locked down, the request is cancelled instead of showing a form.
					if (lockedDown) {
						handler.cancel();
					} else {

						LayoutInflater inflater = (LayoutInflater) webView.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);

						final View form = inflater.inflate(R.layout.basic_authentication_dialog, null);

						new AlertDialog.Builder(webView.getContext())
								.setTitle(String.format(
										webView.getContext().getResources().getString(R.string.http_basic_auth_title),
										realm, host))
								.setView(form)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

										EditText usernameEdt = (EditText) form.findViewById(R.id.username);
										EditText passwordEdt = (EditText) form.findViewById(R.id.password);
										String u = usernameEdt.getText().toString();
										String p = passwordEdt.getText().toString();

										// Saving before proceeding means the next request for this
										// host and realm finds the credentials without a dialog.
										authStore.saveCredentials(host, realm, u, p);
										handler.proceed(u, p);
									}
								})
								.setCancelable(true)
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Cancelling the dialog fires the cancel listener below,
										// so both the button and the back key end in a single
										// handler.cancel.
										dialog.cancel();
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										handler.cancel();
									}
								})
								.create()
								.show();
					}
				}

			}

			@Override
			public void onReceivedSslError(WebViewInterface view, final SslErrorHandlerInterface handler, SslError error) {

				// urls on the certificate whitelist are accepted
				if (certificateFilter.match(error.getUrl()).isAllowed()) {
					handler.proceed();
				} else {
					// Only an error on the main page URL marks its host untrusted and the state
					// unsecure; a malformed URL just skips the host record.
					if (error.getUrl().equals(desiredUrl)) {
						try {
							URL url = new URL(error.getUrl());
							untrustedSslHosts.add(url.getHost());
						} catch (MalformedURLException e) {
						}
						setSecurityState(-1);
					}

					if (lockedDown) {
						handler.cancel();
					} else {
						Context context = webView.getContext();
						int errorCode = error.getPrimaryError();
						String message, title;

						// Codes SSL_NOTYETVALID and -1 take the self-signed title; every other
						// code takes the generic SSL error title.
						if (errorCode != SslError.SSL_NOTYETVALID && errorCode != -1)
							title = context.getResources().getString(R.string.ssl_error_title);
						else
							title = context.getResources().getString(R.string.ssl_self_signed_title);

						switch (errorCode) {
						case SslError.SSL_UNTRUSTED:
							message = context.getResources().getString(R.string.ssl_untrusted);
							break;
						case SslError.SSL_EXPIRED:
							message = context.getResources().getString(R.string.ssl_expired);
							break;
						case SslError.SSL_IDMISMATCH:
							message = context.getResources().getString(R.string.ssl_id_mismatch);
							break;
						// Both cases share a message: "not yet valid" when the error set includes
						// SSL_NOTYETVALID, otherwise the self-signed text.
						case -1:
						case SslError.SSL_NOTYETVALID:
							if (error.hasError(SslError.SSL_NOTYETVALID))
								message = context.getResources().getString(R.string.ssl_not_yet_valid);
							else
								message = context.getResources().getString(R.string.ssl_self_signed);
							break;
						default:
							message = context.getResources().getString(R.string.ssl_unknown);
						}

						// The dialog shows the message followed by the certificate text after a
						// blank line.
						new AlertDialog.Builder(context)
								.setTitle(title)
								.setMessage(String.format("%s\n\n%s", message, error.getCertificate().toString()))
								.setCancelable(true)
								.setPositiveButton(context.getResources().getString(R.string.ssl_proceed),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												handler.proceed();
												dialog.dismiss();
											}
										})
								.setNegativeButton(context.getResources().getString(R.string.ssl_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// Cancelling the dialog triggers the cancel
												// listener, which cancels the handler, so the page
												// load does not proceed.
												dialog.cancel();
											}
										})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										handler.cancel();
									}
								})
								.create()
								.show();

					}
				}
			}

		});

	}

	@Override
	public boolean getFilterExternalResources() {
		return filterExternalResourcesFlag;
	}

	@Override
	public void setFilterExternalResources(boolean filterExternalResources) {
		this.filterExternalResourcesFlag = filterExternalResources;
	}

	/**
	 * Printing needs a print manager and a platform WebView; otherwise
	 * UnsupportedOperationException is thrown.
	 */
	@Override
	public int print(String jobName) {
		if (printManager == null)
			throw new UnsupportedOperationException();

		if (!(webView instanceof WebView))
			throw new UnsupportedOperationException();

		return printManager.print((WebView) webView, jobName);
	}

	/**
	 * Removes the container from both the view manager and the object-model view registry; does
	 * nothing when no custom view is shown.
	 */
	void clearCustomView() {
		if (customViewId != null) {
			viewManager.remove(customViewId);
			objectModelViews.remove(customViewId);

			customViewId = null;
		}
	}

	/**
	 * The factory creates a CustomViewContainer under a new ID, so the cast of the looked-up view
	 * holds; the ID is registered before the content is shown.
	 */
	void showCustomView(View view, final WebChromeClientInterface.CustomViewCallback callback) {
		customViewId = customViewFactory.create();
		objectModelViews.add(customViewId);
		CustomViewContainer view2 = (CustomViewContainer) viewManager.findView(customViewId);
		view2.showView(view, callback);
	}

	/**
	 * Listeners are notified only on a real change; a value other than -1, 0 or 1 is stored
	 * without any notification.
	 */
	void setSecurityState(int state) {
		if (securityState != state) {
			switch (state) {
			case 0:
				notifyListeners(securityChangedListeners, "normal");
				break;
			case 1:
				notifyListeners(securityChangedListeners, "secure");
				break;
			case -1:
				notifyListeners(securityChangedListeners, "unsecure");
				break;
			}
		}
		securityState = state;
	}

	private void updateSecurityState(String url) {
		URL u;
		try {
			u = new URL(url);
			String h = u.getHost();
			String p = u.getProtocol();

			if (!currentHost.equals(h) || !currentProtocol.equals(p)) {
				if (p.equals("https")) {
					if (untrustedSslHosts.contains(h)) {
						setSecurityState(-1);
					} else {
						setSecurityState(1);
					}
				} else {
					setSecurityState(0);
				}

				currentHost = h;
				currentProtocol = p;
			}
		} catch (MalformedURLException e) {
		}
	}

	@Override
	public String getLastPageStartedUrl() {
		return desiredUrl;
	}

	/**
	 * Removes the object model from the host and clears both the model and its URL so the next
	 * bridge call creates a fresh one.
	 */
	private void clearObjectModel() {
		if (objectModel != null) {
			objectModelHost.removeObjectModel(objectModel.getContextID());
			objectModel = null;
			objectModelUrl = null;
		}
	}

	@Override
	public ObjectModel getObjectModel() {
		return objectModel;
	}

	/**
	 * The new model is bound to the web view interface and tagged with the URL it was created for.
	 */
	private void createObjectModel(String url) {
		objectModel = objectModelHost.createObjectModel(webViewInterface);
		objectModelUrl = url;
	}

	/**
	 * Teardown order: blank the page, drop the object model, detach confirm result listeners,
	 * remove the bridge, detach the view from its parent, destroy it and finally dispose
	 * SiteCoach.
	 */
	@Override
	public void remove() {
		webViewInterface.loadUrl("about:blank");

		this.clearObjectModel();
		this.unregisterCallbacks(confirmListeners);

		webViewInterface.removeJavascriptInterface("_lanraRia");

		ViewParent parent = webView.getParent();
		if ((parent != null) && (parent instanceof ViewGroup))
			((ViewGroup) parent).removeView(webView);

		webViewInterface.destroy();

		if (siteCoach != null)
			siteCoach.dispose();

	}

	/**
	 * Linear search for an exact handle and context ID pair; an unknown pair throws
	 * IllegalArgumentException, so unregistering a pair never registered fails loudly.
	 */
	@Override
	public ObjectModelListener findObjectModelListener(List<ObjectModelListener> listeners, int handle, int contextID) {
		for (ObjectModelListener listener : listeners)
			if (listener.callbackHandle == handle && listener.contextID == contextID)
				return listener;

		throw new IllegalArgumentException("findObjectModelListener: could not find listener.");
	}

	/**
	 * Adds under the list's lock; duplicate pairs are kept, so registering twice yields two
	 * callbacks per event.
	 */
	private void addListener(List<ObjectModelListener> listeners, int handle, int contextID) {
		synchronized (listeners) {
			listeners.add(new ObjectModelListener(handle, contextID));
		}
	}

	/**
	 * Removes the first matching pair under the list's lock; throws when no pair matches.
	 */
	private void removeListener(List<ObjectModelListener> listeners, int handle, int contextID) {
		synchronized (listeners) {
			listeners.remove(this.findObjectModelListener(listeners, handle, contextID));
		}
	}

	@Override
	public void registerErrorListener(int handle, int contextID) {
		addListener(errorListeners, handle, contextID);
	}

	@Override
	public void unregisterErrorListener(int handle, int contextID) {
		removeListener(errorListeners, handle, contextID);
	}

	@Override
	public void registerConfirmListener(int handle, int contextID) {
		addListener(confirmListeners, handle, contextID);
	}

	@Override
	public void unregisterConfirmListener(int handle, int contextID) {
		removeListener(confirmListeners, handle, contextID);
	}

	@Override
	public void registerPageProgressListener(int handle, int contextID) {
		addListener(pageProgressListeners, handle, contextID);
	}

	@Override
	public void unregisterPageProgressListener(int handle, int contextID) {
		removeListener(pageProgressListeners, handle, contextID);
	}

	@Override
	public void registerPageFinishedListener(int handle, int contextID) {
		addListener(pageFinishedListeners, handle, contextID);
	}

	@Override
	public void unregisterPageFinishedListener(int handle, int contextID) {
		removeListener(pageFinishedListeners, handle, contextID);
	}

	@Override
	public void registerPageStartedListener(int handle, int contextID) {
		addListener(pageStartedListeners, handle, contextID);
	}

	@Override
	public void unregisterPageStartedListener(int handle, int contextID) {
		removeListener(pageStartedListeners, handle, contextID);
	}

	@Override
	public void registerShowCustomViewListener(int handle, int contextID) {
		addListener(showCustomViewListeners, handle, contextID);
	}

	@Override
	public void unregisterShowCustomViewListener(int handle, int contextID) {
		removeListener(showCustomViewListeners, handle, contextID);
	}

	@Override
	public void registerHideCustomViewListener(int handle, int contextID) {
		addListener(hideCustomViewListeners, handle, contextID);
	}

	@Override
	public void unregisterHideCustomViewListener(int handle, int contextID) {
		removeListener(hideCustomViewListeners, handle, contextID);
	}

	@Override
	public void registerDownloadStartListener(int handle, int contextID) {
		addListener(downloadStartListeners, handle, contextID);
	}

	@Override
	public void unregisterDownloadStartListener(int handle, int contextID) {
		removeListener(downloadStartListeners, handle, contextID);
	}

	@Override
	public void registerPageSecurityChangedListener(int handle, int contextID) {
		addListener(securityChangedListeners, handle, contextID);
	}

	@Override
	public void unregisterPageSecurityChangedListener(int handle, int contextID) {
		removeListener(securityChangedListeners, handle, contextID);
	}

	/**
	 * Besides the flag, zoom and wide viewport are switched off and touches are swallowed;
	 * releaseLockdown restores all three.
	 */
	@Override
	public void lockdown() {
		lockedDown = true;
		webViewInterface.setSupportZoom(false);
		webViewInterface.setUseWideViewPort(false);
		webView.setOnTouchListener(touchBlocker);
	}

	@Override
	public void releaseLockdown() {
		lockedDown = false;
		webViewInterface.setSupportZoom(true);
		webViewInterface.setUseWideViewPort(true);
		webView.setOnTouchListener(null);
	}

	/**
	 * The offset may be 0 when no allowed entry exists behind the current one.
	 */
	@Override
	public void goBack() {
		int offset = this.findNavigableOffset(true);
		webViewInterface.goBackOrForward(offset);
	}

	@Override
	public void goForward() {
		int offset = this.findNavigableOffset(false);
		webViewInterface.goBackOrForward(offset);
	}

	/**
	 * A negative offset means an allowed entry exists behind the current page.
	 */
	@Override
	public boolean canGoBack() {
		int offset = this.findNavigableOffset(true);
		return offset < 0;
	}

	@Override
	public boolean canGoForward() {
		int offset = this.findNavigableOffset(false);
		return offset > 0;
	}

	// offset to the nearest history entry in the given direction that may be accessed, 0 if none
	private int findNavigableOffset(boolean goBack) {
		// A cloned list gives a stable snapshot to walk while the live history may change.
		WebBackForwardListInterface l = webViewInterface.cloneBackForwardList();
		int s = goBack ? -1 : 1;
		int ci = l.getCurrentIndex();

		// Returns 0 with no current entry or when the first step would leave the list.
		if (ci == -1 || ci + s > l.getSize() - 1 || ci + s < 0)
			return 0;

		int j = s;
		// Example: size 5, current index 3, going back; index 2 is blocked and index 1 allowed, so
		// j becomes -1, then -2, and -2 is returned. The loop condition only bounds the backward
		// direction; forward, it ends on a null item or an allowed URL.
		for (int i = ci + s; i >= 0; i += s) {
			WebHistoryItemInterface item = l.getItemAtIndex(i);

			if (item == null)
				return 0;

			// Logging is off so probing history does not record SiteCoach blocks.
			if (this.isUrlAccessAllowed(item.getUrl(), false))
				return j;
			j += s;
		}
		return 0;
	}

	/**
	 * The input goes through URLUtil.guessUrl, which can add a scheme to a bare host name, and
	 * then through the same access check as setUrl.
	 */
	@Override
	public void navigate(String url) {
		this.setUrl(guessUrl(url));
	}

	@Override
	public String guessUrl(String inUrl) {
		return URLUtil.guessUrl(inUrl);
	}

	/**
	 * The new filter replaces the old one, so state held by the previous filter is discarded with
	 * it.
	 */
	@Override
	public void setUrlFilter(List<UrlRule> rules) {
		urlFilter = new RuleFilter(rules, true);
	}

	@Override
	public List<UrlRule> getUrlFilter() {
		return this.urlFilter.getRules();
	}

	@Override
	public void setCertificateWhitelist(List<UrlRule> rules) {
		certificateFilter = new RuleFilter(rules, false);
	}

	@Override
	public List<UrlRule> getCertificateWhitelist() {
		return this.certificateFilter.getRules();
	}

	@Override
	public void setScriptFilter(List<UrlRule> rules) {
		scriptFilter = new RuleFilter(rules, true);
	}

	@Override
	public List<UrlRule> getScriptFilter() {
		return this.scriptFilter.getRules();
	}

	/**
	 * Categories are stored and pushed to an existing SiteCoach; exceptions from SiteCoach pass to
	 * the caller.
	 */
	@Override
	public void setContentFilterCategories(Set<String> categories) throws IOException {
		contentFilterCategories = categories;

		if (siteCoach != null)
			siteCoach.setCategories(contentFilterCategories);
	}

	@Override
	public Set<String> getContentFilterCategories() throws IOException {
		return siteCoach != null ? siteCoach.getCategories() : contentFilterCategories;
	}

	/**
	 * Only "domains" and "keywords" are recognised; other entries are ignored. With neither,
	 * SiteCoach is dropped and its bridge removed; otherwise a new SiteCoach replaces the old one
	 * with the current categories, and the bridge is added only for keywords.
	 */
	@Override
	public void setContentFilterMechanisms(String[] mechanisms) {
		List<String> list = Arrays.asList(mechanisms);

		boolean domains = list.contains("domains");
		boolean keywords = list.contains("keywords");

		if (!domains && !keywords) {
			siteCoach = null;

			webViewInterface.removeJavascriptInterface("sitecoach");
		} else {
			try {
				// If the constructor throws IOException, the assignment does not happen and
				// siteCoach keeps its previous value, and the error is passed on to the caller.
				siteCoach = new SiteCoach(webView.getContext(), domains, keywords, contentFilterCategories);

				if (keywords)
					webViewInterface.addJavascriptInterface(new SiteCoachBridge(), "sitecoach");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Reports the mechanisms of the current SiteCoach, or an empty array when none exists.
	 */
	@Override
	public String[] getContentFilterMechanisms() {
		Set<String> list = new HashSet<String>();
		if (siteCoach != null) {
			if (siteCoach.isDomainFilterEnabled())
				list.add("domains");

			if (siteCoach.isKeywordFilterEnabled())
				list.add("keywords");
		}

		return list.toArray(new String[list.size()]);
	}

	private boolean isUrlAllowedByUrlFilter(String url) {
		return this.urlFilter.match(url).isAllowed();
	}

	/**
	 * The URL filter is checked first; SiteCoach is consulted only for URLs the filter allows, and
	 * a null classification counts as allowed.
	 */
	@Override
	public boolean isUrlAccessAllowed(String url, boolean log) {
		boolean surfFilterResult = isUrlAllowedByUrlFilter(url);

		if (surfFilterResult && siteCoach != null) {
			PageClassification category = siteCoach.classify(url);
			if (category != null && !category.isAllowed()) {
				if (log)
					siteCoach.logBlockedUrl(url, category);
				surfFilterResult = false;
			}
		}

		return surfFilterResult;
	}

	@Override
	public boolean isScriptingAllowed(String url) {
		return this.scriptFilter.match(url).isAllowed();
	}

	/**
	 * Logs SiteCoach blocks; used wherever an actual navigation is being decided.
	 */
	private boolean checkUrlAccess(String url) {
		return isUrlAccessAllowed(url, true);
	}

	/**
	 * Blocked URLs are logged and reported to page-blocked listeners instead of loaded.
	 */
	@Override
	public void setUrl(String url) {
		if (this.checkUrlAccess(url)) {
			webViewInterface.loadUrl(url);
		} else {
			Log.info(Log.Tag.DEFAULT, 0, String.format("According to the surf area rules the navigation to %s was canceled.", url));
			notifyNavigationBlocked(url);
		}
	}

	private void notifyNavigationBlocked(String url) {
		notifyListeners(pageBlockedListeners, url);
	}

	/**
	 * The varargs become the callback arguments; no response listener is attached, so replies are
	 * not awaited.
	 */
	private void notifyListeners(List<ObjectModelListener> listeners, Object... params) {
		for (ObjectModelListener listener : listeners) {
			ObjectModel objectModel = objectModelHost.findObjectModel(listener.getContextID());
			if (objectModel != null) {
				objectModel.sendCallback(listener.getCallbackHandle(), null, params);
			}
		}
	}

	/**
	 * Detaches pending result listeners in the object models; the listener list itself is left as
	 * it is.
	 */
	private void unregisterCallbacks(List<ObjectModelListener> listeners) {
		for (ObjectModelListener listener : listeners) {
			ObjectModel objectModel = objectModelHost.findObjectModel(listener.getContextID());
			if (objectModel != null)
				objectModel.removeCallbackResultListener(listener.getCallbackHandle());
		}
	}

	/**
	 * Appended directly to the list; unregistering uses the same exact-pair lookup and throws when
	 * absent.
	 */
	@Override
	public void registerPageBlockedListener(int handle, int contextID) {
		pageBlockedListeners.add(new ObjectModelListener(handle, contextID));
	}

	@Override
	public void unregisterPageBlockedListener(int handle, int contextID) {
		pageBlockedListeners.remove(findObjectModelListener(pageBlockedListeners, handle, contextID));
	}

	/**
	 * A wait broadcast is sent first with a deadline 60,000 ms of uptime ahead, e.g. uptime
	 * 1,000,000 gives waitUntil 1,060,000. History and match clearing are posted to the view's
	 * thread, and a NullPointerException while clearing history is only logged.
	 */
	@Override
	public void deletePrivateData(final boolean deleteTempFiles, final boolean deleteHistory) {

		final Intent waitIntent = new Intent("com.lanraria.android.watchdog.WAIT");
		waitIntent.putExtra("waitUntil", SystemClock.uptimeMillis() + 60000);
		webView.getContext().sendBroadcast(waitIntent);

		webViewInterface.clearFormData();

		webViewInterface.clearSslPreferences();

		 if (deleteHistory)
			 webView.post( new Runnable() {

						@Override
						public void run() {
							try {
								webViewInterface.clearHistory();
							}catch (NullPointerException ex){
								android.util.Log.w("LanraRia", "could not clear history: "+ex.getMessage());
							}
						}
					});

		if (siteCoach != null) {
			 webView.post( new Runnable() {

					@Override
					public void run() {
						webViewInterface.clearMatches();
					}
				});

			// Filter caches are cleared and SiteCoach reset only when SiteCoach exists.
			urlFilter.clearCache();
			scriptFilter.clearCache();
			siteCoach.reset();
		}

		// clearCache(true) also removes disk-cached files.
		if (deleteTempFiles)
			webViewInterface.clearCache(true);
	}

	/**
	 * Bridge exposed to pages as "_lanraRia".
	 */
	private class LanraRiaBridge implements LanraRiaInterface {
		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		@Override
		public ObjectModelInterface getObjectModel() throws Exception {
			// Runs on the UI thread through uiThread and returns null when the current URL is not
			// allowed scripting. A model is created only when the URL differs from objectModelUrl,
			// so repeated calls on one page share the same model.
			return uiThread.invokeMethod(new Callable<ObjectModelInterface>() {
				@Override
				public ObjectModelInterface call() throws Exception {

					ObjectModelInterface jsiObjectModel = null;
					String currentUrl = webViewInterface.getUrl();
					if (isScriptingAllowed(currentUrl)) {

						if (!currentUrl.equals(objectModelUrl)) {
							clearObjectModel();
							createObjectModel(currentUrl);
						}

						jsiObjectModel = objectModel.getJavascriptInterface();
					}
					return jsiObjectModel;
				}
			});
		}
	}

	/**
	 * Called from the injected script for the top window and each frame once its document is
	 * complete.
	 */
	private class SiteCoachBridge implements SiteCoachJavaScriptInterface {

		SiteCoachBridge() {
		}

		@Override
		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void onPageLoad(String parentUrl, String url, String title, String keywords, String body) {
			// After SiteCoach processes the page, the current top URL is re-checked on the UI
			// thread; blockedUrl keeps several frames from blocking and stepping back more than
			// once for the same URL.
			if (siteCoach != null) {
				 siteCoach.processPage(new SiteCoachPage(parentUrl, url, title, keywords, body));

				// check the current url again on the UI thread once the page has been passed to SiteCoach
				ThreadUtils.postOnUiThread(new Runnable() {
					public void run() {
						String currentUrl = webViewInterface.getUrl();
						if (blockedUrl == null || !blockedUrl.equals(currentUrl)) {
							if (!checkUrlAccess(currentUrl)) {
								blockedUrl = currentUrl;
								notifyNavigationBlocked(currentUrl);
								goBack();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Produces a fresh CustomViewContainer for each ID the view manager assigns.
	 */
	class CustomViewFactory extends ViewFactory {

		public CustomViewFactory(ViewManager viewManager) {
			super(viewManager);
		}

		@Override
		protected View createView(int id, ViewParent parent) {
			return new CustomViewContainer(webView.getContext());
		}

	}

	/**
	 * Full-size frame that hosts one custom view and keeps the callback needed to report it
	 * hidden.
	 */
	class CustomViewContainer extends FrameLayout implements Removable {

		WebChromeClientInterface.CustomViewCallback callback = null;

		public CustomViewContainer(Context context) {
			super(context);
		}

		/**
		 * Children are removed and the callback fires at most once before being cleared; the
		 * container and web view are then redrawn and the web view relaid out.
		 */
		public void hideCustomView() {
			removeAllViews();

			if (callback != null)
				callback.onCustomViewHidden();
			callback = null;

			this.postInvalidate();
			webView.postInvalidate();
			webView.requestLayout();
		}

		/**
		 * Any earlier content is hidden first, so its callback fires before the new view fills the
		 * container.
		 */
		public void showView(View view, WebChromeClientInterface.CustomViewCallback customViewCallback) {
			hideCustomView();
			this.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			callback = customViewCallback;
		}

		/**
		 * Removing the container hides its content and tells the web view the custom view is gone.
		 */
		@Override
		public void remove() {
			hideCustomView();
		}
	}

	// reports every loaded page and its frames to the "sitecoach" bridge
	private final String siteCoachScript = "javascript:(function () {\n"
			+ "\t\"use strict\";\n"
			+ "\n"
			+ "\tfunction getKeywords(window) {\n"
			+ "\t\tvar keywords = [],\n"
			+ "\t\t\tmetaElements = window.document.head.getElementsByTagName('meta'),\n"
			+ "\t\t\tmetaElement,\n"
			+ "\t\t\ti;\n"
			+ "\n"
			+ "\t\tfor (i = 0; i < metaElements.length; i += 1) {\n"
			+ "\t\t\tmetaElement = metaElements[i];\n"
			+ "\t\t\tif (metaElement.hasAttribute('name') && metaElement.getAttribute('name').toLowerCase() === 'keywords') {\n"
			+ "\t\t\t\tkeywords.push(metaElement.getAttribute('content'));\n"
			+ "\t\t\t}\n"
			+ "\t\t}\n"
			+ "\t\treturn keywords.join(', ');\n"
			+ "\t}\n"
			+ "\n"
			+ "\tfunction getTextContent(window) {\n"
			+ "\t\tif (window.document.body !== null) {\n"
			+ "\t\t\treturn window.document.body.textContent;\n"
			+ "\t\t}\n"
			+ "\n"
			+ "\t\tconsole.error(\"SiteCoach: Body is null: \" + window.location.href);\n"
			+ "\t\treturn \"\";\n"
			+ "\t}\n"
			+ "\n"
			+ "\tfunction invokeCallbackIfDocumentIsReady(window, callback) {\n"
			+ "\t\tif (window.document.readyState === 'complete') {\n"
			+ "\t\t\tcallback();\n"
			+ "\t\t\treturn true;\n"
			+ "\t\t}\n"
			+ "\t\treturn false;\n"
			+ "\t}\n"
			+ "\n"
			+ "\tfunction onDOMContentLoaded(window, callback) {\n"
			+ "\t\tif (window.document !== undefined && window.document !== null) {\n"
			+ "\t\t\tif (!invokeCallbackIfDocumentIsReady(window, callback)) {\n"
			+ "\t\t\t\twindow.document.addEventListener('readystatechange', function () {\n"
			+ "\t\t\t\t\tinvokeCallbackIfDocumentIsReady(window, callback);\n"
			+ "\t\t\t\t}, false);\n"
			+ "\t\t\t}\n"
			+ "\t\t} else {\n"
			+ "\t\t\tconsole.error(\"SiteCoach: Document is null or undefined: \" + window.location.href);\n"
			+ "\t\t}\n"
			+ "\t}\n"
			+ "\n"
			+ "\tfunction checkWindow(window) {\n"
			+ "\n"
			+ "\t\tonDOMContentLoaded(window, function () {\n"
			+ "\n"
			+ "\t\t\tvar page = {\n"
			+ "\t\t\t\tparentHref: window.top.location.href,\n"
			+ "\t\t\t\thref: window.location.href,\n"
			+ "\t\t\t\ttitle: window.document.title,\n"
			+ "\t\t\t\tkeywords: getKeywords(window),\n"
			+ "\t\t\t\tbody: getTextContent(window)\n"
			+ "\t\t\t}, i;\n"
			+ "\n"
			+ "\t\t\tsitecoach.onPageLoad(page.parentHref, page.href, page.title, page.keywords, page.body);\n"
			+ "\n"
			+ "\t\t\tif (window.frames !== undefined && window.frames.length !== undefined) {\n"
			+ "\t\t\t\tfor (i = 0; i < window.frames.length; i += 1) {\n"
			+ "\t\t\t\t\tcheckWindow(window.frames[i]);\n"
			+ "\t\t\t\t}\n"
			+ "\t\t\t}\n"
			+ "\t\t});\n"
			+ "\t}\n"
			+ "\n"
			+ "\tcheckWindow(window);\n"
			+ "}());\n";

	/**
	 * Set from the constructor and passed to the console logger for every page console message.
	 */
	private boolean includeWebViewLogs;
}
