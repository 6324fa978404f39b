/*
 * Base activity that loads settings on creation, inflates the app layout once they arrive, and
 * starts the subclass's app through the app manager once that layout is attached to a window.
 * getAppName picks which manifest is started, and loadApp stops any running app, so only one app
 * is tracked in currentApp. Touches and back presses become events on the event bus. Lifecycle
 * callbacks are forwarded to the app manager, so running apps pause, resume, start and stop with
 * the activity.
 */
package com.lanraria.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import app.settings.ConfigManager;
import app.settings.Configuration2;

import com.google.inject.Inject;
import com.lanraria.android.full.R;
import com.lanraria.apps.AppConfig;
import com.lanraria.apps.AppInfo;
import com.lanraria.apps.AppInstance;
import com.lanraria.apps.AppManager;
import com.lanraria.apps.AppRepository;
import com.lanraria.events.BackEvent;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.UserTouchEvent;

import roboguice.activity.RoboActivity;

public abstract class AppActivity extends RoboActivity {
    @Inject
    AppRepository appManifests;

    @Inject
    AppManager appManager;

    @Inject
    ConfigManager configurations;

    @Inject
    ActivityProvider activityProvider;

    @Inject()
    EventBusDispatcher eventBus;

    AppInstance currentApp;

    public abstract String getAppName();

    /**
     * Called from the settings callback, which may not run on the UI thread, so inflation and
     * setContentView are posted to it. The app starts only from the attach listener, so it starts
     * after the view is in a window, and it starts again on every reattach of this view.
     */
    private void applyConfiguration(final Configuration2 configuration) {
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              LayoutInflater inflater = getLayoutInflater();
                              View view = inflater.inflate(R.layout.app_activity, null);

                              view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                                  @Override
                                  public void onViewAttachedToWindow(View v) {
                                      loadApp(configuration.getXml());
                                  }

                                  @Override
                                  public void onViewDetachedFromWindow(View v) {
                                  }
                              });

                              setContentView(view);

                          }
                      }
        );
    }

    /**
     * Stops the tracked app before starting the new one, so repeated calls replace it rather than
     * run side by side. The manifest is looked up by getAppName, and the argument becomes the
     * first AppConfig argument.
     */
    final void loadApp(final String customConfigName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != currentApp) {
                    appManager.stopApp(currentApp);
                }

                AppInfo manifest = appManifests.getManifest(getAppName());
                AppConfig config = new AppConfig(customConfigName, "app", manifest, false, null);
                currentApp = appManager.startApp(manifest, config, null, false);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Posts before normal dispatch, so every touch reaches the bus even if a child consumes
        // it.
        this.eventBus.post(new UserTouchEvent(this));
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back behaviour does not run and the activity is not
        // finished here; what happens is left to BackEvent listeners.
        this.eventBus.post(new BackEvent(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the provider before settings are requested, so it is
        // already set when either callback runs.
        this.activityProvider.setActivity(this);
        configurations.loadSettings(new ConfigManager.LoadCallback() {
            @Override
            public void onError(Exception ex) {
                // A settings load failure closes the activity instead of leaving it without a
                // layout.
                AppActivity.this.finish();
            }

            @Override
            public void onLoaded(Configuration2 settingsDoc) {
                applyConfiguration(settingsDoc);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the app that loadApp started, if any, so it does not outlive the activity.
        if (null != currentApp) {
            appManager.stopApp(currentApp);
        }

        this.eventBus.unregister(this);
    }

    @Override
    protected void onPause() {
        // Apps are paused before the activity's own pause handling, just as onResume resumes them
        // before super.
        this.appManager.pauseApps();

        super.onPause();
    }

    @Override
    protected void onResume() {
        this.appManager.resumeApps();
        super.onResume();
    }

    @Override
    protected void onStart() {
        this.appManager.onActivitiesStarted();
        super.onStart();
    }

    @Override
    protected void onStop() {
        this.appManager.onActivitiesStopped();
        super.onStop();
    }
}
