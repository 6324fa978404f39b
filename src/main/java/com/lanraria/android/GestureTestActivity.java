/*
 * Plays a help video chosen by screen orientation behind a gesture overlay, and closes with
 * RESULT_OK when a QuitEvent arrives on the EventBus. Registering in onCreate is paired with
 * unregistering in onDestroy, so a destroyed activity no longer receives events. Playback stops on
 * pause and is started again on resume.
 */
package com.lanraria.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.VideoView;

import com.lanraria.android.browser.GestureListener;
import com.lanraria.android.events.EventBus;
import com.lanraria.android.events.QuitEvent;
import com.lanraria.android.events.Subscribe;

public class GestureTestActivity extends Activity {
	VideoView videoView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.register(this);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		setContentView(LayoutRes.gesture_test);
		
		videoView = (VideoView)findViewById(IdRes.video);
		videoView.setOnPreparedListener(new PreparedListener(this));
		// The URI points at a raw resource of this package by its numeric id. Portrait gets the
		// vertical clip and any other orientation gets the horizontal one.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + RawRes.help_gesture_v_baseline));
		} else {
			videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + RawRes.help_gesture_h_baseline));
		}
		GestureOverlayView main = (GestureOverlayView)findViewById(IdRes.overlay);
		
		main.addOnGestureListener(new GestureListener());
		// Gestures still reach the listener; only their trail on screen is hidden.
		main.setGestureVisible(false);
	}
	
	@Override
	protected void onDestroy() {
		EventBus.unregister(this);
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		videoView.stopPlayback();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		videoView.start();
	}
	
	@Subscribe
	public void handleQuitEvent(QuitEvent evt) {
		setResult(Activity.RESULT_OK);
		finish();
	}
	
}
