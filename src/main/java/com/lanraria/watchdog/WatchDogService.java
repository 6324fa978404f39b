/*
 * Runs as a foreground service that hosts the watchdog components and drives them from one
 * background thread. The first start command loads the configuration. Once it arrives, the
 * components are built on the main thread, and the SchedulerLoop thread calls each one's run about
 * every 50 ms until stopComponents clears starting. The components list and the starting flag are
 * shared by the main thread, the scheduler and the load callback, all guarded by the list's lock.
 * A bound client reports its state through the binder, and a RELOAD broadcast refreshes the shared
 * settings in place.
 */
package com.lanraria.watchdog;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;

import app.settings.ConfigManager;
import app.settings.Configuration2;

import com.google.inject.Inject;
import com.lanraria.android.full.R;
import com.lanraria.core.HomeController;
import com.lanraria.core.WatchDogService2;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.util.Log;
import com.lanraria.util.ProcessManager;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import roboguice.service.RoboService;

public class WatchDogService extends RoboService {
  BroadcastReceiver reloadReceiver;
  @Inject
  HomeController componentManager;
  @Inject
  ConfigManager configurations;

  @Inject
  EventBusDispatcher eventBus;
  Handler handler;
  Thread scheduler;
  ProcessManager processManager;

  public PowerManager.WakeLock wakeLock;
  List<WatchDogComponent> components;
  WatchDogSettings settings;
  int lastStartId;
  boolean starting;
  long lastAliveLog = 0;
  long lastHeartbeat = 0;
  boolean foreground = false;
  int foregroundPid = -1;

  /**
   * Holds the list's lock for a whole pass, so stopComponents cannot destroy or clear components
   * mid-run. The sleep sits outside the lock so a stop can get in between passes, and the loop
   * exits at its next check of starting.
   */
  class SchedulerLoop implements Runnable {
    @Override
    public void run() {
      while (starting) {
        synchronized (components) {
          try {
            for (WatchDogComponent component : components) {
              // A component that throws is logged, and the remaining components still run in this
              // pass.
              try {
                component.run();
              } catch (Exception ex) {
                Log.getInstance().errorWithThrowable(Log.AppNames.watchDog, 0, "WatchDog component failed to execute." + android.util.Log.getStackTraceString(ex), ex);
              }
            }

            long now = SystemClock.uptimeMillis();
            // uptimeMillis ignores wall-clock changes, so the alive line is logged at most once
            // per 60000 ms of uptime.
            if (now > lastAliveLog + 60 * 1000) {
              android.util.Log.v("WatchDog", String.format("WatchDog still running. %s", DateTime.now()));
              lastAliveLog = now;
            }
          } catch (Exception e) {
          }
        }

        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * Calls from the bound client only record state: the foreground flag, the pid to watch and the
   * time of the last heartbeat, which the public getters expose.
   */
  private final WatchDogService2.WatchDogServiceStub binder = new WatchDogService2.WatchDogServiceStub() {
    @Override
    public void suspend() throws RemoteException {
      foreground = false;
    }

    @Override
    public void resume() throws RemoteException {
      foreground = true;
    }

    @Override
    public void watchProcess(int pid) throws RemoteException {
      foregroundPid = pid;
    }

    @Override
    public void heartbeat() throws RemoteException {
      lastHeartbeat = SystemClock.uptimeMillis();
    }
  };

  private void startComponents() {

    // starting is set under the lock before the asynchronous load, so a stop that runs before the
    // callback leaves it false and the callback then builds nothing.
    synchronized (components) {
      Log.getInstance().info(Log.AppNames.watchDog, 0, "WatchDog components loading.");
      starting = true;
    }

    configurations.clearCache();
    configurations.loadSettings(new ConfigManager.LoadCallback() {

      @Override
      public void onLoaded(final Configuration2 config) {
        // Posting to handler, which onCreate created on the main thread, makes the components get
        // constructed there whatever thread delivers the configuration.
        handler.post(new Runnable() {

          @Override
          public void run() {
            try {
              synchronized (components) {
                if (starting) {
                  Log.getInstance().info(Log.AppNames.watchDog, 0, "WatchDog components init.");
                  settings = new WatchDogSettings(WatchDogService.this, config);

                  processManager = new ProcessManager(WatchDogService.this);

                  // The scheduler runs the components in list order on each pass; they all share
                  // one settings object, and those that take a process manager share one too.
                  components.add(new DisconnectWatchdog(WatchDogService.this, processManager, settings, componentManager));
                  components.add(new HomeActivityWatchdog(WatchDogService.this, settings));
                  components.add(new ForbiddenAppGuard(WatchDogService.this, settings, componentManager));
                  components.add(new MemoryWatchdog(WatchDogService.this, processManager, settings));
                  components.add(new ConnectivityComponent(WatchDogService.this));
                  components.add(new RotationLockComponent(WatchDogService.this, settings));
                  components.add(new StatusBarComponent(WatchDogService.this, eventBus, settings));
                  components.add(new AnrKiller(WatchDogService.this, processManager, settings));
                  components.add(new ProcessFsComponent(WatchDogService.this));
                  components.add(new GestureComponent(WatchDogService.this, componentManager));

                  // The scheduler thread starts only after the list is filled under the same lock,
                  // so its first pass sees every component.
                  scheduler = new Thread(new SchedulerLoop(), "WatchDogScheduler");
                  scheduler.start();
                }
              }
            } catch (Exception ex) {
              Log.getInstance().verboseWithThrowable(Log.AppNames.lanraRiaAndroid, 1000, "Error starting watchdog:", ex);
            }

          }
        });
      }

      @Override
      public void onError(Exception e) {
        Log.getInstance().errorWithThrowable(Log.AppNames.watchDog, 0, "WatchDog configuration failed to load.", e);
        // Clearing started lets the next start command try loading again.
        synchronized (WatchDogService.this) {
          started = false;
        }
      }

    });
  }

  private void stopComponents() {
    synchronized (components) {
      // Clearing starting first ends the scheduler loop and stops a pending load callback from
      // adding components after the list is cleared.
      starting = false;
      for (WatchDogComponent component : components) {
        component.destroy();
      }

      components.clear();
      Log.getInstance().info(Log.AppNames.watchDog, 0, "WatchDog components clear.");
    }
  }

  public long getLastHeartbeat() {
    return lastHeartbeat;
  }

  public int getForegroundPid() {
    return foregroundPid;
  }

  /**
   * Reuses the channel with id lanraria if it exists and creates it otherwise; returns an empty
   * string when no notification manager is available.
   */
  @TargetApi(Build.VERSION_CODES.O)
  public String getChannelId() {
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) {
      return "";
    }
    NotificationChannel channel = manager.getNotificationChannel("lanraria");
    if (channel != null) {
      return channel.getId();
    }
    channel = new NotificationChannel("lanraria", "LanraRia", NotificationManager.IMPORTANCE_DEFAULT);
    manager.createNotificationChannel(channel);
    return channel.getId();
  }

  public boolean isForeground() {
    return foreground;
  }

  boolean started = false;

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Notification.Builder builder;
    // Tapping the notification opens the home controller's launch intent.
    PendingIntent intent = PendingIntent.getActivity(this, 0, componentManager.getLaunchIntent(), 0);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = new Notification.Builder(this, getChannelId());
    } else {
      builder = new Notification.Builder(this);
    }

