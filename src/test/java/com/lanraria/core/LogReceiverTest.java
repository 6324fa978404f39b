package com.lanraria.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.lanraria.events.EventBus;
import com.lanraria.events.Subscribe;
import com.lanraria.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Log lines of the other processes (the watchdog's WatchdogLogHandler broadcasts them to the
 * receiver by class) reach the main process's log.
 */
@RunWith(RobolectricTestRunner.class)
public class LogReceiverTest {
    final List<String> logged = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onLog(Log.LogEvent event) {
        logged.add(event.getPriority() + " " + event.getTag() + " " + event.getMessage());
    }

    @Test
    public void aLogLineFromTheWatchdogProcessReachesTheLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventBus.getAsyncBus().register(this);
        try {
            app.sendBroadcast(new Intent(app, LogReceiver.class).putExtra("priority", 40)
                    .putExtra("facility", "Watchdog").putExtra("type", 7).putExtra("message", "ping lost"));
            HomeScreenHost.await("the line is logged", () -> logged.contains("40 Watchdog ping lost"));

            app.sendBroadcast(new Intent(app, LogReceiver.class).putExtra("message", "plain"));
            HomeScreenHost.await("the defaults apply", () -> logged.contains("20 " + Log.AppNames.lanraRiaAndroid + " plain"));
        } finally {
            EventBus.getAsyncBus().unregister(this);
        }
    }
}
