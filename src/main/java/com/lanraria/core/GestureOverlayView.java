/*
 * Listeners are added with addListener and called in the order they were added. The list exists
 * from construction, whichever constructor is used.
 */
package com.lanraria.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * FrameLayout that reports every touch event it dispatches to its gesture listeners.
 */
public class GestureOverlayView extends FrameLayout
{
	public interface GestureListener
	{
		void onGestureMove(GestureOverlayView view, MotionEvent event);
		void onGestureDown(GestureOverlayView view, MotionEvent event);
		void onGestureCancel(GestureOverlayView view, MotionEvent event);
		void onGestureUp(GestureOverlayView view, MotionEvent event);
	}

	List<GestureListener> listeners;

	public GestureOverlayView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public GestureOverlayView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initListeners();
	}

	public GestureOverlayView(Context context)
	{
		super(context);
		initListeners();
	}

	private void initListeners()
	{
		listeners = new ArrayList<GestureListener>();
	}

	public void addListener(GestureListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Listeners see each event before it is dispatched to the children.
		if (this.isEnabled())
		{
			for (GestureListener listener : listeners)
			{
				// getAction includes the pointer index bits, so only DOWN, CANCEL and UP match
				// exactly. Pointer down and up for extra fingers, and outside touches, all reach
				// onGestureMove.
				int action = ev.getAction();
				if (action == MotionEvent.ACTION_DOWN)
					listener.onGestureDown(this, ev);
				else if (action == MotionEvent.ACTION_CANCEL)
					listener.onGestureCancel(this, ev);
				else if (action == MotionEvent.ACTION_UP)
					listener.onGestureUp(this, ev);
				else
					listener.onGestureMove(this, ev);
			}
		}
		// The listeners never affect the result, which is whatever normal dispatch returns.
		return super.dispatchTouchEvent(ev);
	}

}
