/*
 * Adapts a Crosswalk XWalkView to the app's WebViewInterface, so the rest of the kiosk code can
 * drive it like an Android WebView. The full constructor creates a KioskWebView controller and
 * fetches the internal bridge by reflection to reach the internal settings. It then installs a UI
 * client and a resource client that turn Crosswalk callbacks into calls on whichever
 * WebViewClientInterface and WebChromeClientInterface were last set. Those two client fields start
 * null and each forwarding callback checks them, so early events are dropped or fall back to
 * Crosswalk defaults. Navigation goes through XWalkNavigationHistory, and inner wrappers expose
 * history, SSL decisions and JavaScript dialog results through the app's interfaces.
 */
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import app.print.PrintService;
import app.launcher.AppLauncher;

import com.lanraria.apps.AppInstance;
import com.lanraria.core.HttpAuthCache;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.Removable;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.KioskWebView;
import com.lanraria.ui.view.web.KioskWebViewInterface;
import com.lanraria.ui.view.web.PingCallback;
import com.lanraria.ui.view.web.SslErrorHandlerInterface;
import com.lanraria.ui.view.web.WebBackForwardListInterface;
import com.lanraria.ui.view.web.WebChromeClientInterface;
import com.lanraria.ui.view.web.WebHistoryItemInterface;
import com.lanraria.ui.view.web.WebViewClientInterface;
import com.lanraria.ui.view.web.WebViewInterface;
import com.lanraria.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.internal.XWalkSettingsInternal;
import org.xwalk.core.internal.XWalkViewBridge;

public class XWalkWebViewImpl extends XWalkView implements WebViewInterface, Removable {
	/**
	 * Controller created only by the full constructor. It stays null with the two short
	 * constructors, or if construction threw, yet getController, isPageLoaded, ping and remove use
	 * it directly.
	 */
	private KioskWebViewInterface kioskWebView;
	private WebViewClientInterface webViewClient;
	private WebChromeClientInterface webChromeClient;
	/**
	 * Internal settings taken from the bridge. They are null when reflection fails, so applyParams
	 * skips its second group of keys and the wide-viewport and user-agent accessors fall back to
	 * false, an empty string or no-op.
	 */
	XWalkSettingsInternal xWalkSettings;
	XWalkViewBridge xWalkViewBridge;
	/**
	 * Zoom last given to setDefaultZoom, rounded to two decimals; it starts at 1 until
	 * setDefaultZoom is called.
	 */
	double defaultZoom = 1;
	/**
	 * Set by destroy and never cleared, so isDestroyed stays true for the rest of the view's life.
	 */
	private boolean isDestroyed = false;
	
