package com.lanraria.android.watchdog;

import android.content.Context;

public class GestureComponent implements WatchDogComponent
{
	Context context;
	GestureOverlayView overlay;
	
	public GestureComponent(Context context)
	{
		this.context = context;
		
		// The overlay is shown as soon as the component is built. Touches drive it, so run() has
		// nothing to do.
		overlay = new GestureOverlayView(this.context);
		overlay.addToWindow();
		overlay.setGestureListener(new GestureListener(this));
	}

	@Override
	public void run()
	{
	}

	@Override
	public void stop()
	{
		overlay.removeFromWindow();
	}

}
