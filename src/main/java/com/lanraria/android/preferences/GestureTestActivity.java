/*
 * Activity for trying gestures on an overlay, shown even over the lock screen. It subscribes to
 * the event bus for its whole life, from onCreate to onDestroy, and closes with RESULT_OK when a
 * QuitEvent arrives. Gesture strokes go to a GestureListener, and their trails are hidden.
 */
package com.lanraria.android.preferences;

import android.app.Activity;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.lanraria.android.IdRes;
import com.lanraria.android.LayoutRes;
import com.lanraria.android.browser.GestureListener;
import com.lanraria.android.events.EventBus;
import com.lanraria.android.events.QuitEvent;
import com.lanraria.android.events.Subscribe;

public class GestureTestActivity extends Activity {

	/**
	 * Called through the event bus, which is why registration in onCreate matters; the caller sees
	 * RESULT_OK.
	 */
	@Subscribe
	public void handleQuitEvent(QuitEvent quitEvent) {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EventBus.register(this);

		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		setContentView(LayoutRes.gesture_test);

		GestureOverlayView gestures = (GestureOverlayView) findViewById(IdRes.overlay);
		gestures.addOnGestureListener(new GestureListener());
		// Strokes are still detected, but no trail is drawn on screen.
		gestures.setGestureVisible(false);
	}

	@Override
	protected void onDestroy() {
		// Unregisters before teardown so the bus stops delivering QuitEvents to a destroyed
		// activity.
		EventBus.unregister(this);
		super.onDestroy();
	}
}
