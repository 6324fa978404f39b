package com.lanraria.android.watchdog;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import com.lanraria.android.util.Log;
import com.lanraria.android.util.LogTags;

/**
 * Keeps airplane mode off on API 16 and lower. On newer platforms every method does nothing.
 */
public class ConnectivityComponent implements WatchDogComponent
{
	BroadcastReceiver airplaneReceiver;
	ContentResolver contentResolver;
	Context context;
			
	String savedAirplaneRadios = "cell,bluethooth,wifi";
				
	public ConnectivityComponent(Context context)
	{
		// Airplane mode can be written through Settings.System only up to API 16. From API 17 it
		// lives in Settings.Global.
		if (Build.VERSION.SDK_INT <= 16)
		{
			this.context = context;

			IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			airplaneReceiver = new AirplaneModeReceiver(this);
	
			contentResolver = context.getContentResolver();
			
			// remember the radios affected by airplane mode and clear the list
			savedAirplaneRadios = Settings.System.getString(contentResolver, Settings.System.AIRPLANE_MODE_RADIOS);
			// With an empty radios list, switching airplane mode on turns off no radio. The saved
			// list is written back in stop().
			Settings.System.putString(contentResolver, Settings.System.AIRPLANE_MODE_RADIOS, "");
			context.registerReceiver(airplaneReceiver, filter);
		}
	}

	final void setAirplaneMode(boolean on)
	{
		int requestedValue = on ? 1 : 0;
		// -1 stays when the setting is missing. It then differs from any request, so the value is
		// written.
		int currentValue = -1;

		try
		{
			currentValue = Settings.System.getInt(contentResolver, Settings.System.AIRPLANE_MODE_ON);
		}
		catch(SettingNotFoundException e)
		{
			Log.e(LogTags.TAG, 0, e.getMessage(), e);
		}
		
		if (requestedValue != currentValue)
		{
			Log.v("AIRPLANE_MODE_RADIOS", 0, "AIRPLANE_MODE_RADIOS: " + Settings.System.getString(contentResolver, Settings.System.AIRPLANE_MODE_RADIOS));
			Settings.System.putInt(contentResolver, Settings.System.AIRPLANE_MODE_ON, requestedValue);
			
			Log.i(LogTags.TAG, 0, String.format("Set setting %s to %s.", Settings.System.AIRPLANE_MODE_ON, requestedValue));
		}
	}
	
	@Override
	public void run()
	{
		if (Build.VERSION.SDK_INT <= 16)
		{
			// Called on every scheduler tick, so airplane mode is forced off again whenever it
			// changes.
			setAirplaneMode(false);
		}
	}

	@Override
	public void stop()
	{
		if (Build.VERSION.SDK_INT <= 16)
		{
			// context is set only under the same version check, so this guard must match the
			// constructor's.
			context.unregisterReceiver(airplaneReceiver);
			Settings.System.putString(context.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS, savedAirplaneRadios);
		}
	}
}
