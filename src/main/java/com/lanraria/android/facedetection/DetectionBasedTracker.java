package com.lanraria.android.facedetection;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;

/**
 * Java wrapper around a native tracker whose handle lives in mNativeObj.
 */
public class DetectionBasedTracker {
    public DetectionBasedTracker(String cascadeName, int minFaceSize) {
        mNativeObj = nativeCreateObject(cascadeName, minFaceSize);
    }

    public void detect(Mat imageGray, MatOfRect faces) {
        nativeDetect(mNativeObj, imageGray.getNativeObjAddr(), faces.getNativeObjAddr());
    }

    public void setFaceSize(int size) {
        nativeSetFaceSize(mNativeObj, size);
    }

    /**
     * Frees the native tracker and its cascade once the tracker is no longer used.
     */
    @Override
    protected void finalize() throws Throwable {
        nativeDestroyObject(mNativeObj);
        super.finalize();
    }

    /**
     * Field initializers run before the constructor body, so this 0 does not overwrite the handle.
     */
    private long mNativeObj = 0;

    private static native long nativeCreateObject(String cascadeName, int minFaceSize);
    private static native void nativeDetect(long thiz, long inputImage, long faces);
    private static native void nativeSetFaceSize(long thiz, int size);
    private static native void nativeDestroyObject(long thiz);

    static {
        // Loaded when the class initializes, before any native method can be called.
        System.loadLibrary("facedetection-lib");
    }
}
