/*
 * Sets the device clock from a server before running queued work. The first runAfterSync call
 * loads the configuration. If the TimeSync startup task is enabled and the device is registered,
 * and its clock is behind the last stored sync or no sync is stored, it fetches UTC time over
 * HTTPS on a separate thread with randomized backoff. The time is applied through a shell date
 * command and stored as lastSync. The handled outcomes, success or failure, end in flushCallbacks,
 * which marks the instance synced and submits the queued callbacks to the executor; the flags and
 * the callback list are guarded by the list's monitor.
 */
package com.lanraria.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.JsonReader;

import app.settings.Configuration2;
import app.settings.ConfigManager;

import com.google.inject.Inject;
import com.lanraria.siteremote.SslUtilities;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class TimeSync {

    ExecutorService executor;
    /**
     * True while a sync is under way, so later runAfterSync calls only queue; cleared in
     * flushCallbacks.
     */
    boolean syncing = false;
    /**
     * Once set it is never reset, so each instance syncs at most once and later callbacks run
     * inline.
     */
    boolean synced = false;
    ShellExecutor shellExecutor;
    ConfigManager configurations;
    List<Runnable> pendingCallbacks;
    HostnameVerifier hostnameVerifier;
    SSLSocketFactory socketFactory;

    ContextHolder contextProvider;

    private static final Logger LOG = Logger.getLogger("SiteRemote Client:TimeSync");

    @Inject
    public TimeSync(ConfigManager configurations, ContextHolder contextProvider, ShellExecutor shellExecutor, ExecutorService executor) {
        this.contextProvider = contextProvider;
        this.shellExecutor = shellExecutor;
        this.configurations = configurations;
        this.pendingCallbacks = new ArrayList<>();
        this.executor = executor;
        hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        socketFactory = SslUtilities.createSocketFactory(false);
    }

    /**
     * Marks the sync as done even when it failed, and hands the queued callbacks to the executor
     * instead of running them on this thread.
     */
    private void flushCallbacks() {
        synchronized (pendingCallbacks) {
            synced = true;
            syncing = false;
            for (Runnable callback : pendingCallbacks) {
                executor.submit(callback);
            }
            pendingCallbacks.clear();
        }
    }

    private void runShellCommand(String cmd) throws Exception {
        final int timeoutMiliSeconds = 15000;
        // The same 15 s limit is passed as the execution timeout and used for each wait below.
        ShellExecutor.ShellResult result = shellExecutor.executeWithTimeout(true, Duration.millis(timeoutMiliSeconds), cmd);

        try {
            // Either wait returning false, or a reported failure, turns into an Exception for
            // setSystemTime to log.
            if (!result.awaitStdout(timeoutMiliSeconds))
                throw new Exception("Starting of SHELL timed out.");
            if (!result.awaitStderr(timeoutMiliSeconds))
                throw new Exception("Starting of SHELL timed out.");
            if (result.hasFailed())
                throw new Exception("Starting of SHELL failed.");
        } catch (InterruptedException e) {
            // Interruption is wrapped so callers deal with a single Exception type.
            throw new Exception("Job interrupted", e);
        }
    }

    /**
     * Polls the URL on its own thread until a time is parsed or the retry budget runs out, then
     * applies the fetched time or the stored fallback.
     */
    private void fetchServerTime(final URL url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = SystemClock.uptimeMillis();
                long waitTime = 0;
                long retryCount = 0;
                final long MAX_WAIT_TIME = 120 * 1000;
                DateTime dateTime = null;
                IOException error = null;
                while (dateTime == null) {
                    // The first attempt runs at once; waits apply only from the second attempt on.
                    if (retryCount > 0) {
                        waitTime = SystemClock.uptimeMillis() - start;
                        // Random whole-second backoff below 2^retryCount: retryCount 1 gives 0 or
                        // 1 s, and retryCount 3 gives 0 to 7 s. The loop stops once elapsed time
                        // plus the next wait would exceed 120 s.
                        long timeout = (long) (1000 * Math.floor(Math.random() * Math.pow(2, retryCount)));
                        if (waitTime + timeout > MAX_WAIT_TIME) {
                            // nach zwei Minuten aufgeben.
                            break;
                        }
                        // Before each sleep, broadcasts a watchdog wait whose deadline is 60 s of
                        // uptime ahead.
                        Intent wdIntent = new Intent("com.lanraria.android.watchdog.WAIT");
                        wdIntent.putExtra("waitUntil", SystemClock.uptimeMillis() + 60000);
                        contextProvider.getContext().sendBroadcast(wdIntent);
                        SystemClock.sleep(timeout);
                    }
                    retryCount++;
                    try {
                        HttpURLConnection connection = null;
                        JsonReader reader = null;
                        try {
                            connection = (HttpURLConnection) url.openConnection();

                            String protocol = url.getProtocol();
                            // TLS settings are set only for https URLs, and before getInputStream
                            // opens the connection.
                            if (protocol != null && protocol.equalsIgnoreCase("https")) {
                                HttpsURLConnection ssl = (HttpsURLConnection) connection;
                                ssl.setSSLSocketFactory(socketFactory);
                                ssl.setHostnameVerifier(hostnameVerifier);
                            }

                            InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
                            reader = new JsonReader(streamReader);
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String name = reader.nextName();
                                // Only the value member is used, parsed as an ISO date-time into a
                                // UTC DateTime; if it is absent, dateTime stays null and the loop
                                // retries.
                                if (name.equals("value")) {
                                    dateTime = DateTime.parse(reader.nextString(), ISODateTimeFormat.dateTimeParser().withZoneUTC());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        } finally {
                            // The nested finally makes disconnect run even if closing the reader
                            // throws.
                            try {
                                if (reader != null)
                                    reader.close();
                            } finally {
                                if (connection != null)
                                    connection.disconnect();
                            }
                        }
                    } catch (IOException e) {
                        error = e;
                    } catch (IllegalArgumentException | IllegalStateException e) {
                        error = new IOException(e);
                    }
                }
                if (dateTime != null) {
                    setSystemTime(dateTime);
                } else {
                    // After a failed fetch, the clock is set to the stored lastSync if there is
                    // one; with none, only a log entry is written.
                    SharedPreferences prefs = contextProvider.getContext().getSharedPreferences("SiteRemote", Context.MODE_PRIVATE);
                    if (prefs.contains("lastSync")) {
                        LOG.debug("Time request failed. Falling back to last sync time", error);
                        long lastSync = prefs.getLong("lastSync", 0);
                        setSystemTime(new DateTime(lastSync));
                    } else {
                        LOG.debug("Time request failed.", error);
                    }
                }
                // Runs whether or not a time was applied, releasing the queued callbacks.
                flushCallbacks();
            }
        }).start();
    }


    /**
     * Formats the time in UTC as month, day, hour, minute and four-digit year, then seconds after
     * a dot, which is the layout given to date with -D. lastSync is stored only after the shell
     * command succeeds, and any failure is only logged.
     */
    private void setSystemTime(DateTime dateTime) {
        try {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("MMddHHmmyyyy.ss").withZoneUTC();
            String cmd = "date -u -D MMDDhhmm[[CC]YY][.ss] " + formatter.print(dateTime);
            runShellCommand(cmd);

            // write last sync to preference file
            SharedPreferences prefs = contextProvider.getContext().getSharedPreferences("SiteRemote", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            editor.putLong("lastSync", dateTime.getMillis());
            // apply returns before the write reaches storage.
            editor.apply();
        } catch (Exception e) {
            LOG.debug("Failed to set time. Exception: " + e.getMessage(), e);
        }
    }

    private void startSync() {
        SharedPreferences prefs = contextProvider.getContext().getSharedPreferences("SiteRemote", Context.MODE_PRIVATE);
        // With no lastSync stored this defaults to Long.MAX_VALUE, which never counts as ahead of
        // the clock, so the sync proceeds whenever a guid is stored. Example: a lastSync 1000 ms
        // later than the current clock starts a fetch.
        long lastSync = prefs.getLong("lastSync", Long.MAX_VALUE);
        if (!prefs.contains("guid") || lastSync <= System.currentTimeMillis()) {
            // not registered or clock not behind the last sync, so no time sync
            flushCallbacks();
            return;
        }
        // The host comes from preferences, with a fixed fallback name.
        String host = prefs.getString("host", "server.example");
        try {
            URL url = new URL("https", host, "/SrsService/time/utcnow");
            fetchServerTime(url);
            return;
        } catch (MalformedURLException e) {
            // A host that makes an invalid URL ends the sync at once, without a fetch.
            flushCallbacks();
            return;
        }
    }

    /**
     * Runs the callback on the calling thread if the sync has already finished. Otherwise it
     * queues the callback, and only the first queuing call starts loading the configuration.
     */
    public void runAfterSync(final Runnable callback) {
        synchronized (pendingCallbacks) {
            if (synced) {
                callback.run();
            } else {
                pendingCallbacks.add(callback);

                if (!syncing) {
                    syncing = true;
                    configurations.loadSettings(new ConfigManager.LoadCallback() {
                        @Override
                        public void onError(Exception e) {
                            LOG.error("Aborted time sync, because there was no configuration", e);
                            flushCallbacks();
                        }

                        @Override
                        public void onLoaded(Configuration2 configuration) {
                            try {
                                // Sync is enabled only when this setting equals true, ignoring
                                // case; any exception while reading or comparing goes to onError,
                                // which still flushes the queue.
                                String enabled = configuration.getString("System/StartupTasks/TimeSync/text()");
                                if (enabled.equalsIgnoreCase("true")) {
                                    startSync();
                                } else {
                                    flushCallbacks();
                                }
                            } catch (Exception e) {
                                onError(e);
                            }
                        }
                    });
                }
            }
        }
    }
}
