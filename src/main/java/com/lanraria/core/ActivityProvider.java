/*
 * Holds and hands out the current Activity for other components.
 */
package com.lanraria.core;

import android.app.Activity;

public interface ActivityProvider {
    void setActivity(Activity activity);

    Activity getActivity();
}
