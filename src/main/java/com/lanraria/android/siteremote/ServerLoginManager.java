/*
 * Runs a recurring login check on a shared scheduler, with a delay that doubles each round until
 * it reaches a cap. Each run reschedules itself, and close stops the cycle.
 */
package com.lanraria.android.siteremote;

import android.util.Log;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

public class ServerLoginManager {
	private static final Duration defaultLoginCheckInterval = new Duration(30 * 1000);
	XmppClient xmppClient;
	private Duration loginInterval = defaultLoginCheckInterval;
	boolean disposed = false;
	private ScheduledThreadPoolExecutor scheduler;

	public ServerLoginManager(XmppClient xmppClient, ScheduledThreadPoolExecutor scheduler) {
		this.scheduler = scheduler;
		this.xmppClient = xmppClient;
		scheduleLoginCheck();
	}

	/**
	 * Restarts the schedule from the given interval; zero is rejected, since doubling zero would
	 * keep the delay at zero.
	 */
	public void checkLoginIn(Duration interval) {
		if (interval.getMillis() == 0) {
			throw new IllegalArgumentException();
		}
		loginInterval = interval;
		scheduleLoginCheck();
	}

	private ScheduledFuture<?> scheduledEvent;

	/**
	 * Cancels any pending check without interrupting a running one, then schedules a new check
	 * after twice the current interval.
	 */
	final void scheduleLoginCheck() {
		if (!disposed) {
			if (scheduledEvent != null && !scheduledEvent.isDone()) {
				scheduledEvent.cancel(false);
			}

			scheduledEvent = scheduler.schedule(new Runnable() {
				@Override
				public void run() {
					boolean neededLogin = (!disposed && xmppClient.isAuthenticated());
					Log.i(SiteRemoteClientTools.ApplicationName, "ServerLoginManager: check login needed ("
							+ Boolean.toString(neededLogin) + ").");
					if (neededLogin) {
						try {
							xmppClient.loginService();
						} catch (Throwable ex) {

						}
					}
					if (!disposed) {
						scheduleLoginCheck();
					}
				}
			}, loginInterval.getMillis() * 2, TimeUnit.MILLISECONDS);
			Log.i(
					SiteRemoteClientTools.ApplicationName,
					"ServerLoginManager: check login in "
							+ Long.toString((loginInterval.getMillis() * 2 / 1000)) + " sec.");
			// Doubles the interval until it is two hours or more: from the 30 s default it grows
			// 30, 60, ... 3840, 7680 s and then stays, so delays cap at 15360 s.
			loginInterval = (loginInterval.getStandardHours() > 1) ? loginInterval : new Duration(
					loginInterval.getMillis() * 2);
		}
	}

	/**
	 * Sets the flag first so a check already running does not reschedule, then cancels the pending
	 * one.
	 */
	public void close() {
		disposed = true;
		if (scheduledEvent != null && !scheduledEvent.isDone()) {
			scheduledEvent.cancel(false);
		}
	}
}
