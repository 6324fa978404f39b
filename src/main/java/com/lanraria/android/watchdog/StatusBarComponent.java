package com.lanraria.android.watchdog;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

public class StatusBarComponent implements WatchDogComponent
{
	StatusBarHelper helper;

	public StatusBarComponent(Context context)
	{
		// helper stays null when the class is not found, and run() then does nothing.
		try
		{
			helper = StatusBarHelper.getInstance(context);
		}
		catch(ClassNotFoundException e)
		{
			// not available on this platform
		}
	}

	@Override
	public void run()
	{
		if (helper != null)
		{
			try
			{
				// Errors from refresh are swallowed so later scheduler ticks keep running.
				helper.refresh();
			}
			catch(InvocationTargetException e)
			{
				// ignore errors
			}
		}
	}

	@Override
	public void stop()
	{
	}
}
