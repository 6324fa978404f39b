/*
 * Holds a settable Android Context for components that need one later.
 */
package com.lanraria.core;

import android.content.Context;

public interface ContextHolder {
    void setContext(Context context);

    Context getContext();
}
