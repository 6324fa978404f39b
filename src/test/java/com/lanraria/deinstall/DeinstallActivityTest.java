package com.lanraria.deinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.lanraria.core.HomeScreenHost;
import com.lanraria.core.LanraRiaApplication;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Uninstall: device admin is given up, LanraRia's folder on the SD card goes if asked, then the
 * system's delete screen opens for the package.
 */
@RunWith(RobolectricTestRunner.class)
public class DeinstallActivityTest {

    @After
    public void endTheProcess() {
        HomeScreenHost.endProcess(RuntimeEnvironment.getApplication());
    }


    @Test
    public void removesTheAdminAndTheDataThenOpensTheDeleteScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HomeScreenHost.setUpDevice(app);
        File data = new File(Environment.getExternalStorageDirectory(), "LanraRia/Logs");
        data.mkdirs();
        try (FileWriter log = new FileWriter(new File(data, "log.txt"))) {
            log.write("x");
        }

        Intent uninstall = new Intent(app, DeinstallActivity.class).putExtra("shouldDeleteSdCardData", true);
        DeinstallActivity activity = Robolectric.buildActivity(DeinstallActivity.class, uninstall).setup().get();
        AtomicReference<Intent> started = new AtomicReference<>();
        HomeScreenHost.await("the delete screen opens", () -> {
            started.set(shadowOf(activity).getNextStartedActivity());
            return started.get() != null;
        });

        assertEquals(Intent.ACTION_DELETE, started.get().getAction());
        assertEquals("package:" + app.getPackageName(), started.get().getDataString());
        assertFalse(app.getSystemService(DevicePolicyManager.class)
                .isAdminActive(new ComponentName(app, LanraRiaApplication.DeviceAdminReceiver.class)));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "LanraRia").exists());
        assertTrue(activity.isFinishing());
    }
}
