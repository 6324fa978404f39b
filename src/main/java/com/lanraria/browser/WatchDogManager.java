/*
 * Starts the watchdog service, keeps a binding to it and pings it from a background thread while
 * connected. startWatchDog starts and binds the service. Once the connection arrives, a ping
 * thread calls watchProcess with this process id, then suspend(), about once a second, and
 * requests a heartbeat while the start counter reports disabled. resetWatchDog resumes the
 * service, drops the binding and can stop the service. All state changes run under one lock, and
 * clearing connected ends the ping loop.
 */
package com.lanraria.browser;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.apps.AppManager;
import com.lanraria.core.StartCounter;
import com.lanraria.core.WatchDogService2;
import com.lanraria.watchdog.WatchDogService;

public class WatchDogManager {

    /**
     * BIND_ABOVE_CLIENT asks the system to treat the service as more important than this app.
     */
    private static int BIND_FLAGS = Context.BIND_ABOVE_CLIENT;

    private volatile WatchDogConnection connection = null;
    private Context context;
    private volatile WatchDogService2 watchDogService;
    private StartCounter startCounter;
    private AppManager appManager;
    /**
     * True only between a successful bindService and the next unbindService, so unbind never
     * unbinds twice.
     */
    private boolean bound = false;
    private volatile boolean connected = false;
    private final Object lock = new Object();

    @Inject
    public WatchDogManager(Context context,
                           StartCounter startCounter,
                           AppManager appManager) {
        this.context = context;
        this.startCounter = startCounter;
        this.appManager = appManager;
    }

    private Intent createIntent() {
        return new Intent(context, WatchDogService.class);
    }

    private void bindWatchDog(Intent watchDog, Runnable afterBinding) {
        synchronized (lock) {
            // Drops any earlier connection first, which also ends its ping loop.
            unbind();

            connection = new WatchDogConnection(afterBinding);
            bound = context.bindService(watchDog, connection, BIND_FLAGS);

            // A failed bind brings no connection callback, so the action runs right away.
            if (afterBinding != null && !bound) afterBinding.run();
        }
    }

    public void releaseBinding() {
        synchronized (lock) {
            unbind();
        }
    }

    public void startWatchDog() {
        synchronized (lock) {
            Intent watchDog = createIntent();
            context.getApplicationContext().startService(watchDog);
            bindWatchDog(watchDog, null);
        }
    }

    public void resetWatchDog(boolean terminate) {
        synchronized (lock) {
            // resume() is called only when connected, because watchDogService is set in
            // onServiceConnected.
            if (connected) {
                try {
                    watchDogService.resume();
                } catch (RemoteException e) {
                }
            }

            unbind();

            Intent watchDog = new Intent(context, WatchDogService.class);
            if (terminate) {
                Log.d("skreset", "stop watchdog service");
                // Without terminate the service keeps running and is only unbound.
                context.stopService(watchDog);
            }
        }
    }

    public void unbind() {
        synchronized (lock) {
            // Cleared even when not bound, so a running ping loop stops at its next check.
            connected = false;
            if (bound) {
                context.unbindService(connection);
                bound = false;
                connection = null;
            }
        }
    }

    class WatchDogConnection implements ServiceConnection {
        Runnable afterConnectionAction = null;

        WatchDogConnection(Runnable afterConnection) {
            this.afterConnectionAction = afterConnection;
        }

        private void resetRemote() {
            try {
                watchDogService.heartbeat();
            } catch (RemoteException e) {

            }
        }

        private void onWatchDogReady() {
            appManager.runWhenReady(() -> resetRemote());
        }

        private void pingLoop() {
            // Runs on its own thread once per second until connected becomes false or this
            // connection is no longer the current one.
            while (connected == true && connection == WatchDogConnection.this) {
                WatchDogService2 service = watchDogService;
                // Stops if onServiceDisconnected cleared the service between the loop check and
                // this read.
                if (service == null) break;
                try {
                    service.watchProcess(android.os.Process.myPid());
                } catch (RemoteException e) {
                    // ignore
                }

                try {
                    service.suspend();
                } catch (RemoteException e) {
                    // ignore
                }

                // The cast requires context to be an Activity; the heartbeat is requested only
                // while the start counter is disabled, and only once AppManager reports ready.
                if (startCounter.isDisabled()) {
                    ((Activity)context).runOnUiThread(() -> onWatchDogReady());
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            connected = true;
            watchDogService = WatchDogService2.WatchDogServiceStub.asInterface(service);

            if (afterConnectionAction != null) {
                afterConnectionAction.run();
                // Cleared after one run, so a reconnect of this same connection does not repeat
                // it.
                afterConnectionAction = null;
            }

            // Each connection starts its own ping thread; a thread from an earlier connection
            // exits because connection no longer refers to it.
            new Thread(() -> pingLoop()).start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connected = false;
            watchDogService = null;
            // Also resets bound and connection, so a later bindWatchDog starts fresh.
            unbind();
        }
    }
}
