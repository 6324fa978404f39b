package com.lanraria.watchdog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectivityComponentTest {
    final Application application = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = application.getContentResolver();

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void keepsAirplaneModeOffUpToJellyBean() throws Exception {
        Settings.System.putString(resolver, "airplane_mode_radios", "cell,wifi");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        ConnectivityComponent component = new ConnectivityComponent(application);
        assertEquals("", Settings.System.getString(resolver, "airplane_mode_radios"));

        Settings.System.putInt(resolver, "airplane_mode_on", 1);
        application.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Settings.System.getInt(resolver, "airplane_mode_on"));

        Settings.System.putInt(resolver, "airplane_mode_on", 1);
        component.run();
        assertEquals(0, Settings.System.getInt(resolver, "airplane_mode_on"));

        component.destroy();
        assertEquals("cell,wifi", Settings.System.getString(resolver, "airplane_mode_radios"));
    }

    @Test
    public void leavesAirplaneModeAloneOnLaterVersions() throws Exception {
        Settings.System.putInt(resolver, "airplane_mode_on", 1);
        ConnectivityComponent component = new ConnectivityComponent(application);
        component.run();
        component.destroy();
        assertEquals(1, Settings.System.getInt(resolver, "airplane_mode_on"));
    }
}
