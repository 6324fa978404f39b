/*
 * Supplies the ComponentName of a component on request.
 */
package com.lanraria.core;

import android.content.ComponentName;

public interface ComponentNameProvider {
    ComponentName get();
}
