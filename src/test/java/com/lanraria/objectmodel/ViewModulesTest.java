package com.lanraria.objectmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;


import com.lanraria.ui.view.web.AndroidWebViewImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 2: views the page creates and drives: child web views, text inputs, system dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewModulesTest {

	@Test
	public void pageCreatesAndDrivesViews() throws Exception {
		Page page = new Page();
		int rootId = (Integer) page.result("ui.view.current");
		assertEquals(true, page.result("ui.view.isVisible", rootId));

		// A child web view: navigation and its URL filter.
		int web = (Integer) page.result("ui.views.web.create", "child", rootId);
		assertTrue(web > 0);
		String start = "file:///android_asset/apps/root/index.html";
		page.result("ui.views.web.url", web, start);
		assertEquals(start, page.result("ui.views.web.url", web));
		page.result("ui.views.web.urlFilter", web, new JSONArray().put(new JSONObject().put("scheme", "http").put("allowed", false)));
		assertEquals(false, page.result("ui.views.web.isUrlAccessAllowed", web, "http://example.org/", false));
		assertEquals(true, page.result("ui.views.web.isUrlAccessAllowed", web, "https://example.org/", false));
		assertEquals(1, ((JSONArray) page.result("ui.views.web.urlFilter", web)).length());

		// The page hears when the child's page has loaded.
		page.result("ui.views.web.registerPageFinishedListener", 72, web);
		AndroidWebViewImpl child = page.webViews().get(0) == page.webView ? page.webViews().get(1) : page.webViews().get(0);
		shadowOf(child).getWebViewClient().onPageFinished(child, start);
		String finished = page.lastUrl();
		assertTrue(finished, finished.contains("objectModelCallback.apply(_lanraRia, [72,\"" + start.replace("/", "\\/") + "\"])"));
		// Opacity 1 shows the child fully opaque.
		page.result("ui.view.opacity", web, 1.0);
		assertEquals(1f, child.getAlpha(), 0f);

		// A text input whose text the page sets and reads.
		int input = (Integer) page.result("ui.views.textInput.create");
		page.result("ui.views.textInput.text", input, "typed");
		assertEquals("typed", page.result("ui.views.textInput.text", input));

		// A video view and the file it plays.
		int video = (Integer) page.result("ui.views.video.create");
		page.result("ui.views.video.path", video, "/sdcard/intro.mp4");
		assertEquals("/sdcard/intro.mp4", page.result("ui.views.video.path", video));
		assertEquals(false, page.result("ui.views.video.isPlaying", video));

		// A system dialog, closed by the page.
		int dialog = (Integer) page.result("ui.systemDialog.show", new JSONObject().put("width", 100).put("height", 50), 71);
		page.result("ui.systemDialog.close", dialog);

		// Closing a view removes it from the app's view manager.
		page.result("ui.view.close", web);
		assertEquals(false, page.result("ui.view.isVisible", web));

		// The views the page made go with its object model.
		int other = (Integer) page.result("ui.views.web.create", "other", rootId);
		assertEquals(true, page.result("ui.view.isVisible", other));
		page.objectModel().clearResources();
		assertEquals(false, page.result("ui.view.isVisible", other));
	}

	@Test
	public void pageSetsAChildWebViewsSettingsAndDeletesItsData() throws Exception {
		Page page = new Page();
		int web = (Integer) page.result("ui.views.web.create", "child", page.result("ui.view.current"));
		page.result("ui.views.web.userAgentString", web, "Kiosk/1.0");
		assertEquals("Kiosk/1.0", page.result("ui.views.web.userAgentString", web));
		page.result("ui.views.web.zoom", web, 1.5);
		assertEquals(1.5, ((Number) page.result("ui.views.web.zoom", web)).doubleValue(), 0.01);
		// Web storage only: Robolectric has no GeolocationPermissions for the other data.
		page.result("ui.views.web.deletePrivateData", web, true, false, false);
	}
}
