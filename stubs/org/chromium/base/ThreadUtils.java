// Stand-in for Chromium's thread helper (part of the Crosswalk runtime, which cannot be had here):
// runs a task on the main thread, at once when already there.
package org.chromium.base;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
	public static void runOnUiThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
