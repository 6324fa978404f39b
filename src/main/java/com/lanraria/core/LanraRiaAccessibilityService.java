package com.lanraria.core;

import android.view.accessibility.AccessibilityEvent;

import com.google.inject.Inject;
import com.lanraria.events.EventBusDispatcher;

/**
 * The accessibility service: runs in the watchdog's process and hands each event to the event bus,
 * where the watchdog's StatusBarComponent waits for it.
 */
public class LanraRiaAccessibilityService extends RoboAccessibilityService {
    @Inject
    EventBusDispatcher eventBus;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        eventBus.post(event);
    }

    @Override
    public void onInterrupt() {
    }
}
