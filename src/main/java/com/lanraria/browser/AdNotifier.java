/*
 * Shows one promotional image as a timed overlay, either inside a ViewGroup set by the caller or
 * in its own window when none is set. The constructor inflates the dialog view and picks the
 * entry. start() schedules a Timer whose background tick posts the add to the handler, and each
 * add posts its own removal VISIBLE_DURATION later. Clicking the image opens the entry's link
 * through the launch intent from the HomeController. In the US locale the close button is hidden
 * and outside touches are not watched, so the overlay stays until it is clicked or times out.
 */
package com.lanraria.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.lanraria.core.HomeController;
import com.lanraria.objectmodel.ui.SystemDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import com.lanraria.android.full.R;

public class AdNotifier {

    /**
     * Time between ticks in milliseconds: 1000 * 60 * 2 = 120000, two minutes.
     */
    private static long ROTATION_PERIOD = 1000 * 60 * 2;
    /**
     * How long each showing lasts, 15000 ms; start() subtracts it from the period to get the first
     * delay.
     */
    private static long VISIBLE_DURATION = 1000 * 15;

    Context context;
    ViewGroup container;

    ImageView imageView;
    ViewGroup dialogView;

    WindowManager windowManager;
    LayoutInflater inflater;
    HomeController componentManager;

    List<AdEntry> entries;
    AdEntry currentEntry;
    /**
     * Position of currentEntry in entries; guarded by the entries monitor, which start() and
     * stop() also lock.
     */
    int index;

    boolean isUsLocale;
    Timer timer;
    /**
     * Created in the constructor, so it posts to the looper of the constructing thread; the Timer
     * thread uses it to touch views there.
     */
    Handler handler;

    @Inject
    public AdNotifier(Context context, WindowManager windowManager, LayoutInflater inflater, HomeController componentManager) {
        this.context = context;
        this.windowManager = windowManager;
        this.inflater = inflater;
        this.componentManager = componentManager;
        // Read only here, so a later locale change does not switch the dialog's behaviour.
        isUsLocale = Locale.getDefault().equals(Locale.US);
        entries = new ArrayList<>(1);
        handler = new Handler();

        entries.add(new AdEntry(R.drawable.product_ad, com.lanraria.android.full.R.string.product_url));

        // Order matters: nextEntry() sets the image on imageView, which inflateDialog() assigns.
        inflateDialog();
        nextEntry();
    }

    private View inflateDialog() {
        dialogView = (ViewGroup) inflater.inflate(com.lanraria.android.full.R.layout.unlicensed_dialog, null);
        ImageButton closeButton = dialogView.findViewById(com.lanraria.android.full.R.id.cancel);
        TextView title = dialogView.findViewById(com.lanraria.android.full.R.id.text);
        imageView = dialogView.findViewById(com.lanraria.android.full.R.id.image);
        imageView.setOnClickListener(v -> onLinkClicked(v));

        if (isUsLocale) {
            title.setText(com.lanraria.android.full.R.string.browser_ads_notification_us);
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setOnClickListener(v -> onCloseClicked(v));
            dialogView.setOnTouchListener((v, e) -> onDialogTouch(v, e));
        }

        return dialogView;
    }

    private void onLinkClicked(View v) {
        Intent i = componentManager.getLaunchIntent();
        i.setData(Uri.parse(context.getResources().getString(currentEntry.getLinkRes())));

        context.startActivity(i);
        // The view is only hidden, not detached; the removal posted when it was shown still runs.
        dialogView.setVisibility(View.GONE);
    }

    private void onCloseClicked(View v) {
        dialogView.setVisibility(View.GONE);
    }

    private boolean onDialogTouch(View v, MotionEvent e) {
        // ACTION_OUTSIDE is delivered because addToWindow gives the overlay window
        // FLAG_WATCH_OUTSIDE_TOUCH.
        if (e.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
            dialogView.setVisibility(View.GONE);
        }

        // Returning false leaves the event unconsumed.
        return false;
    }

    private void nextEntry() {
        int next;
        synchronized (entries) {
            // Wraps with modulo: with the single entry added in the constructor, (0 + 1) % 1 = 0,
            // so entry 0 is chosen; an empty list would throw ArithmeticException.
            next = index = (index + 1) % entries.size();
        }

        currentEntry = entries.get(next);
        imageView.setImageResource(currentEntry.getDrawableRes());
    }

    public void setContainer(ViewGroup container) {
        // Read at each tick; null makes the next showing use a system window instead.
        this.container = container;
    }

    public void start() {
        synchronized (entries) {
            // Cancelling first keeps repeated start() calls from leaving two timers running.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            timer = new Timer();
            // First showing at 120000 - 15000 = 105000 ms, then every 120000 ms; each lasts 15000
            // ms, so it disappears at 120 s, 240 s and so on.
            timer.scheduleAtFixedRate(new ShowAdTask(), ROTATION_PERIOD - VISIBLE_DURATION, ROTATION_PERIOD);
        }
    }

    public void stop() {
        synchronized (entries) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
   }

    private class ShowAdTask extends TimerTask {

        // Container read once per tick, so the add and the later removal use the same view.
        ViewGroup target;

        @Override
        public void run() {
            target = container;
            if (target == null) {
                handler.post(() -> addToWindow());
            } else {
                handler.post(() -> addToContainer());
            }
        }

        private void addToWindow() {
            // An IllegalStateException from addView skips this tick's showing and schedules no
            // removal.
            try {
                windowManager.addView(dialogView,
                    new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        SystemDialog.DIALOG_TYPE,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT));
                // Reset to VISIBLE because a close, click or outside touch during an earlier
                // showing left it GONE.
                dialogView.setVisibility(View.VISIBLE);
                // Posted on the view itself, so the removal runs on the thread that owns the
                // attached view.
                dialogView.postDelayed(() -> removeFromWindow(), VISIBLE_DURATION);
            } catch (IllegalStateException ex) {

            }
        }

        private void removeFromWindow() {
            windowManager.removeView(dialogView);
        }

        private void addToContainer() {
            target.addView(dialogView);
            dialogView.setVisibility(View.VISIBLE);
            dialogView.postDelayed(() -> removeFromContainer(), VISIBLE_DURATION);
        }

        private void removeFromContainer() {
            target.removeView(dialogView);
        }
    }

    /**
     * Pairs a drawable resource with a string resource that holds the link URL.
     */
    private class AdEntry {
        int drawableRes;
        int linkRes;

        public AdEntry(int drawableRes, int linkRes) {
            this.drawableRes = drawableRes;
            this.linkRes = linkRes;
        }

        public int getDrawableRes() {
            return drawableRes;
        }

        public int getLinkRes() {
            return linkRes;
        }
    }
}
