package com.lanraria.ui.view.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.launcher.AppLauncher;
import app.print.PrintService;

import com.lanraria.apps.AppInstance;
import com.lanraria.core.HttpAuthCache;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.Removable;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;

import org.json.JSONObject;

/**
 * The Android WebView engine behind WebViewInterface, the twin of XWalkWebViewImpl: the
 * android.webkit client callbacks are forwarded to the WebView-style clients that the KioskWebView
 * controller sets, with this view as the WebViewInterface.
 */
public class AndroidWebViewImpl extends WebView implements WebViewInterface, Removable {
	private final KioskWebViewInterface kioskWebView;
	private final boolean enableCustomView;
	private final PopupFactory popupFactory;
	private boolean isDestroyed = false;
	/**
	 * 1 means 100 percent; setDefaultZoom keeps it rounded to two decimals.
	 */
	private double defaultZoom = 1;

	public AndroidWebViewImpl(EventBusDispatcher eventBusDispatcher, AppLauncher appLauncher, Context context,
			AppInstance appInstance, HttpAuthCache httpAuthCache, ViewManager viewManager,
			ObjectModelViews objectModelViews, UIThread uiThread, PrintService printService,
			boolean privateBrowsing, boolean includeWebViewLogs, boolean forceSoftwareRendering,
			boolean allowInsecureHttpAuth, String resourcePermissions, boolean enableCustomView) {
		super(context);
		this.enableCustomView = enableCustomView;
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		if (privateBrowsing) {
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setSaveFormData(false);
		}
		if (forceSoftwareRendering)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Popups are views of the view manager like this one, built with the same arguments.
		this.popupFactory = new PopupFactory(viewManager, () -> new AndroidWebViewImpl(eventBusDispatcher, appLauncher, context,
				appInstance, httpAuthCache, viewManager, objectModelViews, uiThread, printService, privateBrowsing,
				includeWebViewLogs, forceSoftwareRendering, allowInsecureHttpAuth, resourcePermissions, enableCustomView));
		this.kioskWebView = new KioskWebView(eventBusDispatcher, appLauncher, context, appInstance, httpAuthCache, viewManager,
				objectModelViews, uiThread, printService, this, this, includeWebViewLogs, forceSoftwareRendering,
				allowInsecureHttpAuth, resourcePermissions);
	}