	public XWalkWebViewImpl(EventBusDispatcher eventBusDispatcher,
			AppLauncher appLauncher, Context context, Activity activity,
			AppInstance appInstance, HttpAuthCache httpAuthCache,
			final ViewManager viewManager, ObjectModelViews objectModelViews,
			UIThread uiThread, PrintService printService,
			boolean includeWebViewLogs, boolean forceSoftwareRendering,
			boolean allowInsecureHttpAuth, String resourcePermissions) {
		super(context, activity);
		
		// Any exception during setup is logged and swallowed. If KioskWebView throws, no clients
		// are installed and the controller stays null.
		try {
			kioskWebView = new KioskWebView(eventBusDispatcher, appLauncher, context, appInstance, httpAuthCache, viewManager, objectModelViews, uiThread, printService, this, this, includeWebViewLogs, forceSoftwareRendering, allowInsecureHttpAuth, resourcePermissions);
			try {
				// the bridge is not public, so it is fetched by reflection
				Method method = XWalkView.class.getDeclaredMethod("getBridge");
				method.setAccessible(true);
				// getBridge is invoked on this view, so the bridge and its settings belong to this
				// instance.
				xWalkViewBridge = (XWalkViewBridge)method.invoke(this);
			} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException |  RuntimeException e) {
				// A failed lookup only leaves the bridge null; every later use checks for null
				// first.
				xWalkViewBridge = null;
			}
			
			if(xWalkViewBridge != null)
			{
				xWalkSettings = xWalkViewBridge.getSettings();
				// Content and file access are switched on by default here; applyParams can later
				// turn either off through the allowFileAccess and allowContentAccess keys.
				xWalkSettings.setAllowContentAccess(true);
				xWalkSettings.setAllowFileAccess(true);
			}
			
			setUIClient(new XWalkUIClient(this) {

				@Override
				public void onFullscreenToggled(XWalkView view,
						boolean enterFullscreen) {
				}

				@Override
				public boolean onCreateWindowRequested(XWalkView view,
						InitiateBy initiator,
						ValueCallback<XWalkView> callback) {
					// Returning false declines every request to open a new window, whatever
					// supportMultipleWindows says.
					return false;
				}

				@Override
				public void onIconAvailable(XWalkView view,
						String url, Message startDownload) {
				}

				@Override
				public void onJavascriptCloseWindow(XWalkView view) {
					if(webChromeClient != null)
						webChromeClient.onCloseWindow(XWalkWebViewImpl.this);
				}

				@Override
				public boolean onJavascriptModalDialog(XWalkView view,
						JavascriptMessageType type,
						String url, String message,
						String defaultValue,
						XWalkJavascriptResult result) {
					if(webChromeClient != null)
					{
						// Each dialog type goes to its matching chrome-client method, with the
						// Crosswalk result wrapped so the client can confirm or cancel it. The
						// client's boolean says whether it handled the dialog; with no client, or
						// an unknown type, false is returned and Crosswalk handles it.
						switch(type)
						{
						case JAVASCRIPT_ALERT:
							return webChromeClient.onJsAlert(XWalkWebViewImpl.this, url, message, new JsResult(result));
						case JAVASCRIPT_BEFOREUNLOAD:
							return webChromeClient.onJsBeforeUnload(XWalkWebViewImpl.this, url, message, new JsResult(result));
						case JAVASCRIPT_CONFIRM:
							return webChromeClient.onJsConfirm(XWalkWebViewImpl.this, url, message, new JsResult(result));
						case JAVASCRIPT_PROMPT:
							// Prompts also pass the default text and a JsPromptResult, so the
							// client can return typed text through confirm(String).
							return webChromeClient.onJsPrompt(XWalkWebViewImpl.this, url, message, defaultValue, new JsPromptResult(result));
						default:
							break;
						}
					}
					return false;
				}

				@Override
				public boolean onConsoleMessage(XWalkView view,
						String message, int lineNumber,
						String sourceId, ConsoleMessageType messageType) {
					// LOG is the starting level; INFO becomes TIP because Android's ConsoleMessage
					// has no INFO level.
					ConsoleMessage.MessageLevel level = ConsoleMessage.MessageLevel.LOG;
					
					switch(messageType)
					{
						case DEBUG:
							level = ConsoleMessage.MessageLevel.DEBUG;
							break;
						case ERROR:
							level = ConsoleMessage.MessageLevel.ERROR;
							break;
						case INFO:
							level = ConsoleMessage.MessageLevel.TIP;
							break;
						case LOG:
							level = ConsoleMessage.MessageLevel.LOG;
							break;
						case WARNING:
							level = ConsoleMessage.MessageLevel.WARNING;
							break;
					}
					
					if(webChromeClient != null)
					{
						return webChromeClient.onConsoleMessage(new ConsoleMessage(message, sourceId, lineNumber, level));
					}
					// With no chrome client, the message goes to Crosswalk's own handling.
					return super.onConsoleMessage(view, message, lineNumber, sourceId, messageType);
				}

				@Override
				public void onReceivedTitle(XWalkView view,
						String title) {
					if(webChromeClient != null)
						webChromeClient.onReceivedTitle(XWalkWebViewImpl.this, title);
				}

				@Override
				public void onRequestFocus(XWalkView view) {
					if(webChromeClient != null)
						webChromeClient.onRequestFocus(XWalkWebViewImpl.this);
				}

				@Override
				public void onReceivedIcon(XWalkView view,
						String url, Bitmap icon) {
					if(webChromeClient != null)
						webChromeClient.onReceivedIcon(XWalkWebViewImpl.this, icon);
				}

				@Override
				public void openFileChooser(XWalkView view,
						final ValueCallback<Uri> uploadMsg,
						String acceptType, String capture) {
					if(webChromeClient != null)
						webChromeClient.openFileChooser(uploadMsg, acceptType, capture);
				}

				@Override
				public boolean shouldOverrideKeyEvent(XWalkView view,
						KeyEvent theEvent) {
					if(webViewClient != null)
						return webViewClient.shouldOverrideKeyEvent(XWalkWebViewImpl.this, theEvent);
					return false;
				}

				@Override
				public void onUnhandledKeyEvent(XWalkView view,
						KeyEvent theEvent) {
					if(webViewClient != null)
						webViewClient.onUnhandledKeyEvent(XWalkWebViewImpl.this, theEvent);
				}

				@Override
				public void onScaleChanged(XWalkView view,
						float oldScale, float newScale) {
					if(webViewClient != null)
						webViewClient.onScaleChanged(XWalkWebViewImpl.this, oldScale, newScale);
				}

				@Override
				public void onPageLoadStarted(XWalkView view,
						String url) {
					if(webViewClient != null)
						webViewClient.onPageStarted(XWalkWebViewImpl.this, url, null);
				}

				@Override
				public void onPageLoadStopped(XWalkView view,
						String url, LoadStatus status) {
					// Only a FINISHED load reaches onPageFinished. Cancelled and failed loads send
					// no finish event; failures reach the client through onReceivedLoadError
					// instead.
					switch(status)
					{
						case FINISHED:
							if(webViewClient != null)
								webViewClient.onPageFinished(XWalkWebViewImpl.this, url);
							break;
						case CANCELLED:
						case FAILED:
							break;
					}
				}
			});
			
			setResourceClient(new XWalkResourceClient(this) {
				
				@Override
				public WebResourceResponse shouldInterceptLoadRequest(XWalkView view,
						String url) {
					if(webViewClient != null)
						return webViewClient.shouldInterceptRequest(XWalkWebViewImpl.this, url);
					// Returning null lets Crosswalk fetch the resource itself.
					return null;
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(XWalkView view,
						String url) {
					if(webViewClient != null)
						return webViewClient.shouldOverrideUrlLoading(XWalkWebViewImpl.this, url);
					// False lets the navigation go ahead inside this view.
					return false;
				}
				
				@Override
				public void onReceivedSslError(XWalkView view,
						final ValueCallback<Boolean> callback,
						SslError error) {
					if(webViewClient != null)
						webViewClient.onReceivedSslError(XWalkWebViewImpl.this, new SslErrorHandler(callback), error);
					else
						super.onReceivedSslError(view, callback, error);
				}
				
				@Override
				public void onReceivedLoadError(XWalkView view,
						int errorCode, String description, String failingUrl) {
					if(webViewClient != null)
						webViewClient.onReceivedError(XWalkWebViewImpl.this, errorCode, description, failingUrl);
				}
				
				@Override
				public void onProgressChanged(XWalkView view, int progress) {
					if(webChromeClient != null)
						webChromeClient.onProgressChanged(XWalkWebViewImpl.this, progress);
				}
				
				@Override
				public void onLoadStarted(XWalkView view,
						String url) {
					// Called for each resource load, which is why it maps to onLoadResource rather
					// than onPageStarted.
					if(webViewClient != null)
						webViewClient.onLoadResource(XWalkWebViewImpl.this, url);
				}
				
				@Override
				public void onLoadFinished(XWalkView view, String url) {
				}
				
				
			});
		}
		catch(Exception e) {
			// Only logged, so a caller cannot tell from outside that setup was incomplete.
			Log.getInstance().errorWithThrowable(Log.AppNames.MAIN, 0, e.getMessage(), e);
		}
	}

