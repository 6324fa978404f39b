package com.lanraria;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManifestResourcesTest {
    @Test
    public void manifestAndResourcesLoad() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.lanraria.android.full", app.getPackageName());
        assertEquals("LanraRia", app.getString(com.lanraria.android.full.R.string.app_name));
        assertEquals(com.lanraria.android.full.R.string.app_name, com.lanraria.android.R.string.app_name);
    }
}
