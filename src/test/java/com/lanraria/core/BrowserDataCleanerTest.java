package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ClipData;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;

import app.settings.ConfigManager;
import app.settings.Configuration2;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import roboguice.RoboGuice;

/**
 * The private-data wipe: cookies go except those of the persistent URLs, geolocation grants go
 * except the configured ones, and the clipboard is emptied.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserDataCleanerTest {

    static void addEntry(Document settings, String list, String url) {
        Element entry = settings.createElement("Entry");
        entry.setTextContent(url);
        ((Element) settings.getElementsByTagName(list).item(0)).getElementsByTagName("Values").item(0).appendChild(entry);
    }

    @Test
    public void wipesCookiesGeolocationAndClipboardAsTheSettingsSay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Configuration2 settings = HomeScreenHost.loadSettings(RoboGuice.getInjector(app).getInstance(ConfigManager.class));
        addEntry(settings.getDocument(), "PersistentCookies", "https://keep.example/");
        addEntry(settings.getDocument(), "GeolocationPermissions", "https://maps.example:8443/start");

        PrivateDataCleaner cleaner = RoboGuice.getInjector(app).getInstance(PrivateDataCleaner.class);
        cleaner.applyConfiguration(settings);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://keep.example/", "session=kept");
        cookies.setCookie("https://shop.example/", "cart=3");
        GeolocationPermissions.getInstance().allow("https://tracker.example");
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("card", "4111 1111"));

        cleaner.deletePrivateData(true, true, true);

        assertEquals("session=kept", cookies.getCookie("https://keep.example/"));
        assertNull(cookies.getCookie("https://shop.example/"));
        Set<String> origins = new HashSet<>();
        GeolocationPermissions.getInstance().getOrigins(origins::addAll);
        assertEquals(Set.of("https://maps.example:8443"), origins);
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