	/**
	 * Builds the bare Crosswalk view only: no controller, bridge, internal settings or clients are
	 * set up.
	 */
	public XWalkWebViewImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XWalkWebViewImpl(Context context) {
		super(context);
	}

	@Override
	public void applyParams(JSONObject params) {
		// Works in two groups: public settings first, then internal settings only when the bridge
		// gave them. Each key is applied only if present, and most reads use the current value as
		// fallback, so a value of the wrong type leaves the setting unchanged. Example: textZoom
		// "abc" keeps the current zoom, while "150" converts to 150.
		XWalkSettings webSettings = getSettings();
		XWalkSettingsInternal xWalkSettings = this.xWalkSettings;
		
		if (params.has("useWideViewPort")) {
			boolean useWideViewPort = params.optBoolean("useWideViewPort",
					webSettings.getUseWideViewPort());
			webSettings.setUseWideViewPort(useWideViewPort);
		}

		if (params.has("userAgentString")) {
			String userAgentString = params.optString("userAgentString",
					webSettings.getUserAgentString());
			webSettings.setUserAgentString(userAgentString);
		}

		if (params.has("acceptLanguages")) {
			String acceptLanguages = params.optString("acceptLanguages",
					webSettings.getAcceptLanguages());
			webSettings.setAcceptLanguages(acceptLanguages);
		}

		if (params.has("initialPageScale")) {
			// No fallback is given here, so a non-numeric value yields NaN, which is then passed
			// on as the scale.
			float initialPageScale = (float) params
					.optDouble("initialPageScale");
			webSettings.setInitialPageScale(initialPageScale);
		}

		if (params.has("textZoom")) {
			int textZoom = params.optInt("textZoom", webSettings.getTextZoom());
			webSettings.setTextZoom(textZoom);
		}

		if (params.has("defaultFontSize")) {
			int defaultFontSize = params.optInt("defaultFontSize",
					webSettings.getDefaultFontSize());
			webSettings.setDefaultFontSize(defaultFontSize);
		}

		if (params.has("defaultFixedFontSize")) {
			int defaultFixedFontSize = params.optInt("defaultFixedFontSize",
					webSettings.getDefaultFixedFontSize());
			webSettings.setDefaultFixedFontSize(defaultFixedFontSize);
		}

		if (params.has("supportZoom")) {
			boolean supportZoom = params.optBoolean("supportZoom",
					webSettings.supportZoom());
			webSettings.setSupportZoom(supportZoom);
		}

		if (params.has("builtInZoomControls")) {
			boolean builtInZoomControls = params.optBoolean(
					"builtInZoomControls", webSettings.getBuiltInZoomControls());
			webSettings.setBuiltInZoomControls(builtInZoomControls);
		}
		
		if(params.has("supportSpatialNavigation")) {
			boolean supportSpatialNavigation = params.optBoolean("supportSpatialNavigation", webSettings.getSupportSpatialNavigation());
			webSettings.setSupportSpatialNavigation(supportSpatialNavigation);
		}
		
		if(params.has("supportQuirksMode")) {
			boolean supportQuirksMode = params.optBoolean("supportQuirksMode", webSettings.getSupportQuirksMode());
			webSettings.setSupportQuirksMode(supportQuirksMode);
		}
		
		if(params.has("layoutAlgorithm")) {
			// The value must match a LayoutAlgorithm constant name exactly, case included.
			// Otherwise the setting is kept, and the keys after this one are still applied.
			try {
				XWalkSettings.LayoutAlgorithm layoutAlgorithm = XWalkSettings.LayoutAlgorithm.valueOf(params.optString("layoutAlgorithm", webSettings.getLayoutAlgorithm().name()));
				webSettings.setLayoutAlgorithm(layoutAlgorithm);
			} catch (IllegalArgumentException e) {
			}
		}
		
		// Keys after this point need the internal settings and are silently ignored without them.
		if(xWalkSettings == null)
			return;
		
		if(params.has("allowScriptsToCloseWindows")) {
			xWalkSettings.setAllowScriptsToCloseWindows(params.optBoolean("allowScriptsToCloseWindows", xWalkSettings.getAllowScriptsToCloseWindows()));
		}
		
		if(params.has("cacheMode")) {
			// The integer is handed over unchecked, so the caller must send a cache mode constant
			// Crosswalk accepts.
			xWalkSettings.setCacheMode(params.optInt("cacheMode", xWalkSettings.getCacheMode()));
		}
		
		if(params.has("allowFileAccess")) {
			xWalkSettings.setAllowFileAccess(params.optBoolean("allowFileAccess", xWalkSettings.getAllowFileAccess()));
		}
		
		if(params.has("allowContentAccess")) {
			xWalkSettings.setAllowContentAccess(params.optBoolean("allowContentAccess", xWalkSettings.getAllowContentAccess()));
		}
		
		if(params.has("loadsImagesAutomatically")) {
			xWalkSettings.setLoadsImagesAutomatically(params.optBoolean("loadsImagesAutomatically", xWalkSettings.getLoadsImagesAutomatically()));
		}
		
		if(params.has("supportMultipleWindows")) {
			xWalkSettings.setSupportMultipleWindows(params.optBoolean("supportMultipleWindows", xWalkSettings.supportMultipleWindows()));
		}
		
		if(params.has("geolocationEnabled")) {
			// No fallback is given, so a non-boolean value turns geolocation off.
			xWalkSettings.setGeolocationEnabled(params.optBoolean("geolocationEnabled"));
		}
	}

