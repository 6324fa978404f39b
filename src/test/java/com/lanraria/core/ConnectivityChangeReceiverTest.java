package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lanraria.events.ConnectivityChangedEvent;
import com.lanraria.events.EventBus;
import com.lanraria.events.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's connectivity broadcast reaches the manifest's receiver and the bus.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReceiverTest {

    final List<ConnectivityChangedEvent> events = new ArrayList<>();

    @Subscribe
    public void onConnectivity(ConnectivityChangedEvent event) {
        events.add(event);
    }

    @Test
    public void postsWhetherTheDeviceIsConnected() {
        Application app = RuntimeEnvironment.getApplication();
        EventBus.register(this);
        try {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            EventBus.unregister(this);
        }
        assertEquals(2, events.size());
        assertFalse(events.get(0).connected);
        assertTrue(events.get(1).connected);
    }
}
