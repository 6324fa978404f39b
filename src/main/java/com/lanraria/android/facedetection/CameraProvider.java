package com.lanraria.android.facedetection;

import android.hardware.Camera;

/**
 * Gives detectors the camera opened by CameraService and its id.
 */
public interface CameraProvider {

    public int getCameraId();

    public Camera getCamera();
}
