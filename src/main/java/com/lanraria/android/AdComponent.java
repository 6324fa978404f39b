/*
 * Holds a list of banner items and drives their periodic refresh through a java.util.Timer that
 * runs RefreshTask against this component. startRefresh and stopRefresh both lock on the banner
 * list. Because of that lock, and because startRefresh cancels any earlier timer, at most one
 * timer is live at a time.
 */
package com.lanraria.android;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class AdComponent {
    static long refreshInterval = 2 * 60 * 1000L;
    static long initialDelay = 15 * 1000L;
    Timer timer;
    WindowManager windowManager;
    LayoutInflater layoutInflater;
    Context context;
    List<BannerItem> banners;
    int retryCount;
    Handler handler;
    boolean isUsLocale;

    public AdComponent(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // True only for an exact match with en_US; a default locale of en_GB or plain en gives
        // false.
        isUsLocale = Locale.getDefault().equals(Locale.US);

        banners = new ArrayList<BannerItem>(1);
        handler = new Handler();

        banners.add(new BannerItem(this, DrawableIds.browser_banner, ResourceIds.product_url));
    }

    public void startRefresh() {
        synchronized (banners) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            timer = new Timer();
            // The first run comes 120000 - 15000 = 105000 ms after this call, then one every
            // 120000 ms at a fixed rate.
            timer.scheduleAtFixedRate(new RefreshTask(this), refreshInterval - initialDelay, refreshInterval);
        }
    }

    public void stopRefresh() {
        synchronized (banners) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }
}
