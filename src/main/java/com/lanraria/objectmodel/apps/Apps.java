/*
 * Bridges app management to RPC callers and is marked as the RPC interface "apps". Lifecycle
 * commands and per-app getters look up an AppInstance by numeric id through AppManager. When the
 * id is unknown they do nothing, return null or return false. Manifest lookups go through
 * AppRepository and are copied into flat Manifest objects. Four inner listeners are added to
 * AppManager in the constructor and removed in dispose. They relay show, resume, pause and hide
 * changes for every app to the callback ids collected by the register and unregister methods.
 */
package com.lanraria.objectmodel.apps;

import android.net.Uri;

import com.google.inject.Inject;
import com.lanraria.apps.AppConfig;
import com.lanraria.apps.AppInfo;
import com.lanraria.apps.AppInstance;
import com.lanraria.apps.AppManager;
import com.lanraria.apps.AppManager.AppChangeListener;
import com.lanraria.apps.AppRepository;
import com.lanraria.core.AssetImporter;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

@RPCInterface("apps")
public class Apps implements Disposable {

    /**
     * Relays the hiding of any app, not only the injected one, to each registered hide callback,
     * passing null and the hidden app's id. The pause, resume and show listeners below follow the
     * same pattern, each reading its own set.
     */
    class AppHiddenListener implements AppChangeListener {

        @Override
        public void onChanged(AppInstance app) {
            for (int id: Apps.this.hideListeners) {
                objectModel.sendCallback(id, null, app.getId());
            }
        }

    }

    class AppPausedListener implements AppChangeListener {

        @Override
        public void onChanged(AppInstance app) {
            for (int id: Apps.this.pauseListeners) {
                objectModel.sendCallback(id, null, app.getId());
            }
        }

    }

    class AppResumedListener implements AppChangeListener {

        @Override
        public void onChanged(AppInstance app) {
            for (int id: Apps.this.resumeListeners) {
                objectModel.sendCallback(id, null, app.getId());
            }
        }

    }

    class AppShowedListener implements AppChangeListener {

        @Override
        public void onChanged(AppInstance app) {
            for (int id: Apps.this.showListeners) {
                objectModel.sendCallback(id, null, app.getId());
            }
        }

    }

    /**
     * Each field is filled once in the constructor from an AppInfo. modes and hints hold whatever
     * references the AppInfo getters return.
     */
    public class Manifest {

        public Manifest(AppInfo manifest) {
            this.guid = manifest.getGuid();
            this.name = manifest.getName();
            this.title = manifest.getTitle();
            this.description = manifest.getDescription();
            this.stringTablePath = manifest.getStringTablePath();

            final Uri iconUri = manifest.getIconUri();
            // A missing icon becomes an empty string rather than null.
            this.iconUrl = iconUri != null ? iconUri.toString() : "";

            this.modes = manifest.getModes();
            // getBaseUri must not return null here, because toString is called on its result
            // directly.
            this.baseUri = manifest.getBaseUri().toString();

            this.order = manifest.getOrder();

            this.nonImmersive = manifest.isNonImmersive();
            this.iconScales = manifest.getIconScales();
            this.visibility = manifest.getVisibility();
            this.hints = manifest.getHints();
        }

        public String guid;

        public String name;

        public String title;

        public String description;

        public String stringTablePath;

        public String iconUrl;

        public String baseUri;

        public String[] modes;

        public boolean nonImmersive;

        public String iconScales;

        public String visibility;

        public int order;

        public JSONObject hints;

    }

    AppRepository appManifests;
    AppManager appManager;
    /**
     * The app instance this object was injected for. launch uses its id to find the parent for
     * newly started apps.
     */
    AppInstance current;
    ObjectModel objectModel;

    ScheduledExecutorService executorService;
    AssetImporter nodeJs;

    /**
     * Callback ids for each event kind. Because these are HashSets, registering the same id twice
     * keeps one entry.
     */
    Set<Integer> showListeners;
    AppShowedListener appShowedListener;

    Set<Integer> resumeListeners;
    AppResumedListener appResumedListener;

    Set<Integer> pauseListeners;
    AppPausedListener appPausedListener;

    Set<Integer> hideListeners;
    AppHiddenListener appHiddenListener;

    @Inject
    public Apps(AppRepository appManifests, AppManager appManager, AppInstance current, ObjectModel objectModel,
            ScheduledExecutorService executorService, AssetImporter nodeJs) {

        this.appManifests = appManifests;
        this.appManager = appManager;
        this.current = current;
        this.objectModel = objectModel;
        this.executorService = executorService;
        this.nodeJs = nodeJs;

        // The sets are created before the listeners are added to AppManager, because each listener
        // iterates its set whenever an event arrives.
        this.showListeners = new HashSet<Integer>();
        this.resumeListeners = new HashSet<Integer>();
        this.pauseListeners = new HashSet<Integer>();
        this.hideListeners = new HashSet<Integer>();

        this.appShowedListener = new AppShowedListener();
        this.appResumedListener = new AppResumedListener();
        this.appPausedListener = new AppPausedListener();
        this.appHiddenListener = new AppHiddenListener();

        this.appManager.addAppShowedListener(appShowedListener);
        this.appManager.addAppResumedListener(appResumedListener);
        this.appManager.addAppPausedListener(appPausedListener);
        this.appManager.addAppHiddenListener(appHiddenListener);

    }

