/*
 * Runs a self-rescheduling login check on a shared ScheduledThreadPoolExecutor. Each scheduling
 * waits twice the current loginInterval and then grows the interval by 20% until it passes 30
 * minutes, so from the 30 s default the checks come after 60 s, 72 s, 86.4 s and so on. A run
 * calls xmppClient.loginService only when not disposed and isAuthenticated() is true; otherwise it
 * resets the interval to the default. Each run then schedules the next check. checkLoginIn
 * replaces the interval and restarts the cycle, and close sets disposed and cancels the pending
 * check.
 */
package com.lanraria.siteremote;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.Duration;

public class ServerLoginManager {
    private static Logger Log = Logger.getLogger("SiteRemote Client");
    private static final Duration defaultLoginCheckInterval = new Duration(30000);
    private XmppClient xmppClient;
    private ScheduledFuture<?> scheduledEvent;
    private Duration loginInterval = defaultLoginCheckInterval;
    private ScheduledThreadPoolExecutor scheduler;
    private boolean disposed = false;

    public ServerLoginManager(XmppClient xmppClient, ScheduledThreadPoolExecutor scheduler) {
        this.scheduler = scheduler;
        this.xmppClient = xmppClient;
        scheduleLoginCheck();
    }

    private void scheduleLoginCheck() {
        if (disposed) {
            return;
        }

        // Cancels any pending check first so only one stays outstanding; passing false lets a
        // check that is already running finish.
        if ((scheduledEvent != null) && !scheduledEvent.isDone()) {
            scheduledEvent.cancel(false);
        }
        scheduledEvent = scheduler.schedule(new Runnable() {
            public void run() {
                boolean loginNeeded = !disposed && xmppClient.isAuthenticated();
                Log.info("ServerLoginManager: check login needed (" + Boolean.toString(loginNeeded) + ").");
                if (loginNeeded) {
                    try {
                        xmppClient.loginService();
                    } catch (Throwable ex) {
                        Log.trace("ServerLoginManager: login failed. Exception: " + ex.getMessage(), ex);
                    }
                } else {
                    loginInterval = defaultLoginCheckInterval;
                }
                if (!disposed) {
                    scheduleLoginCheck();
                }
            }
        }, loginInterval.getMillis() * 2, TimeUnit.MILLISECONDS);
        Log.info("ServerLoginManager: check login in " +
                Long.toString(loginInterval.getMillis() * 2 / 1000) + " sec.");
        // getStandardMinutes truncates, so growth stops once the interval is at least 31 minutes.
        loginInterval = loginInterval.getStandardMinutes() > 30 ? loginInterval : (new Duration(
                (long) (loginInterval.getMillis() * 1.2)));
    }

    /**
     * A zero interval throws IllegalArgumentException; any other value takes effect at once, with
     * the next check after twice that interval.
     */
    public void checkLoginIn(Duration interval) {
        if (interval.getMillis() == 0) {
            throw new IllegalArgumentException();
        }

        loginInterval = interval;
        scheduleLoginCheck();
    }

    public void close() {
        disposed = true;
        if ((scheduledEvent != null) && !scheduledEvent.isDone()) {
            scheduledEvent.cancel(false);
        }
    }
}
