/*
 * Serves the app instance this object was injected for and is marked as the RPC interface
 * "apps.current". Getters read that instance's id, guid and AppConfig values directly, and the
 * loading and ready methods drive its loading display. Back and home events from the event bus,
 * and show, resume, pause and hide changes from AppManager, are relayed to registered callback
 * ids. They are relayed only when they concern this app: bus events while the app is in the
 * foreground, and manager changes when the changed instance is the same object as current. dispose
 * undoes both kinds of registration.
 */
package com.lanraria.objectmodel.apps.current;

import com.google.inject.Inject;
import com.lanraria.apps.AppInstance;
import com.lanraria.apps.AppManager;
import com.lanraria.apps.AppManager.AppChangeListener;
import com.lanraria.events.BackEvent;
import com.lanraria.events.HomeEvent;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.Subscribe;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.HashSet;
import java.util.Set;

@RPCInterface("apps.current")
public class Current implements Disposable {

    /**
     * Registered with the event bus in the constructor. Its two methods share one name and are
     * told apart by the event type they take.
     */
    public class EventHandlers {

        @Subscribe
        public void handleBackEvent(BackEvent event) {
            // Back events are forwarded only while this app is in the foreground, so an app in the
            // background does not call its back callbacks.
            if (appManager.isAppForeground(current)) {
                for (int id : backListeners) {
                    objectModel.sendCallback(id, null);
                }
            }
        }

        /**
         * This overload takes HomeEvent and notifies homeListeners, under the same foreground
         * check as back events.
         */
        @Subscribe
        public void handleBackEvent(HomeEvent event) {
            if (appManager.isAppForeground(current)) {
                for (int id : homeListeners) {
                    objectModel.sendCallback(id, null);
                }
            }
        }
    }

    class AppHiddenListener implements AppChangeListener {

        @Override
        public void onChanged(AppInstance app) {
            // Compares references. AppManager reports changes for all apps, and only changes to
            // this exact instance reach the hide callbacks. The pause, resume and show listeners
            // filter the same way.
            if (Current.this.current == app) {
                for (int id : Current.this.hideListeners) {
                    objectModel.sendCallback(id, null);
                }
            }
        }

    }

    class AppPausedListener implements AppChangeListener {

        @Override
        public void onChanged(AppInstance app) {
            if (Current.this.current == app) {
                for (int id : Current.this.pauseListeners) {
                    objectModel.sendCallback(id, null);
                }
            }
        }

    }

    class AppResumedListener implements AppChangeListener {

        @Override
        public void onChanged(AppInstance app) {
            if (Current.this.current == app) {
                for (int id : Current.this.resumeListeners) {
                    objectModel.sendCallback(id, null);
                }
            }
        }

    }

    class AppShowedListener implements AppChangeListener {

        @Override
        public void onChanged(AppInstance app) {
            if (Current.this.current == app) {
                for (int id : Current.this.showListeners) {
                    objectModel.sendCallback(id, null);
                }
            }
        }

    }

    AppInstance current;
    AppManager appManager;

    ObjectModel objectModel;

    EventBusDispatcher eventBus;

    EventHandlers eventHandlers;

    Set<Integer> backListeners;
    Set<Integer> homeListeners;

    Set<Integer> showListeners;
    AppShowedListener appShowedListener;

    Set<Integer> resumeListeners;
    AppResumedListener appResumedListener;

    Set<Integer> pauseListeners;
    AppPausedListener appPausedListener;

    Set<Integer> hideListeners;
    AppHiddenListener appHiddenListener;

    @Inject
    public Current(AppInstance current, AppManager appManager, ObjectModel objectModel, EventBusDispatcher eventBus) {
        this.current = current;
        this.objectModel = objectModel;

        this.eventHandlers = new EventHandlers();
        this.eventBus = eventBus;

        this.eventBus.register(this.eventHandlers);

        this.backListeners = new HashSet<Integer>();
        this.homeListeners = new HashSet<Integer>();
        this.showListeners = new HashSet<Integer>();
        this.resumeListeners = new HashSet<Integer>();
        this.pauseListeners = new HashSet<Integer>();
        this.hideListeners = new HashSet<Integer>();

        this.appManager = appManager;

        this.appShowedListener = new AppShowedListener();
        this.appResumedListener = new AppResumedListener();
        this.appPausedListener = new AppPausedListener();
        this.appHiddenListener = new AppHiddenListener();

        // Each listener stays registered with AppManager until dispose removes it.
        this.appManager.addAppShowedListener(appShowedListener);
        this.appManager.addAppResumedListener(appResumedListener);
        this.appManager.addAppPausedListener(appPausedListener);
        this.appManager.addAppHiddenListener(appHiddenListener);
    }

    /**
     * The getters read the injected instance directly instead of looking it up by id, so they need
     * no check that the app exists.
     */
    public String config() {
        return current.getAppConfig().getConfig();
    }

    @Override
    @RPCHideMethod
    public void dispose() {
        // Unregisters from both sources, matching the registrations made in the constructor.
        eventBus.unregister(eventHandlers);

        appManager.removeAppShowedListener(appShowedListener);
        appManager.removeAppResumedListener(appResumedListener);
        appManager.removeAppPausedListener(appPausedListener);
        appManager.removeAppHiddenListener(appHiddenListener);
    }

    public String guid() {
        return current.getInfo().getGuid();
    }

    public int id() {
        return current.getId();
    }

    /**
     * There are two overloads. Without text it calls showLoading; with text it passes the string
     * to showLoadingWithText.
     */
    @MethodRunOnUIThread
    public void loading() {
        current.showLoading();
    }

    @MethodRunOnUIThread
    public void loading(String text) {
        current.showLoadingWithText(text);
    }

    public String mode() {
        return current.getAppConfig().getMode();
    }

    public boolean nonImmersive() {
        return current.getAppConfig().isNonImmersive();
    }

    @MethodRunOnUIThread
    public void ready() {
        // Ends the loading display started by either loading overload.
        current.finishLoading();
    }

    public void registerBackListener(int callbackId) {
        // Listener sets are HashSets, so registering the same id twice keeps one entry.
        backListeners.add(callbackId);
    }

    public void registerHideListener(int callbackId) {
        hideListeners.add(callbackId);
    }

    public void registerHomeListener(int callbackId) {
        homeListeners.add(callbackId);
    }

    public void registerPauseListener(int callbackId) {
        pauseListeners.add(callbackId);
    }

    public void registerResumeListener(int callbackId) {
        resumeListeners.add(callbackId);
    }

    public void registerShowListener(int callbackId) {
        showListeners.add(callbackId);
    }

    public void unregisterBackListener(int callbackId) {
        // Removing an id that was never registered does nothing.
        backListeners.remove(callbackId);
    }

    public void unregisterHideListener(int callbackId) {
        hideListeners.remove(callbackId);
    }

    public void unregisterHomeListener(int callbackId) {
        homeListeners.remove(callbackId);
    }

    public void unregisterPauseListener(int callbackId) {
        pauseListeners.remove(callbackId);
    }

    public void unregisterResumeListener(int callbackId) {
        resumeListeners.remove(callbackId);
    }

    public void unregisterShowListener(int callbackId) {
        showListeners.remove(callbackId);
    }

}
