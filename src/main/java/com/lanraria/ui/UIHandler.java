package com.lanraria.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler on the main looper: what is posted to it runs on the UI thread.
 */
public class UIHandler extends Handler {

	public UIHandler() {
		super(Looper.getMainLooper());
	}
}