	@Override
	public boolean canGoBack() {
		XWalkNavigationHistory history = super.getNavigationHistory();

		// Reports false when Crosswalk has no history yet.
		return history != null && history.canGoBack();
	}

	@Override
	public boolean canGoForward() {
		XWalkNavigationHistory history = super.getNavigationHistory();

		return history != null && history.canGoForward();
	}

	@Override
	public void clearCache(final boolean includeDiskFiles) {
		// Posted to the view's message queue so the clear runs on the UI thread; the method
		// returns before the cache is cleared.
		post(new Runnable() {
			@Override
			public void run() {
				XWalkWebViewImpl.super.clearCache(includeDiskFiles);
			}
		});
	}

	@Override
	public void clearFormData() {
		//not implemented
	}

	@Override
	public void clearHistory() {
		// Also posted, so the history is fetched and cleared later on the UI thread, and a missing
		// history is skipped.
		post(new Runnable() {
			@Override
			public void run() {
				XWalkNavigationHistory history = XWalkWebViewImpl.super.getNavigationHistory();
				
				if(history != null)
					history.clear();
			}
		});
	}

	@Override
	public void clearMatches() {
		//not implemented
	}

	@Override
	public void clearSslPreferences() {
		//not implemented
	}

	@Override
	public WebBackForwardListInterface cloneBackForwardList() {
		XWalkNavigationHistory history = super.getNavigationHistory();

		// The wrapper accepts a null history and answers as an empty list.
		return new WebBackForwardListWrapper(history);
	}

