/*
 * On resume, disables BrowserActivity as a component, marks the browser disabled in
 * WatchDogService, posts a BrowserDeactivatedEvent and finishes the hosting activity. It then
 * schedules an alarm that opens the home screen. The steps run in that order on each resume.
 */
package com.lanraria.android.preferences;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceFragment;

import com.lanraria.android.browser.BrowserActivity;
import com.lanraria.android.browser.BrowserDeactivatedEvent;
import com.lanraria.android.events.EventBus;
import com.lanraria.android.watchdog.WatchDogService;

public class StopPreferenceFragment extends PreferenceFragment {

    @Override
    public void onResume() {
        super.onResume();
        final Activity activity = getActivity();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from a PendingIntent,
        // outside an activity task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager manager = activity.getPackageManager();
        ComponentName component = new ComponentName(activity, BrowserActivity.class);
        // DONT_KILL_APP disables the component without killing the app's running process.
        manager.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        WatchDogService.setBrowserEnabled(activity, false);
        EventBus.post(new BrowserDeactivatedEvent(this));
        activity.finish();

        // Launch the home screen right after the activity has finished.
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm at the current time fires at once, but after this call returns; RTC does
        // not wake a sleeping device.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(),
                PendingIntent.getActivity(activity, 0, intent, 0));
    }
}