    @MethodRunOnUIThread
    public void close(int appId) {
        // An unknown id is ignored, and stopApp is called only for an instance that was found.
        final AppInstance instance = appManager.getAppById(appId);
        if (instance != null) {
            appManager.stopApp(instance);
        }
    }

    public void deletePrivateData(final int appId, final boolean tempFiles, final boolean history,
            final boolean otherData, final int callbackId) {
        // The work is posted to the web view's View, so it runs later on the UI thread and this
        // method returns at once. The caller is answered from inside the posted Runnable.
        objectModel.getWebView().getView().post(new Runnable() {

            @Override
            public void run() {
                AppInstance instance = appManager.getAppById(appId);
                if (instance != null) {
                    instance.clearPrivateData(tempFiles, history, otherData);
                }

                // This callback is sent even when no app matched appId, so the caller is answered
                // in every case.
                objectModel.sendCallback(callbackId, null);

            }
        });
    }

    @Override
    public void dispose() {
        // Only the AppManager registrations are dropped. After this, changes are no longer relayed
        // to any registered id.
        appManager.removeAppShowedListener(appShowedListener);
        appManager.removeAppResumedListener(appResumedListener);
        appManager.removeAppPausedListener(appPausedListener);
        appManager.removeAppHiddenListener(appHiddenListener);
    }

    public Manifest findByName(String appName) {
        final AppInfo manifest = appManifests.getManifest(appName);
        // Returns null when the repository has no manifest under that name.
        return manifest != null ? new Manifest(manifest) : null;
    }

    public Iterable<Manifest> getAll() {
        // Builds a new list holding one Manifest per AppInfo. An empty repository yields an empty
        // list, not null.
        List<Manifest> manifests = new ArrayList<Apps.Manifest>();
        for (AppInfo manifest : appManifests.getAllApps()) {
            manifests.add(new Manifest(manifest));
        }

        return manifests;
    }

    public Manifest getByGuid(String appGuid) {
        final AppInfo manifest = appManifests.getAppInfo(appGuid);
        return manifest != null ? new Manifest(manifest) : null;
    }

    @MethodRunOnUIThread
    @RPCMethod("config")
    public String getConfig(int appId) {
        final AppInstance instance = appManager.getAppById(appId);
        // An unknown id gives null. Otherwise the config string comes from the instance's
        // AppConfig.
        return instance != null ? instance.getAppConfig().getConfig() : null;
    }

    @MethodRunOnUIThread
    @RPCMethod("guid")
    public String getGuid(int appId) {
        final AppInstance instance = appManager.getAppById(appId);
        return instance != null ? instance.getInfo().getGuid() : null;
    }

    @MethodRunOnUIThread
    @RPCMethod("mode")
    public String getMode(int appId) {
        final AppInstance instance = appManager.getAppById(appId);
        return instance != null ? instance.getAppConfig().getMode() : null;
    }

    @MethodRunOnUIThread
    @RPCMethod("nonImmersive")
    public boolean getNonImmersive(int appId) {
        final AppInstance instance = appManager.getAppById(appId);
        // An unknown id reports false instead of throwing.
        return instance != null ? instance.getAppConfig().isNonImmersive() : false;
    }

    @MethodRunOnUIThread
    public void hide(int appId) {
        final AppInstance instance = appManager.getAppById(appId);
        if (instance != null) {
            appManager.hideApp(instance);
        }
    }

    @MethodRunOnUIThread
    public boolean isActive(int appId) {
        final AppInstance instance = appManager.getAppById(appId);
        // Activity and foreground state are decided by AppManager. This method only maps a missing
        // id to false.
        return instance != null ? appManager.isAppActive(instance) : false;
    }

    @MethodRunOnUIThread
    public boolean isForeground(int appId) {
        final AppInstance instance = appManager.getAppById(appId);
        return instance != null ? appManager.isAppForeground(instance) : false;
    }

    @MethodRunOnUIThread
    public int launch(String guid, String config, String mode, boolean hidden, boolean nonImmersive,
            String engine) {
        // Builds an AppConfig from the caller's settings and the manifest found by guid, then
        // starts the app with it.
        final AppInfo manifest = appManifests.getAppInfo(guid);
        final AppConfig appConfig = new AppConfig(config, mode, manifest, nonImmersive, engine);
        // The parent is the manager's instance that has the injected app's id. For example, if the
        // injected app has id 3, getAppById(3) is passed as the parent to startApp.
        AppInstance parent = appManager.getAppById(current.getId());
        // Returns the id of the instance startApp created. Callers can then pass that id to show,
        // hide, close and the getters.
        return appManager.startApp(manifest, appConfig, parent, hidden).getId();
    }

    public void prepareNodeJs(final int callbackId) {
        // The callback is sent from the Runnable handed to prepare, so it fires only when the
        // importer runs that Runnable.
        nodeJs.prepare(new Runnable() {
            @Override
            public void run() {
                objectModel.sendCallback(callbackId, null);
            }

        });
    }

    public void registerHideListener(int callbackId) {
        // Adding an id that is already present has no effect.
        hideListeners.add(callbackId);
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

    @MethodRunOnUIThread
    public void show(int appId) {
        final AppInstance instance = appManager.getAppById(appId);
        if (instance != null) {
            appManager.showApp(instance);
        }
    }

    public void unregisterHideListener(int callbackId) {
        // Set has no remove(int), so the id is boxed to an Integer and removed by value. An id not
        // in the set is ignored.
        hideListeners.remove(callbackId);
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