	@Override
	public void destroy() {
		// The flag is set first, so isDestroyed is already true while teardown runs.
		isDestroyed = true;
		if(xWalkViewBridge != null) {
			// The bridge is torn down before the view's own onDestroy.
			xWalkViewBridge.onDestroy();
		}
		
		super.onDestroy();
	}

	@Override
	public KioskWebViewInterface getController() {
		return kioskWebView;
	}

	@Override
	public double getDefaultZoom() {
		return defaultZoom;
	}

	@Override
	public String getEngine() {
		return "crosswalk";
	}
	
	@Override
	public boolean getSupportMultipleWindows() {
		// Reads the public settings object, while applyParams writes supportMultipleWindows
		// through the internal settings.
		return getSettings().supportMultipleWindows();
	}
	
	@Override
	public boolean getUseWideViewPort() {
		return xWalkSettings != null && xWalkSettings.getUseWideViewPort();
	}
	
	@Override
	public String getUserAgentString() {
		return xWalkSettings != null ? xWalkSettings.getUserAgentString() : "";
	}
	
	@Override
	public View getView() {
		return this;
	}
	
	@Override
	public void goBack() {
		XWalkNavigationHistory history = super.getNavigationHistory();

		if(history == null)
			return;

		history.navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
	}
	
	@Override
	public void goBackOrForward(int steps) {
		XWalkNavigationHistory history = super.getNavigationHistory();

		if(history == null)
			return;

		// The sign picks the direction and its size the step count. For example, -2 goes BACKWARD
		// 2, 3 goes FORWARD 3, and 0 does nothing.
		if(steps > 0)
			history.navigate(XWalkNavigationHistory.Direction.FORWARD, steps);
		else if(steps < 0)
			history.navigate(XWalkNavigationHistory.Direction.BACKWARD, -steps);
	}
	
