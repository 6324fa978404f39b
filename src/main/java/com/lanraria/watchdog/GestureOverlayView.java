/*
 * Detects a corner gesture from touches that land outside this overlay window. onTouchEvent hands
 * each outside touch to recordGesture, which stores the touch's screen corner in a four-slot ring
 * buffer. isComplete then checks the buffer for four corners in clockwise order, and on a match
 * the listener set with setGestureListener runs. addToWindow must be called before touches can
 * arrive.
 */
package com.lanraria.watchdog;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lanraria.objectmodel.ui.SystemDialog;

public class GestureOverlayView extends RelativeLayout {
  int index;
  WindowManager windowManager;
  WindowManager.LayoutParams layoutParams;

  /**
   * Corner codes: 0 is top left, 1 top right, 2 bottom right, 3 bottom left, and -1 anywhere else.
   */
  int[] gestures = new int[4];
  Runnable gestureListener;

  public GestureOverlayView(Context context) {
    super(context);
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    layoutParams = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        SystemDialog.DIALOG_TYPE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        PixelFormat.TRANSLUCENT);
  }

  private boolean isComplete() {
    // Each slot must be one more than the previous, wrapping 3 to 0, starting from slot 0. Because
    // slots and codes both wrap, four consecutive clockwise taps match wherever they start, for
    // example [2, 3, 0, 1].
    int i0 = gestures[0];
    for (int i = 0; i < gestures.length; i++) {
      if (gestures[i] != i0) {
        return false;
      }
      i0++;
      i0 %= gestures.length;
    }

    // Clearing the buffer stops the next tap from reusing earlier taps to fire again.
    for (int i = 0; i < gestures.length; i++) {
      gestures[i] = -1;
    }

    return true;
  }

  void recordGesture(MotionEvent e) {
    DisplayMetrics metrics = new DisplayMetrics();
    Display display = windowManager.getDefaultDisplay();
    display.getMetrics(metrics);

    // Normalised to 0..1; on a 1080 by 1920 screen a tap at (50, 100) gives about (0.05, 0.05),
    // which counts as corner 0.
    float x = e.getRawX() / metrics.widthPixels;
    float y = e.getRawY() / metrics.heightPixels;
    gestures[index] = -1;
    if (y < 0.25 && x < 0.25) {
      gestures[index] = 0;
    } else if (y < 0.25 && x > 0.75) {
      gestures[index] = 1;
    } else if (y > 0.75 && x > 0.75) {
      gestures[index] = 2;
    } else if (y > 0.75 && x < 0.25) {
      gestures[index] = 3;
    }

    index = (index + 1) % gestures.length;
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    if (e.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
      recordGesture(e);
      if (isComplete() && gestureListener != null) {
        gestureListener.run();
      }
    }

    return super.onTouchEvent(e);
  }

  public void addToWindow() {
    windowManager.addView(this, layoutParams);
  }

  public void removeFromWindow() {
    windowManager.removeView(this);
  }

  public void setGestureListener(Runnable r) {
    gestureListener = r;
  }

}
