package com.lanraria.android.facedetection;

import android.content.Context;
import android.hardware.Camera;
import android.view.OrientationEventListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class OrientationTracker extends OrientationEventListener {

    private int cameraId;
    /**
     * A set, so adding an observer twice notifies it once; notification order is unspecified.
     */
    private Set<RotationObserver> observers;

    public OrientationTracker(Context context, int cameraId) {
        super(context);
        this.cameraId = cameraId;
        observers = new HashSet<RotationObserver>();
        // Stays disabled on devices without an orientation sensor, so observers are never called.
        if (canDetectOrientation()) {
            enable();
        }
    }

    private void notifyObservers(int rotation) {
        Iterator<RotationObserver> iterator = observers.iterator();
        while (iterator.hasNext()) {
            RotationObserver observer = iterator.next();
            observer.onRotationChanged(rotation);
        }
    }

    public void addObserver(RotationObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(RotationObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }

        // Camera info is read again on every orientation event.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Rounds to the nearest multiple of 90: 44 gives 0, 46 gives 90, 350 gives 360, which the
        // modulo below maps back into 0 to 359.
        orientation = (orientation + 45) / 90 * 90;
        int rotation = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera is mirrored, so the device angle is subtracted. With sensor
            // orientation 270 and device 90, front gives 180 and back gives 0.
            rotation = (info.orientation - orientation + 360) % 360;
        } else { // back-facing camera
            rotation = (info.orientation + orientation) % 360;
        }

        notifyObservers(rotation);
    }
}