	@Override
	public void goForward() {
		XWalkNavigationHistory history = super.getNavigationHistory();

		if(history == null)
			return;

		history.navigate(XWalkNavigationHistory.Direction.FORWARD, 1);
	}
	
	@Override
	public boolean isDestroyed() {
		return isDestroyed;
	}
	
	@Override
	public boolean isPageLoaded() {
		return kioskWebView.isPageLoaded();
	}
	
	@Override
	public void loadUrl(String url) {
		// javascript: URLs run in the current page through a plain load, and about: URLs are not
		// loaded at all. Any other URL is wrapped in a small app manifest whose start_url is the
		// URL and whose host list allows the listed schemes.
		if(url.startsWith("javascript:")) {
			super.load(url, null);

		} else if(url.startsWith("about:")) {

		} else {
			try {
				JSONObject manifest = new JSONObject();
				JSONArray hosts = new JSONArray();

				manifest.put("name", "lanraRiaBrowser");
				manifest.put("start_url", url);

				// list of all allowed host for an application
				hosts.put("sk://*");
				hosts.put("content://*");
				hosts.put("file://*");
				hosts.put("https://*");
				hosts.put("http://*");

				manifest.put("xwalk_hosts", hosts);

				// The URL is passed as well as the manifest text. A JSON error while building the
				// manifest falls back to a plain load of the same URL.
				super.loadAppFromManifest(url, manifest.toString());
			} catch (JSONException e) {
				super.load(url, null);
			}
		}
    }
	
	@Override
	public void ping(PingCallback callback) {
		kioskWebView.ping(callback);		
	}
	
	@Override
	public void reload() {
		super.reload(0);
	}
	
	@Override
	public void remove() {
		kioskWebView.remove();
	}
	
	@Override
	public void removeJavascriptInterface(String name) {
		//not implemented
	}

	@Override
	public void setBuiltInZoomControls(boolean enabled) {
		//not implemented
	}
	
	@Override
	public void setDefaultZoom(double defaultZoom) {
		// Rounds to a whole percentage. For example, 1.234 becomes round(123.4) = 123, so
		// defaultZoom is stored as 1.23 and setInitialScale receives 123.
		int zoomPercentage = (int) Math.round(defaultZoom * 100);
		this.defaultZoom = zoomPercentage / 100.0;
		
		setInitialScale(zoomPercentage);
	}

