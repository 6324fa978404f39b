package com.lanraria.android.watchdog;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PowerManager;

import com.lanraria.android.ResourceIds;
import com.lanraria.android.browser.BrowserActivity;
import com.lanraria.android.preferences.LanraRiaPreferences;
import com.lanraria.android.util.Log;
import com.lanraria.android.util.LogTags;
import com.lanraria.android.util.ProcessManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class WatchDogService extends Service
{
	/**
	 * Static, so every service instance shares one handler.
	 */
	final static WatchDogHandler handler = new WatchDogHandler();
	final Messenger messenger = new Messenger(handler);

	List<WatchDogComponent> components;
	
	int lastStartId;

	public static ComponentName getBrowserComponent(Context context)
	{
		return new ComponentName(context.getApplicationContext(), BrowserActivity.class);
	}

	public static Intent getRestartIntent(Context context)
	{
		// The browser component is enabled first because a disabled activity cannot be started.
		setBrowserEnabled(context, true);
		
		LanraRiaPreferences prefs = LanraRiaPreferences.getInstance(context);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.setComponent(getBrowserComponent(context));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// REORDER_TO_FRONT brings an existing browser activity forward. NEW_TASK is needed when
		// starting from a non-activity context.
		intent.addFlags(
			Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
			Intent.FLAG_ACTIVITY_NEW_TASK);

		if (prefs != null)
		{
			intent.putExtra("com.lanraria.android.Restart", prefs.getString(ResourceIds.setting_restart));
		}
		
		return intent;
	}
	
	public static Intent getHomeIntent(Context context, boolean block)
	{
		// block decides whether the browser component stays enabled while the home intent is used.
		setBrowserEnabled(context, block);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}
	
	private static void setComponentState(Context context, ComponentName component, int state)
	{
		PackageManager manager = context.getPackageManager();
		// Written only on change. DONT_KILL_APP keeps the app process running.
		if (manager.getComponentEnabledSetting(component) != state)
		{
			manager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
		}
	}
	
	public static void setBrowserEnabled(Context context, boolean enabled)
	{
		setComponentState(context, getBrowserComponent(context),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	long lastCheckTime = 0;

	Timer scheduler;
	
	public static PowerManager.WakeLock wakeLock;
	WatchDogConfig config;
	ProcessManager processManager;

	/**
	 * Moves the first task whose base activity belongs to packageName to the front. Returns false
	 * when none matches.
	 */
	public static boolean bringAppToFront(String packageName, Context context)
	{
		boolean result = false;
		ActivityManager activityManager
				= (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> taskInfos
				= activityManager.getRunningTasks(Integer.MAX_VALUE);

		for (ActivityManager.RunningTaskInfo taskInfo : taskInfos) {
			if (taskInfo.baseActivity.getPackageName().equals(packageName))
			{
				activityManager.moveTaskToFront(taskInfo.id, 0);
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	public IBinder onBind(Intent intent)
    {
		return messenger.getBinder();
	}

	@Override
	public void onCreate()
    {
        PendingIntent restartIntent = PendingIntent.getActivity(this, 0, getRestartIntent(this), 0);

        Notification note = new Notification.Builder(this).setSmallIcon(android.R.drawable.presence_online)
                .setContentTitle(getString(ResourceIds.watchdog_notification_title))
                .setContentText(getString(ResourceIds.watchdog_notification_message))
                .setContentIntent(restartIntent)
                .getNotification();

        // Running in the foreground with a visible notification makes the service far less likely
        // to be killed. The id must be non-zero.
        startForeground(234, note);

		components = new ArrayList<WatchDogComponent>();
		
		Log.i("WatchDog", 0, "WatchDog created.");
	}

	private void startComponents(Intent startIntent)
	{
		// The same lock is held in stopComponents, so starting and stopping cannot overlap.
		synchronized (components)
		{
			this.config = new WatchDogConfig(this, startIntent);
			processManager = new ProcessManager(this);

			// This list order is also the order in which stop() is called.
			components.add(new ProcessComponent(this, processManager));
			components.add(new SettingsComponent(this, config));
			components.add(new ConnectivityComponent(this));
			components.add(new ConfigDrivenComponent(this, config));
            components.add(new StatusBarComponent(this));
			components.add(new GestureComponent(this));
			components.add(new ProcessConfigComponent(this, processManager, config));
			
			scheduler = new Timer("WatchDogScheduler");
			// First tick after 100 ms, then every 100 ms.
			scheduler.schedule(new SchedulerTask(this), 100, 100);
		}
	}
	
	
	private void stopComponents()
	{
		synchronized (components)
		{
			if (scheduler != null)
			{
				// Cancelling stops further ticks from being scheduled. A tick that is already
				// running is not interrupted.
				scheduler.cancel();
			}
			
			for(WatchDogComponent component : components)
			{
				component.stop();
			}
			components.clear();
		}
	}
	
	
	@Override
	public void onDestroy()
    {
		stopComponents();
		stopForeground(true);

		// The wake lock is static, so it is released only if held and then cleared.
		if (wakeLock != null)
		{
            if(wakeLock.isHeld())
                wakeLock.release();
			wakeLock = null;
		}
		Log.i("WatchDog", 0, "WatchDog stopped.");
	}

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf(int) stops only when the id is the latest start. Here it just marks the earlier
        // start as handled, so only the newest intent is redelivered.
        if (lastStartId > 0)
        {
            stopSelf(lastStartId);
        }

        // Components start only once. Later start intents are logged, and their extras are not
        // applied.
        if (components.isEmpty())
        {
            startComponents(intent);
            Log.i(LogTags.TAG, 0, "WatchDog started.");
        } else
        {
            Log.i("WatchDog", 0, "WatchDog already running. " + startId);
        }

        this.lastStartId = startId;
        // If the process is killed, the service is restarted with the last intent, so the config
        // is rebuilt from it.
        return START_REDELIVER_INTENT;
    }
}