	@Override
	public void applyParams(JSONObject params) {
		// Each key is applied only when present; a value of the wrong type keeps the setting.
		WebSettings settings = getSettings();
		if (params.has("useWideViewPort"))
			settings.setUseWideViewPort(params.optBoolean("useWideViewPort", settings.getUseWideViewPort()));
		if (params.has("userAgentString"))
			settings.setUserAgentString(params.optString("userAgentString", settings.getUserAgentString()));
		if (params.has("initialPageScale"))
			setInitialScale((int) params.optDouble("initialPageScale"));
		if (params.has("textZoom"))
			settings.setTextZoom(params.optInt("textZoom", settings.getTextZoom()));
		if (params.has("defaultFontSize"))
			settings.setDefaultFontSize(params.optInt("defaultFontSize", settings.getDefaultFontSize()));
		if (params.has("defaultFixedFontSize"))
			settings.setDefaultFixedFontSize(params.optInt("defaultFixedFontSize", settings.getDefaultFixedFontSize()));
		if (params.has("supportZoom"))
			settings.setSupportZoom(params.optBoolean("supportZoom", settings.supportZoom()));
		if (params.has("builtInZoomControls"))
			settings.setBuiltInZoomControls(params.optBoolean("builtInZoomControls", settings.getBuiltInZoomControls()));
		if (params.has("layoutAlgorithm")) {
			try {
				settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.valueOf(params.optString("layoutAlgorithm", settings.getLayoutAlgorithm().name())));
			} catch (IllegalArgumentException e) {
				// A name that is not a layout algorithm keeps the setting.
			}
		}
		if (params.has("cacheMode"))
			settings.setCacheMode(params.optInt("cacheMode", settings.getCacheMode()));
		if (params.has("allowFileAccess"))
			settings.setAllowFileAccess(params.optBoolean("allowFileAccess", settings.getAllowFileAccess()));
		if (params.has("allowContentAccess"))
			settings.setAllowContentAccess(params.optBoolean("allowContentAccess", settings.getAllowContentAccess()));
		if (params.has("loadsImagesAutomatically"))
			settings.setLoadsImagesAutomatically(params.optBoolean("loadsImagesAutomatically", settings.getLoadsImagesAutomatically()));
		if (params.has("supportMultipleWindows"))
			settings.setSupportMultipleWindows(params.optBoolean("supportMultipleWindows", settings.supportMultipleWindows()));
		if (params.has("geolocationEnabled"))
			settings.setGeolocationEnabled(params.optBoolean("geolocationEnabled"));
	}

	@Override
	public boolean isPageLoaded() {
		return kioskWebView.isPageLoaded();
	}

	@Override
	public String getUserAgentString() {
		return getSettings().getUserAgentString();
	}

	@Override
	public void setUserAgentString(String userAgent) {
		getSettings().setUserAgentString(userAgent);
	}

	@Override
	public void setUseWideViewPort(boolean value) {
		getSettings().setUseWideViewPort(value);
	}

	@Override
	public boolean getUseWideViewPort() {
		return getSettings().getUseWideViewPort();
	}

	@Override
	public void setSupportZoom(boolean value) {
		getSettings().setSupportZoom(value);
	}

	@Override
	public boolean getBuiltInZoomControls() {
		return getSettings().getBuiltInZoomControls();
	}

	@Override
	public void setBuiltInZoomControls(boolean value) {
		getSettings().setBuiltInZoomControls(value);
	}

	@Override
	public double getDefaultZoom() {
		return defaultZoom;
	}

	@Override
	public void setDefaultZoom(double percent) {
		int zoomPercentage = (int) Math.round(percent * 100);
		defaultZoom = zoomPercentage / 100.0;
		setInitialScale(zoomPercentage);
	}

	@Override
	public void ping(PingCallback callback) {
		kioskWebView.ping(callback);
	}

	@Override
	public boolean getSupportMultipleWindows() {
		return getSettings().supportMultipleWindows();
	}

	@Override
	public void setSupportMultipleWindows(boolean allow) {
		getSettings().setSupportMultipleWindows(allow);
	}

	@Override
	public KioskWebViewInterface getController() {
		return kioskWebView;
	}

	@Override
	public void setWebViewClient(final WebViewClientInterface client) {
		setWebViewClient(new android.webkit.WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				client.onPageStarted(AndroidWebViewImpl.this, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				client.onPageFinished(AndroidWebViewImpl.this, url);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				return client.shouldInterceptRequest(AndroidWebViewImpl.this, request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return client.shouldOverrideUrlLoading(AndroidWebViewImpl.this, request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				return client.shouldOverrideKeyEvent(AndroidWebViewImpl.this, event);
			}

			@Override
			public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
				client.onUnhandledKeyEvent(AndroidWebViewImpl.this, event);
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				client.onFormResubmission(AndroidWebViewImpl.this, dontResend, resend);
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				client.onReceivedSslError(AndroidWebViewImpl.this, new SslErrorHandlerInterface() {
					@Override
					public void proceed() {
						handler.proceed();
					}

					@Override
					public void cancel() {
						handler.cancel();
					}
				}, error);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
				client.onReceivedHttpAuthRequest(AndroidWebViewImpl.this, new HttpAuthHandlerInterface() {
					@Override
					public void proceed(String username, String password) {
						handler.proceed(username, password);
					}

					@Override
					public boolean useHttpAuthUsernamePassword() {
						return handler.useHttpAuthUsernamePassword();
					}

					@Override
					public boolean suppressDialog() {
						return false;
					}

					@Override
					public void cancel() {
						handler.cancel();
					}
				}, host, realm);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				client.onLoadResource(AndroidWebViewImpl.this, url);
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				client.doUpdateVisitedHistory(AndroidWebViewImpl.this, url, isReload);
			}

			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				client.onScaleChanged(AndroidWebViewImpl.this, oldScale, newScale);
			}

			@Override
			public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
				client.onReceivedLoginRequest(AndroidWebViewImpl.this, realm, account, args);
			}

			/**
			 * Only errors of the page itself are reported; failed subresources are not.
			 */
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				if (request.isForMainFrame())
					client.onReceivedError(AndroidWebViewImpl.this, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
			}
		});
	}

	@Override
	public void setWebChromeClient(WebChromeClientInterface client) {
		setWebChromeClient(new BaseWebChromeClient(this, client) {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// Without custom views the page's fullscreen request is ended at once.
				if (!enableCustomView) {
					callback.onCustomViewHidden();
					return;
				}
				super.onShowCustomView(view, callback);
			}

			@Override
			protected WebViewInterface createWindow() {
				return popupFactory.createWindow();
			}
		});
	}

	@Override
	public String getEngine() {
		return "android";
	}

	@Override
	public void destroy() {
		isDestroyed = true;
		super.destroy();
	}

	@Override
	public boolean isDestroyed() {
		return isDestroyed;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public WebBackForwardListInterface cloneBackForwardList() {
		final WebBackForwardList list = copyBackForwardList();
		return new WebBackForwardListInterface() {
			@Override
			public int getCurrentIndex() {
				return list.getCurrentIndex();
			}

			@Override
			public WebHistoryItemInterface getCurrentItem() {
				return getItemAtIndex(list.getCurrentIndex());
			}

			@Override
			public WebHistoryItemInterface getItemAtIndex(int index) {
				// Past either end there is no item.
				if (index < 0 || index >= list.getSize())
					return null;
				final WebHistoryItem item = list.getItemAtIndex(index);
				return new WebHistoryItemInterface() {
					@Override
					public Bitmap getFavicon() {
						return item.getFavicon();
					}

					@Override
					public String getTitle() {
						return item.getTitle();
					}

					@Override
					public String getUrl() {
						return item.getUrl();
					}

					@Override
					public String getOriginalUrl() {
						return item.getOriginalUrl();
					}
				};
			}

			@Override
			public int getSize() {
				return list.getSize();
			}
		};
	}

	@Override
	public void remove() {
		kioskWebView.remove();
	}

	/**
	 * Builds the popup windows that a page opens, as views of the view manager.
	 */
	static class PopupFactory extends ViewFactory {
		interface Builder {
			AndroidWebViewImpl build();
		}

		private final Builder builder;

		PopupFactory(ViewManager viewManager, Builder builder) {
			super(viewManager);
			this.builder = builder;
		}

		/**
		 * Null when the view manager has no root to put the popup in.
		 */
		WebViewInterface createWindow() {
			return (WebViewInterface) viewManager.findView(create());
		}

		@Override
		protected View createView(int id, ViewParent parent) {
			return builder.build();
		}
	}
}
