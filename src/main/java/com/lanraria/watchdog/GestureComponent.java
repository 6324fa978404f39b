package com.lanraria.watchdog;

import android.content.Context;
import android.content.Intent;

import com.lanraria.core.HomeController;

public class GestureComponent implements WatchDogComponent
{
	Context context;
	GestureOverlayView overlay;
	
	public GestureComponent(Context context, HomeController componentManager)
	{
		this.context = context;
		
		// The overlay is shown as soon as the component is built. Touches drive it, so run() has
		// nothing to do. A complete corner circle opens the home activity with the escape action.
		overlay = new GestureOverlayView(this.context);
		overlay.addToWindow();
		overlay.setGestureListener(() -> context.startActivity(componentManager.getLaunchIntent()
				.setAction("com.lanraria.android.ESCAPE_GESTURE_DETECTED").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
	}

	@Override
	public void run()
	{
	}

	@Override
	public void destroy()
	{
		overlay.removeFromWindow();
	}

}
