/*
 * Keeps the activity's content view as tall as the visible window area, so it shrinks when the
 * soft keyboard covers part of the screen. attach creates an instance that is kept alive by the
 * layout listener and the repeating check it registers.
 */
package com.lanraria.core;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SoftKeyboardResizer {
    private View contentView;
    private int lastHeight;
    private FrameLayout.LayoutParams layoutParams;

    private SoftKeyboardResizer(final Activity activity) {
        FrameLayout frameLayout = (FrameLayout) activity.findViewById(android.R.id.content);
        // Only the first child of the content frame is resized; it must exist and use
        // FrameLayout.LayoutParams.
        contentView = frameLayout.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        resize();
                    }
                }
        );
        layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();

        // Re-checks every 500 ms in addition to the layout callbacks, rescheduling itself on each
        // run.
        final Runnable checkRotation = new Runnable() {
            @Override
            public void run() {
                resize();
                contentView.postDelayed(this, 500);
            }
        };
        contentView.post(checkRotation);
    }

    static public void attach(final Activity activity) {
        new SoftKeyboardResizer(activity);
    }

    private int visibleHeight() { // find out the height of the largest visible, unobstructured area of the view
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    private void resize() {
        int newHeight = visibleHeight();
        // Only a changed height is applied, because requestLayout triggers another global layout
        // callback and this check stops that from looping. lastHeight starts at 0, so the first
        // check always applies.
        if (newHeight != lastHeight) {
            layoutParams.height = newHeight;
            lastHeight = newHeight;
            contentView.requestLayout();
        }
    }
}
