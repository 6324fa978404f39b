package com.lanraria.android.facedetection;

import android.view.View;

/**
 * CameraService checks isSupported before start and adds getView as an overlay.
 */
public interface FaceDetector {

    public void setListener(FaceListener listener);

    public boolean isSupported();

    public View getView();

    public void start();

    public void stop();
}
