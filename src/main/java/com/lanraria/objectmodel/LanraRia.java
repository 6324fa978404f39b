/*
 * Acts as an RPC-facing control object for the app: lifecycle requests (quit, escape, restart,
 * deinstall) go out as events on the shared event bus, and private-data and session clearing run
 * on the injected executor before a callback is sent through the object model. Callers register
 * integer callback handles in the listener sets and map. When the bus delivers back, home, quit or
 * command events to the inner EventHandlers, each matching handle gets a callback. The constructor
 * registers that handler with the bus, and dispose must run to unregister it.
 */
package com.lanraria.objectmodel;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.inject.Inject;
import com.lanraria.core.PackageManagerProvider;
import com.lanraria.core.PrivateDataCleaner;
import com.lanraria.core.ScreenPowerController;
import com.lanraria.core.LanraRiaCommand;
import com.lanraria.events.BackEvent;
import com.lanraria.events.DeinstallEvent;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.HomeEvent;
import com.lanraria.events.QuitEvent;
import com.lanraria.events.RestartEvent;
import com.lanraria.events.Subscribe;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

@RPCInterface(value = "lanraRia")
public class LanraRia implements Disposable {
    /**
     * Callback handles for home events; as a set, registering the same handle twice still yields
     * one callback per event.
     */
    Set<Integer> homeListeners = new HashSet<Integer>();
    Set<Integer> escGestureListeners = new HashSet<Integer>();
    Set<Integer> backListeners = new HashSet<Integer>();
    /**
     * Maps each callback handle to the command prefix it listens for; registering a handle again
     * replaces its earlier prefix.
     */
    Map<Integer, String> commandListeners = new HashMap<Integer, String>();

    ObjectModel objectModel;
    EventBusDispatcher eventBus;
    EventHandlers eventHandlers;
    ScreenPowerController powerManager;
    private PackageManager packageManager;
    private String packageName;
    PrivateDataCleaner lanraRia;
    private final ExecutorService executorService;

    @Inject
    public LanraRia(ObjectModel objectModel, EventBusDispatcher eventBus,
            ScreenPowerController powerManager,
            PackageManagerProvider packageManagerProvider,
            ExecutorService executorService, PrivateDataCleaner lanraRia) {
        this.executorService = executorService;
        this.objectModel = objectModel;
        this.eventBus = eventBus;
        // EventHandlers is an inner class, so this instance reads this object's listener sets;
        // dispose unregisters this same instance.
        this.eventHandlers = new EventHandlers();
        this.powerManager = powerManager;
        this.packageManager = packageManagerProvider.get();
        this.packageName = packageManagerProvider.getPackageName();
        this.lanraRia = lanraRia;
        eventBus.register(eventHandlers);
    }

    /**
     * Looks up only this app's own package, with no extra flags, because just versionName is read.
     */
    private String getVersionNameFromPackage() {
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // versionName will be empty if an exception occurs.
        }
        return versionName;
    }

    public void deinstall(boolean deleteSdCardContent) {
        // Only announces the request; the uninstall work and the handling of deleteSdCardContent
        // belong to whichever subscriber takes DeinstallEvent.
        eventBus.post(new DeinstallEvent(this, deleteSdCardContent));
    }

    public void deletePrivateData(final boolean deleteWebStorage,
            final boolean deleteCookies, final boolean deleteOtherData,
            final int callbackId) {
        // Deletion runs off the calling thread, so this method returns at once. The callback is
        // sent only after deletePrivateData returns normally.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                lanraRia.deletePrivateData(deleteWebStorage, deleteCookies, deleteOtherData);
                objectModel.sendCallback(callbackId, null);
            }
        });
    }

    @Override
    @RPCHideMethod
    public void dispose() {
        eventBus.unregister(eventHandlers);
    }

    public void escape() {
        // The true flag is what makes handleQuitEvent notify the esc-gesture listeners; quit posts
        // false and so skips them.
        eventBus.post(new QuitEvent(this, true));
    }

    public String getVersionName() {
        return getVersionNameFromPackage();
    }

    public void logout(final int callbackId) {
        // Same session clearing as the parameterless logout, but signals callbackId once
        // clearSession has returned.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                lanraRia.clearSession();
                objectModel.sendCallback(callbackId, null);
            }
        });
    }

    public void notifyRestartOpportunity() {
        powerManager.notifyRestartOpportunity();
    }

    public void quit() {
        eventBus.post(new QuitEvent(this, false));
    }

    public void registerBackListener(int handle) {
         // Handles are plain ints chosen by the caller; unregistering a handle that was never
         // added leaves the set unchanged.
         backListeners.add(handle);
    }

    public void registerCommandListener(int handle, String prefix) {
         commandListeners.put(handle, prefix);
    }

    public void registerEscGestureListener(int handle) {
        escGestureListeners.add(handle);
    }

    public void registerHomeListener(int handle) {
        homeListeners.add(handle);
    }

    public void restart() {
        eventBus.post(new RestartEvent(this));
    }

    public void unregisterBackListener(int handle) {
         backListeners.remove(handle);
    }

    public void unregisterCommandListener(int handle) {
         commandListeners.remove(handle);
    }

    public void unregisterEscGestureListener(int handle) {
        escGestureListeners.remove(handle);
    }

    public void unregisterHomeListener(int handle) {
        homeListeners.remove(handle);
    }

    /**
     * Subscriber methods the bus calls by event type. Each forwards to the handles currently
     * registered when the event arrives.
     */
    public class EventHandlers {
        @Subscribe
        public void handleBackEvent(BackEvent homeEvent) {
            for (int handle : backListeners) {
                objectModel.sendCallback(handle, null);
            }
        }

        @Subscribe
        public void handleCommandEvent(LanraRiaCommand commandEvent) {
            // A command can reach several listeners. With prefixes "nav." and "media.", the
            // command "nav.open" reaches only the first, which gets the command and its params.
            for (Map.Entry<Integer, String> callback : commandListeners.entrySet()) {
                if (commandEvent.getCommand().startsWith(callback.getValue())) {
                    objectModel.sendCallback(callback.getKey(), null, commandEvent.getCommand(), commandEvent.getParams());
                }
            }
        }

        @Subscribe
        public void handleHomeEvent(HomeEvent homeEvent) {
            for (int handle : homeListeners) {
                objectModel.sendCallback(handle, null);
            }
        }

        @Subscribe
        public void handleQuitEvent(QuitEvent quitEvent) {
            // Escape posts true and quit posts false, so only the escape path reaches these
            // listeners.
            if (quitEvent.getShowEscDialog()) {
                for (int handle : escGestureListeners) {
                    objectModel.sendCallback(handle, null);
                }
            }
        }
    }

    public void logout() {
        // Fire-and-forget variant: nothing tells the caller when clearing has finished.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                lanraRia.clearSession();
            }
        });
    }
}
