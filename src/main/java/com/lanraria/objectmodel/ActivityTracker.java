/*
 * Exposes activity tracking over RPC, forwarding most calls to ActivityTracker2 and turning
 * tracker events into callbacks on integer handles through ObjectModel.sendCallback. Idle and
 * active changes arrive as UserIdleEvent on the event bus through EventHandlers, which the
 * constructor registers. Each per-source listener wraps a handle in an ActivitySourceListener
 * attached to the source. Locks taken through this class are remembered, so dispose can release
 * them, unregister the event handlers and detach the source listeners.
 */
package com.lanraria.objectmodel;

import android.util.Pair;

import com.google.inject.Inject;
import com.lanraria.activitytracker.ActivitySource;
import com.lanraria.activitytracker.ActivitySourceListener;
import com.lanraria.activitytracker.ActivitySources;
import com.lanraria.activitytracker.ActivityTracker2;
import com.lanraria.activitytracker.UserIdleEvent;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.Subscribe;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RPCInterface("activityTracker")
public class ActivityTracker implements Disposable {
  EventBusDispatcher eventBus;
  EventHandlers eventHandlers;
  ObjectModel objectModel;
  ActivityTracker2 activityTracker;
  ActivitySources activitySources;
  /**
   * Lock ids taken through acquireLock and not yet released here; dispose releases whatever
   * remains.
   */
  Set<Integer> activityLocks = new HashSet<Integer>();
  /**
   * Handles notified with no arguments when a UserIdleEvent reports the user active; being a set,
   * a handle registered twice is notified once.
   */
  Set<Integer> userActiveListeners = new HashSet<Integer>();
  /**
   * Handles notified with the idle time when a UserIdleEvent reports the user idle.
   */
  Set<Integer> userIdleListeners = new HashSet<Integer>();
  /**
   * Keeps the source and the exact listener instance per handle so unregister and dispose can
   * remove that instance; every access synchronizes on this map.
   */
  Map<Integer, Pair<ActivitySource, ActivitySourceListener>> userActivitySourceListeners = new HashMap<Integer, Pair<ActivitySource, ActivitySourceListener>>();

  @Inject
  public ActivityTracker(ObjectModel objectModel, EventBusDispatcher eventBus, ActivityTracker2 activityTracker, ActivitySources activitySources) {
    this.activityTracker = activityTracker;
    this.eventBus = eventBus;
    this.objectModel = objectModel;
    this.activitySources = activitySources;

    eventHandlers = new EventHandlers();
    // Without this registration no UserIdleEvent reaches the active or idle handles; dispose
    // undoes it.
    eventBus.register(eventHandlers);
  }

  public int acquireLock() {
    int lockId = activityTracker.acquireLock();
    activityLocks.add(lockId);
    return lockId;
  }

  @Override
  @RPCHideMethod
  public void dispose() {
    // Releases each lock still held before the set is cleared, so the tracker is not left locked
    // by this wrapper.
    for(int lock : activityLocks) {
      activityTracker.releaseLock(lock);
    }

    activityLocks.clear();

    eventBus.unregister(eventHandlers);

    synchronized (userActivitySourceListeners) {
      for (Pair<ActivitySource, ActivitySourceListener> listenerPair : userActivitySourceListeners.values()) {
        listenerPair.first.removeListener(listenerPair.second);
      }

      userActivitySourceListeners.clear();
    }
  }

  public Set<String> getActivitySources() {
    return activityTracker.getActivitySources();
  }

  public Set<String> getEnabledActivitySources() {
    return activityTracker.getEnabledActivitySources();
  }

  public void handleUserActivity() {
    activityTracker.handleUserActivity();
  }

  public void handleUserIdle() {
    activityTracker.handleUserIdle();
  }

  public boolean isUserActive() {
    return activityTracker.isUserActive();
  }

  public void registerUserActiveListener(int listener) {
    userActiveListeners.add(listener);
  }

  public void registerUserActivitySourceListener(final int listener, String activitySourceId) {
    synchronized (userActivitySourceListeners) {
      // A handle can watch only one source at a time; a duplicate throws before any listener is
      // created or attached.
      if (userActivitySourceListeners.containsKey(listener)) throw new IllegalArgumentException("listener already registered");

      ActivitySource activitySource = activitySources.getActivitySource(activitySourceId);
      if (activitySource == null) throw new IllegalArgumentException("activity source not found");

      ActivitySourceListener activitySourceListener = new ActivitySourceListener() {
        @Override
        public void handleUserActivity(Object... activityObjects) {
          // The source's activity objects become the callback arguments after the null second
          // argument.
          objectModel.sendCallback(listener, null, activityObjects);
        }

        // Idle notifications from a single source are not forwarded to the handle.
        @Override
        public void handleUserIdle(Object... idleObject) {
        }
      };

      userActivitySourceListeners.put(listener, new Pair<ActivitySource, ActivitySourceListener>(activitySource, activitySourceListener));

      activitySource.addListener(activitySourceListener);
    }
  }

  public void registerUserIdleListener(int listener) {
    userIdleListeners.add(listener);
  }

  public void releaseLock(int lockId) {
    // An id not taken through this wrapper is still passed on to the tracker.
    activityLocks.remove(lockId);
    activityTracker.releaseLock(lockId);
  }

  public void reset() {
    activityTracker.reset();
  }

  public void setEnabledActivitySources(String[] activitySources) {
    // Duplicate ids collapse, so {"a", "a", "b"} is passed on as {"a", "b"}.
    Set<String> list = new HashSet<String>(activitySources.length);
    for (int i = 0; i < activitySources.length; i++) {
      String activitySource = activitySources[i];
      list.add(activitySource);
    }

    activityTracker.setEnabledActivitySources(list);
  }

  public void setIdleTimeout(int timeout) {
    activityTracker.setIdleTimeout(timeout);
  }

  public void unregisterUserActiveListener(int listener) {
    userActiveListeners.remove(listener);
  }

  public void unregisterUserActivitySourceListener(int listener) {
    synchronized (userActivitySourceListeners) {
      Pair<ActivitySource, ActivitySourceListener> listenerInfo = userActivitySourceListeners.get(listener);

      if (listenerInfo == null) throw new IllegalArgumentException("listener not registered");

      // Detaches the listener from its source before dropping the entry, so the handle can be
      // registered again afterwards.
      listenerInfo.first.removeListener(listenerInfo.second);
      userActivitySourceListeners.remove(listener);
    }
  }

  public void unregisterUserIdleListener(int listener) {
    userIdleListeners.remove(listener);
  }

  public class EventHandlers {
    @Subscribe
    public void handleUserIdleStateChanged(UserIdleEvent event) {
      // Only one handle set is notified per event, chosen by the event's active flag.
      if (event.isUserActive()) {
        for (int listener : userActiveListeners) {
          objectModel.sendCallback(listener, null);
        }
      }
      else {
        for (int listener : userIdleListeners) {
          objectModel.sendCallback(listener, null, event.getIdleTime());
        }
      }
    }
  }
}
