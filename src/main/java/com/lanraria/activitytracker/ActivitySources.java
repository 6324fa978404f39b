package com.lanraria.activitytracker;

import com.google.inject.Inject;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.Subscribe;
import com.lanraria.events.UserTouchEvent;
import com.lanraria.lang.Disposable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import facedetection.service.FaceDetectionManager;

/**
 * Creates the activity sources, keyed by id. start begins feeding them, dispose stops them all.
 */
public class ActivitySources implements Disposable {
    public static final String TOUCH = "touch";
    public static final String FACE_DETECTION = "faceDetection";

    private final EventBusDispatcher eventBus;
    private final Map<String, ActivitySource> sources = new LinkedHashMap<String, ActivitySource>();
    private final TouchActivitySource touchSource = new TouchActivitySource();
    private boolean started = false;

    @Inject
    public ActivitySources(EventBusDispatcher eventBus, FaceDetectionManager faceDetectionManager) {
        this.eventBus = eventBus;
        sources.put(TOUCH, touchSource);
        // The camera runs only while a listener is added, that is while the source is enabled.
        sources.put(FACE_DETECTION, faceDetectionManager);
    }

    /**
     * From now on every UserTouchEvent on the bus counts as activity of the touch source.
     */
    public synchronized void start() {
        if (!started) {
            started = true;
            eventBus.register(touchSource);
        }
    }

    /**
     * Null for an unknown id.
     */
    public synchronized ActivitySource getActivitySource(String id) {
        return sources.get(id);
    }

    public synchronized Set<String> getIds() {
        return sources.keySet();
    }

    @Override
    public synchronized void dispose() {
        if (started) {
            started = false;
            eventBus.unregister(touchSource);
        }
        for (ActivitySource source : sources.values()) {
            source.dispose();
        }
    }

    /**
     * The touches that the activities post as UserTouchEvent.
     */
    public class TouchActivitySource implements ActivitySource {
        private final List<ActivitySourceListener> listeners = new CopyOnWriteArrayList<ActivitySourceListener>();

        @Subscribe
        public void handleUserTouch(UserTouchEvent event) {
            for (ActivitySourceListener listener : listeners) {
                listener.handleUserActivity(event);
            }
        }

        @Override
        public void addListener(ActivitySourceListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(ActivitySourceListener listener) {
            listeners.remove(listener);
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public void dispose() {
            listeners.clear();
        }
    }
}
