package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * After boot the enabled one of the two home activities starts (the kiosk one, or the homeless one
 * when the settings take no home role), and SiteRemote when the device is registered.
 */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    @Test
    public void bootStartsTheEnabledHomeActivityAndSiteRemote() {
        Application app = RuntimeEnvironment.getApplication();
        HomeController homes = RoboGuice.getInjector(app).getInstance(HomeController.class);
        app.getSharedPreferences("SiteRemote", 0).edit().putString("guid", "device-1").commit();

        homes.enableHomeless();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LanraRiaHomelessActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        List<String> services = new ArrayList<>();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(service.getComponent().getClassName());
        }
        assertTrue(services.contains("com.lanraria.siteremote.SiteRemoteService"));

        homes.enableLanraRia();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LanraRiaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
