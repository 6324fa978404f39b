/*
 * Watches /mnt for newly created entries, such as a mounted device, and looks there for an
 * autoconfig JSON file. The file's top-level keys choose section handlers, and each handler gets
 * the file's folder and its section value. After a successful read, a RestartEvent is posted. The
 * observer fires on its own thread and hands each check to a Handler made in onCreate, which
 * retries about once a second while the file is not readable yet.
 */
package com.lanraria.autoconfig;

import android.content.Intent;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.RestartEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.service.RoboService;

public class AutoconfigService extends RoboService {
    @Inject WifiSectionHandler wifiHandler;
    @Inject EventBusDispatcher eventBus;
    @Inject ConfigSectionHandler configHandler;
    @Inject LicenseSectionHandler licenseHandler;
    @Inject SiteRemoteSectionHandler siteRemoteHandler;
    MountObserver mountObserver;
    HashMap<String, SectionHandler> handlers;

    @Override
    public IBinder onBind(Intent intent) {
        // Not used
        return null;
    }

    /**
     * Returns true only when the file was read, parsed as JSON and every present section handed
     * on. A missing file, an unreadable file, empty content or bad JSON all return false, so the
     * caller retries.
     */
    final boolean applyAutoconfig(File autoconfigFile) {
        try {
            if (!autoconfigFile.isFile()) {
                return false;
            }

            Log.d("Autoconfig", "Autoconfig file detected");

            Scanner scanner = new Scanner( autoconfigFile );
            // The \Z delimiter matches only at end of input, so next() returns the whole file at
            // once.
            String jsonText = scanner.useDelimiter("\\Z").next();
            JSONObject json = new JSONObject(jsonText);

            // HashMap order is undefined, so the handlers must not depend on running in a set
            // order.
            for (Map.Entry<String, SectionHandler> entry : handlers.entrySet()) {
                if (json.has(entry.getKey())) {
                    Object section = json.opt(entry.getKey());
                    if (section == null) {
                        continue;
                    }

                    SectionHandler handler = entry.getValue();
                    // Filenames inside sections are resolved against this folder.
                    handler.importSection(autoconfigFile.getParentFile(), section);
                }
            }
        }
        catch(FileNotFoundException | JSONException | NoSuchElementException ex) {
            Log.e("Autoconfig", ex.getMessage(), ex);
            return false;
        }

        Log.d("Autoconfig", "Going to restart");
        eventBus.post(new RestartEvent(this));

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handlers = new HashMap<String, SectionHandler>();
        handlers.put("wifi", wifiHandler );
        handlers.put("config", configHandler  );
        handlers.put("license", licenseHandler  );
        handlers.put("siteremote", siteRemoteHandler );

        // Created on the thread running onCreate, so posted tasks run on that thread's looper and
        // not on the FileObserver's thread.
        Handler handler = new Handler();

        mountObserver = new MountObserver("/mnt", handler);
        mountObserver.startWatching();
    }

    @Override
    public void onDestroy() {
        mountObserver.stopWatching();

        super.onDestroy();
    }

    class MountObserver extends FileObserver {
        final Handler handler;

        MountObserver(String monitoredPath, Handler handler) {
            super(monitoredPath);
            this.handler = handler;
        }

        @Override
        public void onEvent(int event, String path) {
            // CREATE is tested as a bit because event is a mask. A null path has no entry name to
            // build on.
            if( ((event & FileObserver.CREATE) != FileObserver.CREATE) || path == null) {
                return;
            }

            Log.d("Autoconfig", "New device detected");

            File monitoredDirectory = new File("/mnt");
            File externalDevice = new File( monitoredDirectory, path );
            File autoconfig = new File( externalDevice, "LanraRia Autoconfig/lanraria-autoconfig.json");

            handler.post( new RetryImportTask( autoconfig ) );
        }

        class RetryImportTask implements Runnable {
            final File file;
            private int attempts;

            RetryImportTask (File file) {
                this.file = file;
                this.attempts = 0;
            }

            @Override
            public void run() {
                if( applyAutoconfig( file ) ) {
                    return;
                }

                // The post-increment compares the old count, so attempts 0 through 10 pass. The
                // first try is followed by at most 11 delayed retries: 12 tries in all, about 11
                // seconds apart from the first.
                if( attempts++ <= 10 ) {
                    handler.postDelayed(RetryImportTask.this, 1000);
                }
            }
        }
    }
}
