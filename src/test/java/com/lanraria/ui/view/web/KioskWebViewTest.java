package com.lanraria.ui.view.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import com.lanraria.activitytracker.UserIdleEvent;
import com.lanraria.android.full.R;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.objectmodel.Page;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The root app's web view as the program builds it; the test plays the engine by calling the
 * WebViewClient / WebChromeClient callbacks that a real page load calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KioskWebViewTest {

	static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	static JSONArray rule(String authority, boolean allowed) throws Exception {
		return new JSONArray().put(new JSONObject().put("authority", authority).put("allowed", allowed));
	}

	@Test
	public void surfAreaBlocksNavigationScriptsAndResources() throws Exception {
		Page page = new Page();
		AndroidWebViewImpl web = page.webView;
		ShadowWebView shadow = shadowOf((WebView) web);
		android.webkit.WebViewClient client = shadow.getWebViewClient();
		int view = (Integer) page.result("ui.view.current");
		page.result("ui.views.web.registerPageBlockedListener", 41, view);
		page.result("ui.views.web.urlFilter", view, rule("*blocked.example", false));
		page.result("ui.views.web.scriptFilter", view, rule("untrusted.example", false));

		// Navigation: the filter stops a blocked URL and tells the page.
		page.result("ui.views.web.url", view, "https://www.blocked.example/");
		page.awaitCallback("[41,\"https:\\/\\/www.blocked.example\\/\"]");
		page.result("ui.views.web.url", view, "https://ok.example/");
		assertEquals("https://ok.example/", shadow.getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(web, request("https://blocked.example/x")));
		assertFalse(client.shouldOverrideUrlLoading(web, request("https://ok.example/y")));

		// Blocked external resources get the bundled error page.
		page.result("ui.views.web.filterExternalResources", view, true);
		WebResourceResponse blocked = client.shouldInterceptRequest(web, request("https://ads.blocked.example/ad.js"));
		assertEquals("text/html", blocked.getMimeType());
		assertTrue(read(blocked.getData()).contains("<html"));
		assertNull(client.shouldInterceptRequest(web, request("https://ok.example/app.js")));

		// Certificate whitelist: a listed host proceeds without a prompt.
		page.result("ui.views.web.certificateWhitelist", view, rule("selfsigned.example", true));
		final StringBuilder ssl = new StringBuilder();
		client.onReceivedSslError(web, new android.webkit.SslErrorHandler() {
			public void proceed() { ssl.append("proceed"); }
			public void cancel() { ssl.append("cancel"); }
		}, new android.net.http.SslError(android.net.http.SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://selfsigned.example/"));
		assertEquals("proceed", ssl.toString());

		// Back and forward skip entries that the filter now blocks.
		page.result("ui.views.web.urlFilter", view, new JSONArray());
		for (String url : new String[] {"https://a.example/", "https://b.example/", "https://c.example/"}) {
			shadow.pushEntryToHistory(url);
		}
		page.result("ui.views.web.urlFilter", view, rule("b.example", false));
		assertTrue(web.getController().canGoBack());
		web.getController().goBack();
		assertEquals("https://a.example/", web.cloneBackForwardList().getItemAtIndex(web.cloneBackForwardList().getCurrentIndex()).getUrl());

		// The script filter keeps the object model from pages it lists.
		page.result("ui.views.web.url", view, "https://untrusted.example/");
		try {
			page.bridge("createObjectModel");
			fail();
		} catch (Exception e) {
			assertEquals("object model access not allowed", e.getMessage());
		}
	}

	/** Settings the program reads from its config directory, over default.skcfg. */
	static void settings(String xml) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Files.write(new File(app.getDir("config", Context.MODE_PRIVATE), "settings.skcfg").toPath(),
				("<LanraRiaConfiguration>" + xml + "</LanraRiaConfiguration>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void pageDialogsAuthAndPermissionsFollowPolicyAndCloseWhenIdle() throws Exception {
		settings("<System><AllowInsecureHttpAuth>true</AllowInsecureHttpAuth></System>"
				+ "<Security><MediaResources><Permissions choice=\"deny\"/></MediaResources></Security>");
		Page page = new Page();
		AndroidWebViewImpl web = page.webView;
		android.webkit.WebViewClient client = shadowOf((WebView) web).getWebViewClient();
		android.webkit.WebChromeClient chrome = shadowOf((WebView) web).getWebChromeClient();

		// alert: the user's OK confirms it
		final List<Boolean> answers = new ArrayList<>();
		JsResult alert = new JsResult(result -> answers.add(result.getResult())) { };
		assertTrue(chrome.onJsAlert(web, "https://ok.example/", "Hello", alert));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Page.idle();
		assertEquals(Arrays.asList(true), answers);

		// confirm: a page that listens answers it, here with false
		int view = (Integer) page.result("ui.view.current");
		page.result("ui.views.web.registerConfirmListener", 71, view);
		JsResult confirm = new JsResult(null) { };
		assertTrue(chrome.onJsConfirm(web, "https://ok.example/", "Sure?", confirm));
		page.awaitCallback("[71,\"https:\\/\\/ok.example\\/\",\"Sure?\"]");
		page.bridge("dispatchHostCallbackResult", 71, "false", "");
		Page.idle();
		assertTrue(shadowOf(confirm).wasCancelled());

		// HTTP basic auth: typed once, then answered from HttpAuthCache
		final List<String> auth = new ArrayList<>();
		android.webkit.HttpAuthHandler handler = new android.webkit.HttpAuthHandler() {
			public void proceed(String user, String password) { auth.add(user + ":" + password); }
			public void cancel() { auth.add("cancel"); }
			public boolean useHttpAuthUsernamePassword() { return true; }
		};
		client.onReceivedHttpAuthRequest(web, handler, "intranet.example", "staff");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.username)).setText("anna");
		((EditText) dialog.findViewById(R.id.password)).setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Page.idle();
		client.onReceivedHttpAuthRequest(web, handler, "intranet.example", "staff");
		assertEquals(Arrays.asList("anna:secret", "anna:secret"), auth);

		// media permission by policy "deny"
		final List<String> permission = new ArrayList<>();
		chrome.onPermissionRequest(new PermissionRequest() {
			public Uri getOrigin() { return Uri.parse("https://ok.example"); }
			public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
			public void grant(String[] resources) { permission.add("grant"); }
			public void deny() { permission.add("deny"); }
		});
		assertEquals(Arrays.asList("deny"), permission);

		// geolocation asks; the user allows
		final List<String> geolocation = new ArrayList<>();
		chrome.onGeolocationPermissionsShowPrompt("https://map.example", (origin, allow, retain) -> geolocation.add(origin + " " + allow));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Page.idle();
		assertEquals(Arrays.asList("https://map.example true"), geolocation);

		// an SSL error prompt and a beforeunload prompt, both cancelled when the user goes idle
		final StringBuilder ssl = new StringBuilder();
		client.onReceivedSslError(web, new android.webkit.SslErrorHandler() {
			public void proceed() { ssl.append("proceed"); }
			public void cancel() { ssl.append("cancel"); }
		}, new android.net.http.SslError(android.net.http.SslError.SSL_EXPIRED, new android.net.http.SslCertificate("ok.example", "ca", new Date(0), new Date(1)), "https://ok.example/"));
		AlertDialog sslDialog = ShadowAlertDialog.getLatestAlertDialog();
		JsResult unload = new JsResult(null) { };
		chrome.onJsBeforeUnload(web, "https://ok.example/", "Leave?", unload);
		AlertDialog unloadDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(sslDialog.isShowing() && unloadDialog.isShowing());
		page.injector.getInstance(EventBusDispatcher.class).post(new UserIdleEvent(false, 60000));
		Page.idle();
		assertFalse(sslDialog.isShowing() || unloadDialog.isShowing());
		assertEquals("cancel", ssl.toString());
		assertTrue(shadowOf(unload).wasCancelled());
	}

	@Test
	public void skUrisComeFromAssetsAndFilesAndDownloadsAreNamed() throws Exception {
		Page page = new Page();
		AndroidWebViewImpl web = page.webView;
		android.webkit.WebViewClient client = shadowOf((WebView) web).getWebViewClient();
		int view = (Integer) page.result("ui.view.current");

		// sk:///lanraRia/... is an asset, sk:///data/... a file under LanraRia/data on the storage
		WebResourceResponse script = client.shouldInterceptRequest(web, request("sk:///lanraRia/lanraRia.js"));
		assertEquals(read(RuntimeEnvironment.getApplication().getAssets().open("lanraRia/lanraRia.js")), read(script.getData()));
		File data = new File(Environment.getExternalStorageDirectory(), "LanraRia/data/note.txt");
		data.getParentFile().mkdirs();
		Files.write(data.toPath(), "local note".getBytes(StandardCharsets.UTF_8));
		assertEquals("local note", read(client.shouldInterceptRequest(web, request("sk:///data/note.txt")).getData()));
		assertNull(client.shouldInterceptRequest(web, request("sk:///data/../../secret.txt")));

		// a download: the page hears the URL with a guessed file name and MIME type
		MimeTypeMap.getSingleton();
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		page.result("ui.views.web.registerDownloadStartListener", 51, view);
		shadowOf((WebView) web).getDownloadListener().onDownloadStart("https://files.example/files/report?id=7", "UA", null, "application/pdf", 1234);
		String callback = page.awaitCallback("[51,");
		assertTrue(callback, callback.contains("\"application\\/pdf\",1234,\"report.pdf\"]"));
	}

	@Test
	public void fullscreenCustomViewAndPopupWindows() throws Exception {
		Page page = new Page();
		int root = (Integer) page.result("ui.view.current");
		int view = (Integer) page.result("ui.views.web.create", "player", false, true, "", root, true);
		AndroidWebViewImpl web = page.webViews().get(page.webViews().get(0) == page.webView ? 1 : 0);
		android.webkit.WebChromeClient chrome = shadowOf((WebView) web).getWebChromeClient();
		page.result("ui.views.web.registerShowCustomViewListener", 61, view);
		page.result("ui.views.web.registerHideCustomViewListener", 62, view);

		// a video goes fullscreen in its own view and comes back
		View video = new View(web.getContext());
		final List<String> hidden = new ArrayList<>();
		chrome.onShowCustomView(video, () -> hidden.add("hidden"));
		page.awaitCallback("[61,");
		assertEquals(web.getParent(), ((View) video.getParent()).getParent());
		chrome.onHideCustomView();
		page.awaitCallback("[62]");
		assertNull(video.getParent());
		assertEquals(Arrays.asList("hidden"), hidden);

		// a popup opens in a new web view of the app, and the page hears its view id
		page.result("ui.views.web.popupHandlingMode", view, 0);
		web.getController().registerPopupViewCreatedListener(63, (Integer) page.bridge("getContextID"));
		WebView.WebViewTransport transport = web.new WebViewTransport();
		Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
		assertTrue(chrome.onCreateWindow(web, false, true, message));
		assertTrue(transport.getWebView() instanceof AndroidWebViewImpl);
		assertEquals(3, page.webViews().size());
		page.awaitCallback("[63,");
	}
}
