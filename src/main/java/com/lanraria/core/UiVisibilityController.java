/*
 * Keeps a system UI visibility bitmask and forces it onto the attached window's decor view: once
 * when applied, again whenever the system changes visibility, and on every global layout pass.
 * attachWindow must come before addUiFlags or clearUiFlags, since applying reads the window.
 */
package com.lanraria.core;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.google.inject.Inject;

public class UiVisibilityController implements UiVisibilityControl {

    private Window window;
    /**
     * Example: starting at 0, adding 0x2 and then 0x4 gives 0x6, and clearing 0x2 then leaves 0x4.
     */
    int uiVisibility;

    @Inject
    public UiVisibilityController() {
    }

    private void applyUiVisibility()
    {
        final View decorView = window.getDecorView();
        // Setting this listener replaces any earlier one, so repeated applies keep a single
        // listener that undoes system changes.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Posting defers the reset to the view's message queue instead of calling it
                // inside the callback.
                decorView.post(new Runnable() {
                    @Override
                    public void run() {
                        decorView.setSystemUiVisibility(uiVisibility);
                    }
                });
            }
        });
        decorView.post(new Runnable() {
            @Override
            public void run() {
                decorView.setSystemUiVisibility(uiVisibility);
            }
        });
    }

    @Override
    public int getUiVisibility() {
        return this.uiVisibility;
    }

    @Override
    public void clearUiFlags(int flags) {
        uiVisibility &= ~flags;
        applyUiVisibility();
    }

    @Override
    public void addUiFlags(int flags) {
        uiVisibility |= flags;
        applyUiVisibility();
    }

    @Override
    public void attachWindow(Window window) {
        this.window = window;
        applyUiVisibility();
        observeLayout();
    }

    @Override
    public Window getWindow() {
        if (window == null)
            return null;
        return window;
    }

    public void observeLayout() {
        window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Reads the window field and the bitmask when the layout happens, so later flag
                // changes are picked up.
                window.getDecorView().setSystemUiVisibility(uiVisibility);
            }
        });
    }
}
