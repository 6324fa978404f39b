/*
 * Gives an AccessibilityService RoboGuice member injection and lifecycle events. onCreate fetches
 * the injector for this service, takes its EventManager and injects this object's members, and
 * only then calls super.onCreate and fires OnCreateEvent. Configuration changes and start commands
 * fire matching events after the super call, and onDestroy fires OnDestroyEvent and then destroys
 * the injector.
 */
package com.lanraria.core;

import android.accessibilityservice.AccessibilityService;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.inject.Injector;
import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.context.event.OnConfigurationChangedEvent;
import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.context.event.OnStartEvent;
import roboguice.event.EventManager;
import roboguice.util.RoboContext;

public abstract class RoboAccessibilityService extends AccessibilityService implements RoboContext {
    /**
     * Objects that RoboGuice scopes to this service instance, handed out through
     * getScopedObjectMap.
     */
    protected HashMap<Key<?>, Object> scopedObjectMap = new HashMap<Key<?>, Object>();
    protected EventManager eventManager;

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjectMap;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Captured before the super call and passed to the event as the old configuration, next to
        // the new one.
        final Configuration oldConfig = getResources().getConfiguration();
        super.onConfigurationChanged(config);
        eventManager.fire(new OnConfigurationChangedEvent(this, oldConfig, config));
    }

    @Override
    public void onCreate() {
        final Injector injector = RoboGuice.getInjector(this);
        eventManager = injector.getInstance(EventManager.class);
        injector.injectMembers(this);
        super.onCreate();
        eventManager.fire(new OnCreateEvent<Service>(this, null));
    }

    @Override
    public void onDestroy() {
        try {
            if (eventManager != null) // defensive coding for failed initialization cases
                eventManager.fire(new OnDestroyEvent<Service>(this));
        } finally {
            // The nested finally blocks make destroyInjector and super.onDestroy run even when an
            // OnDestroyEvent listener throws.
            try {
                RoboGuice.destroyInjector(this);
            } finally {
                super.onDestroy();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final int ret = super.onStartCommand(intent, flags, startId);
        eventManager.fire(new OnStartEvent<Service>(this));
        return ret;
    }
}
