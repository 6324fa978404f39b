/*
 * Declares a holder of system UI visibility flags applied to an attached window.
 */
package com.lanraria.core;

import android.view.Window;

public interface UiVisibilityControl {

    int getUiVisibility();

    void clearUiFlags(int flags);

    void addUiFlags(int flags);

    void attachWindow(Window window);

    Window getWindow();
}
