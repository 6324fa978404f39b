/*
 * Keeps the status bar and the global actions dialog out of reach and keeps Wi-Fi on when the
 * settings ask for it. The constructor puts a touch-absorbing strip over the status bar, registers
 * a receiver that closes the global actions dialog, and subscribes to the event bus. run is called
 * by the scheduler and on selected accessibility events; it collapses the panels and re-enables
 * Wi-Fi. destroy undoes the bus, receiver and overlay registrations.
 */
package com.lanraria.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.Subscribe;
import com.lanraria.objectmodel.ui.SystemDialog;

public class StatusBarComponent implements WatchDogComponent {

  StatusBarCollapser helper;
  EventBusDispatcher eventBus;

  LinearLayout barLayout;
  WindowManager windowManager;
  GestureDetector gestureDetector;
  WatchDogSettings settings;
  Context context;
  WifiManager wifiManager;

  public StatusBarComponent(final Context context, EventBusDispatcher eventBus, WatchDogSettings settings) {
    this.settings = settings;
    this.eventBus = eventBus;
    this.context = context;

    // the collapser is not used on API 21 to 23
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      try {
        helper = StatusBarCollapser.fromContext(context);
      } catch (java.lang.ClassNotFoundException ex) {
        helper = null;
      }
    }

    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    eventBus.register(this);

    wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    receiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        String reason = intent.getStringExtra("reason");
        // For the globalactions reason, the dialog is closed once now and then five more times at
        // 20 ms intervals on a separate thread, closing it again if it reappears within about 100
        // ms.
        if (reason != null && reason.equals("globalactions")) {
          StatusBarComponent.this.context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
          new Thread(new Runnable() {
            @Override
            public void run() {
              for (int i = 0; i < 5; i++) {
                try {
                  Thread.sleep(20);
                } catch (InterruptedException e) {
                }
                StatusBarComponent.this.context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
              }
            }
          }).start();
        }
      }
    };

    context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    // Full width and status bar height, pinned to the top. FLAG_LAYOUT_IN_SCREEN lets the strip
    // cover the status bar area, and FLAG_NOT_TOUCH_MODAL passes touches outside the strip to the
    // windows behind it.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(context),
        SystemDialog.DIALOG_TYPE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT);

    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        return true;
      }
    });

    barLayout = new LinearLayout(context);

    // Returning true consumes every touch on the strip, so the status bar beneath gets none. Only
    // single taps are broadcast, with coordinates relative to the strip.
    barLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
          Intent intent = new Intent("com.lanraria.android.watchdog.STATUS_BAR_CLICKED");
          intent.putExtra("x", event.getX());
          intent.putExtra("y", event.getY());
          context.sendBroadcast(intent);
        }

        return true;
      }
    });

    windowManager.addView(barLayout, params);
  }

  public static int getStatusBarHeight(Context context) {
    int result = 0;
    // Returns 0 when the platform has no status_bar_height dimension, which gives the overlay zero
    // height.
    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = context.getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  BroadcastReceiver receiver;

  @Override
  public void destroy() {
    eventBus.unregister(this);
    context.unregisterReceiver(receiver);
    windowManager.removeView(barLayout);
  }

  @Subscribe
  public void handleAccessibilityEvent(AccessibilityEvent event) {
    // These event types run the component at once, on top of the scheduler passes; all other types
    // are ignored.
    switch (event.getEventType()) {
      case AccessibilityEvent.TYPE_VIEW_CLICKED:
      case AccessibilityEvent.TYPE_VIEW_FOCUSED:
      case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
      case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
        run();
    }
  }

  @Override
  public void run() {
    if (helper != null) {
      helper.collapsePanels();
    }

    // Checked on every pass, so when the settings enable WLAN, Wi-Fi that was switched off is
    // turned back on within one scheduler cycle.
    if (settings.isWlanEnabled() && !wifiManager.isWifiEnabled()) {
      wifiManager.setWifiEnabled(true);
    }
  }
}
