/*
 * Declares a disposable controller for screen power with acquire, release and refresh operations.
 * ScreenState ties each screen and keyboard mode to a PowerManager wake-lock level, so a state can
 * travel as a plain int and be turned back into a state.
 */
package com.lanraria.core;

import android.os.PowerManager;

import com.lanraria.lang.Disposable;

public interface ScreenPowerController extends Disposable {

    enum ScreenState {
        SCREEN_AND_KEYBOARD_BRIGHT(PowerManager.FULL_WAKE_LOCK),
        SCREEN_BRIGHT_KEYBOARD_OFF(PowerManager.SCREEN_BRIGHT_WAKE_LOCK),
        SCREEN_DIMMED_KEYBOARD_OFF(PowerManager.SCREEN_DIM_WAKE_LOCK),
        SCREEN_AND_KEYBOARD_OFF(PowerManager.PARTIAL_WAKE_LOCK),
        DEFAULT(-1);

        private int value;

        ScreenState(int value) {
            this.value = value;
        }

        /**
         * Reverse lookup by wake-lock level: -1 and any int that matches no level both yield
         * DEFAULT.
         */
        public static ScreenState fromValue(int value) {
            for (ScreenState state : ScreenState.values()) {
                if (state.getValue() == value)
                    return state;
            }
            return ScreenState.DEFAULT;
        }

        public int getValue() {
            return this.value;
        }
    }

    boolean isEnabled();

    void release();

    void acquire();

    void refresh();

    void notifyRestartOpportunity();
}
