package com.lanraria.android.watchdog;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.HashSet;

public class GestureOverlayView extends RelativeLayout
{
	HashSet<Integer> activeIds = new HashSet<Integer>();
	int[] gestureZones = new int[4];
	int index;
	WindowManager windowManager;
	WindowManager.LayoutParams layoutParams;
	
	Runnable gestureListener;
	
	public GestureOverlayView(Context context)
	{
		super(context);
		
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

		// A system alert window that watches outside touches without taking focus. It receives
		// ACTION_OUTSIDE for touches anywhere else on the screen.
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
	}

	public void addToWindow()
	{
		windowManager.addView(this, layoutParams);
	}
	
	public void removeFromWindow()
	{
		windowManager.removeView(this);
	}
	
	public void setGestureListener(Runnable listener)
	{
		this.gestureListener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only touches outside the overlay are recorded. The circle check runs after each one.
		if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE)
		{
			recordGesture(event);
			
			if (isCircleComplete() && this.gestureListener != null)
			{
				this.gestureListener.run();
			}
		}

		return super.onTouchEvent(event);
	}

	void recordGesture(MotionEvent event)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);

		// Normalised to 0..1 of the screen, so each corner zone is the outer quarter on both axes.
		float x = event.getRawX() / metrics.widthPixels;
		float y = event.getRawY() / metrics.heightPixels;
		
		// -1 marks a touch that falls outside all four corner zones.
		gestureZones[index] = -1;
		if (y < 0.25)
		{
			// top area					
			if (x < 0.25)
			{
				// top left
				gestureZones[index] = 0;
			}
			else
			{
				if (x > 0.75)
				{
					// top right
					gestureZones[index] = 1;
				}
			}
		}
		else
		{
			if (y > 0.75)
			{
				if (x < 0.25)
				{
					// bottom left
					gestureZones[index] = 3;
				}
				else
				{
					if (x > 0.75)
					{
						// bottom right
						gestureZones[index] = 2;
					}
				}
			}
		}

		// Ring buffer that keeps the last four touches.
		index++;

		index %= gestureZones.length;
	}

	/**
	 * True when slots 0..3 hold zones that rise by one modulo 4: top left 0, top right 1, bottom
	 * right 2, bottom left 3. For example, {2,3,0,1} passes and the initial {0,0,0,0} fails.
	 */
	private boolean isCircleComplete()
	{
		int next = gestureZones[0];
		
		for(int i = 0 ; i < gestureZones.length ; i++)
		{
			if (gestureZones[i] != next)
			{
				return false;
			}

			next++;
			next %= gestureZones.length;
		}
		
		return true;
	}
}