	@Override
	public void setDownloadListener(final DownloadListener listener) {
		// Calls XWalkView's overload taking an XWalkDownloadListener, not this method again. The
		// wrapper forwards every argument, so the given listener must be non-null or the call
		// fails when a download starts.
		setDownloadListener(new XWalkDownloadListener(getContext()) {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimeType, long contentLength) {
						listener.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength);
				
			}
		});
	}
	
	@Override
	public void setSupportMultipleWindows(boolean enabled) {
		getSettings().setSupportMultipleWindows(enabled);
	}
	
	@Override
	public void setSupportZoom(boolean support)
	{
		//not implemented
	}
	
	@Override
	public void setUseWideViewPort(boolean enabled) {
		if(xWalkSettings != null)
			xWalkSettings.setUseWideViewPort(enabled);			
	}
	
	@Override
	public void setUserAgentString(String userAgent) {
		if(xWalkSettings != null)
			xWalkSettings.setUserAgentString(userAgent);
	}
	
	@Override
	public void setWebChromeClient(final WebChromeClientInterface webChromeClient) {
		// The field is read each time an event arrives, so a new client takes effect from the next
		// event and null stops forwarding.
		this.webChromeClient = webChromeClient;
	}
	
	@Override
	public void setWebViewClient(final WebViewClientInterface webViewClient) {
		this.webViewClient = webViewClient;
	}
	
	/**
	 * Presents Crosswalk history as the app's back-forward list. A null history reads as index -1,
	 * size 0 and null items.
	 */
	class WebBackForwardListWrapper implements WebBackForwardListInterface {
		XWalkNavigationHistory history;

		WebBackForwardListWrapper(XWalkNavigationHistory history) {
			this.history = history;
		}

		@Override
		public int getCurrentIndex() {
			if(history == null)
				return -1;

			return history.getCurrentIndex();
		}

		@Override
		public WebHistoryItemInterface getCurrentItem() {
			if(history == null)
				return null;

			XWalkNavigationItem item = history.getCurrentItem();

			if(item == null)
				return null;

			return new HistoryItemWrapper(item);
		}

		@Override
		public WebHistoryItemInterface getItemAtIndex(int index) {
			if(history == null)
				return null;

			XWalkNavigationItem item = history.getItemAt(index);

			// A missing entry is returned as null instead of being wrapped.
			if(item == null)
				return null;

			return new HistoryItemWrapper(item);
		}

		@Override
		public int getSize() {
			if(history == null)
				return 0;

			return history.size();
		}
	}

	/**
	 * Delegates URL, original URL and title to the Crosswalk item, which must be non-null.
	 */
	class HistoryItemWrapper implements WebHistoryItemInterface {
		XWalkNavigationItem item;

		HistoryItemWrapper(XWalkNavigationItem item) {
			this.item = item;
		}

		@Override
		public String getOriginalUrl() {
			return item.getOriginalUrl();
		}

		@Override
		public Bitmap getFavicon() {
			// Crosswalk navigation items give no icon, so this is always null.
			return null;
		}

		@Override
		public String getTitle() {
			return item.getTitle();
		}

		@Override
		public String getUrl() {
			return item.getUrl();
		}
	}
	
	/**
	 * Turns the app's proceed and cancel into the boolean Crosswalk waits for: true to continue
	 * past the certificate error, false to stop.
	 */
	private class SslErrorHandler implements SslErrorHandlerInterface {
		ValueCallback<Boolean> callback;

		public SslErrorHandler(ValueCallback<Boolean> callback) {
			this.callback = callback;
		}

		@Override
		public void cancel() {
			callback.onReceiveValue(false);
		}

		@Override
		public void proceed() {
			callback.onReceiveValue(true);
		}
	}

	/**
	 * Forwards confirm and cancel to the Crosswalk dialog result, which unblocks the page's alert,
	 * confirm or beforeunload.
	 */
	private class JsResult implements WebChromeClientInterface.JsResult {
		XWalkJavascriptResult result;

		public JsResult(XWalkJavascriptResult result) {
			this.result = result;
		}

		@Override
		public void cancel() {
			result.cancel();
		}

		@Override
		public void confirm() {
			result.confirm();
		}
	}

	private class JsPromptResult extends JsResult implements WebChromeClientInterface.JsPromptResult {
		/**
		 * Holds the same result object as the parent, so it can also call confirmWithResult.
		 */
		XWalkJavascriptResult result;

		public JsPromptResult(XWalkJavascriptResult result) {
			super(result);
			this.result = result;
		}

		@Override
		public void confirm(String valueCallback) {
			// The given text becomes the value the page's prompt() call returns.
			result.confirmWithResult(valueCallback);
		}
	}
}
