package com.lanraria.quickstart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Knox kiosk step: the wizard activates its Knox licence key and hears the answer through the
 * licence-status broadcasts. The Knox stand-in refuses, as every licence server here does.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxLicenseManagerTest {

    @Test
    public void refusalReachesTheWizardAndAnActivatedKioskLicenceReloadsIt() {
        Activity wizard = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> heard = new ArrayList<>();
        KnoxLicenseManager manager = KnoxLicenseManager.getInstance();
        manager.register(wizard, new KnoxLicenseCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                heard.add(errorCode + " " + errorMessage);
            }

            @Override
            public void onActivated() {
                heard.add("activated");
            }

            @Override
            public void onDeactivated() {
                heard.add("reload");
            }
        });
        try {
            manager.activateLicense2(wizard, "YOUR-KNOX-LICENSE-KEY");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("201 ERROR_INVALID_LICENSE"), heard);

            wizard.sendBroadcast(new Intent("edm.intent.action.knox_license.status")
                    .putExtra("edm.intent.extra.knox_license.errorcode", 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("reload", heard.get(1));
        } finally {
            manager.unregister(wizard);
        }
    }
}
