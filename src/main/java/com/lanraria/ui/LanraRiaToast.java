/*
 * Builds Toasts that use a custom inflated layout instead of the platform default. The two shorter
 * overloads feed into the four-argument form, which adds a vertical offset of 0 when none is
 * given. The Toast is returned without being shown, so callers must call show() on it.
 */
package com.lanraria.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanraria.android.full.R;

public class LanraRiaToast {
	
	public static Toast makeText(Context context, int resId, int duration) {
		return makeText(context, context.getString(resId), duration);
	}
	
	public static Toast makeText(Context context, CharSequence text, int duration) {
		return makeText(context, text, duration, 0);
	}
	
	public static Toast makeText(Context context, CharSequence text, int duration, int yOffset) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the Toast takes ownership of the view through setView.
		View layout = inflater.inflate(R.layout.toast, null);
		
		((TextView)layout.findViewById(R.id.text)).setText(text);
		
		// Built on the application context rather than the caller's context.
		Toast toast = new Toast(context.getApplicationContext());
		// Centred on screen; yOffset moves it vertically, and the overloads leave it at 0 so the
		// toast sits exactly in the centre.
		toast.setGravity(Gravity.CENTER, 0, yOffset);
		toast.setDuration(duration);
		toast.setView(layout);
		
		return toast;
	}

}
