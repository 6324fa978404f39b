package com.lanraria.android.facedetection;

/**
 * Receives face events from a detector; CameraService forwards them to its client.
 */
public interface FaceListener {

    public void notifyFaceDisappeared(long faceId, long existedTime, long detectedTime);

    public void notifyFaceAppeared();
}