    Notification notification = builder
        .setOngoing(true)
        .setAutoCancel(false)
        .setSmallIcon(android.R.drawable.presence_online)
        .setContentTitle(getString(R.string.watchdog_notification_title))
        .setContentText(getString(R.string.watchdog_notification_message))
        .setContentIntent(intent)
        .build();

    // The ongoing notification keeps the service in the foreground until stopForeground in
    // onDestroy removes it.
    startForeground(234, notification);

    handler = new Handler();
    components = new ArrayList<WatchDogComponent>();

    // Reload refreshes the existing settings object in place, so every component that holds it
    // sees the new values. Before the first load completes, settings is null and the reload is
    // skipped; load errors are ignored.
    reloadReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.getInstance().info(Log.AppNames.watchDog, 0, "WatchDog reloading.");
        configurations.clearCache();
        configurations.loadSettings(new ConfigManager.LoadCallback() {
          @Override
          public void onLoaded(Configuration2 config) {
            if (settings != null) {
              settings.load(config);
            }
          }

          @Override
          public void onError(Exception e) {
          }
        });
      }
    };

    registerReceiver(reloadReceiver, new IntentFilter("com.lanraria.android.watchdog.RELOAD"));
    Log.getInstance().info(Log.AppNames.watchDog, 0, "WatchDog created.");
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(reloadReceiver);
    stopComponents();
    stopForeground(true);
    if (wakeLock != null) {
      if (wakeLock.isHeld()) {
        wakeLock.release();
      }

      wakeLock = null;
    }

    super.onDestroy();
    Log.getInstance().info(Log.AppNames.watchDog, 0, "WatchDog stopped.");
  }

  @Override
  public synchronized int onStartCommand(Intent intent, int flags, int startId) {
    // stopSelf with an id stops the service only when that id is the most recent start id, and the
    // newer startId has already been delivered, so the service keeps running.
    if (lastStartId > 0) {
      stopSelf(lastStartId);
    }

    // The method is synchronized on the service, as onError is, so a failed load and a new start
    // command cannot interleave on started.
    if (!started) {
      started = true;
      startComponents();
      Log.getInstance().info(Log.AppNames.lanraRiaAndroid, 0, "WatchDog started.");
    } else {
      Log.getInstance().info(Log.AppNames.watchDog, 0, "WatchDog already running. " + startId);
    }

    lastStartId = startId;

    // Asks the system to restart the service and redeliver the last intent if its process is
    // killed.
    return START_REDELIVER_INTENT;
  }
}
