package com.lanraria.android.facedetection;

public class OpenCvInitializer {

    /**
     * Its result decides whether CameraService may use OpenCV detection at all.
     */
    public static boolean initOpenCv() {
        return org.opencv.android.OpenCVLoader.initDebug();
    }
}
