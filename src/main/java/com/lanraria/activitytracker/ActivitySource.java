package com.lanraria.activitytracker;

import com.lanraria.lang.Disposable;

/**
 * Something that sees user activity, such as touches or a face in front of the camera.
 */
public interface ActivitySource extends Disposable {
    void addListener(ActivitySourceListener listener);

    void removeListener(ActivitySourceListener listener);

    /**
     * False when the device cannot run this source; it then never reports anything.
     */
    boolean isSupported();
}
