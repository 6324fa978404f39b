/*
 * Wraps the status bar system service and collapses its panels by calling a StatusBarManager
 * method found by reflection, trying collapse first and collapsePanels second. If neither method
 * is found, the method field stays null and collapsePanels does nothing. Any failure while
 * invoking is ignored.
 */
package com.lanraria.watchdog;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class StatusBarCollapser {

    Class<?> statusBarClass;
    Object target;
    Method collapseMethod;

    public StatusBarCollapser(Object statusBarService)
            throws ClassNotFoundException {

        target = statusBarService;
        // A missing class is thrown to the caller, while a missing method only logs an error.
        statusBarClass = Class.forName("android.app.StatusBarManager");

        try {
            collapseMethod = statusBarClass.getMethod("collapse");
            collapseMethod.setAccessible(true);
        } catch (Exception ex) {
            try {
                collapseMethod = statusBarClass.getMethod("collapsePanels");
                collapseMethod.setAccessible(true);
            } catch (Exception ex2) {
                collapseMethod = null;
                Log.e("StatusBarManager",
                        "Could not find collapse method, so status bar panels will be available for user!!");
            }
        }
    }

    public static StatusBarCollapser fromContext(Context context) throws ClassNotFoundException {
        // The object returned for the statusbar service becomes the target of every reflective
        // call.
        Object statusBarService = context.getSystemService("statusbar");
        return new StatusBarCollapser(statusBarService);
    }

    void collapsePanels() {
        try {
            if (collapseMethod != null) {
                collapseMethod.invoke(target);
            }
        } catch (Exception e) {
        }
    }
}
