package com.lanraria.android.facedetection;

/**
 * Receives the camera-relative rotation in degrees computed by OrientationTracker.
 */
public interface RotationObserver {

    public void onRotationChanged(int rotationDegrees);
}
