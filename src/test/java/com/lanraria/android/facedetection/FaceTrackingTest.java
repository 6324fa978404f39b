package com.lanraria.android.facedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaceTrackingTest {
    private static Vector<TrackedFace> frame(Rect... faces) {
        Vector<TrackedFace> detected = new Vector<>();
        for (Rect face : faces)
            detected.add(new TrackedFace(face));
        return detected;
    }

    @Test
    public void followsFaceOverFramesAndReportsMatchedFacesLost() throws Exception {
        FaceTracker tracker = new FaceTracker(new Size(640, 480));
        assertTrue(tracker.trackFaces(frame(new Rect(100, 100, 50, 50))).isEmpty());
        TrackedFace face = tracker.getTrackedFaces().get(0);
        assertTrue(face.isNew());

        tracker.trackFaces(frame(new Rect(110, 105, 50, 50)));
        assertEquals(1, tracker.getTrackedFaces().size());
        assertFalse(face.isNew());
        assertNotEquals(0, face.getId());
        assertEquals(110, face.getRect().x);

        // a missed frame keeps the face where it was; a face seen once elsewhere joins as new
        tracker.trackFaces(frame(new Rect(400, 300, 40, 40)));
        assertEquals(2, tracker.getTrackedFaces().size());
        assertEquals(110, face.getRect().x);

        Thread.sleep(3100);
        Vector<TrackedFace> lost = tracker.trackFaces(frame());
        assertEquals(1, lost.size());
        assertEquals(face.getId(), lost.get(0).getId());
        assertTrue(tracker.getTrackedFaces().isEmpty());
        tracker.clearLostFaces();
        assertTrue(lost.isEmpty());
    }

    @Test
    public void overlappingTrackedFacesKeepTheLarger() {
        FaceTracker tracker = new FaceTracker(new Size(640, 480));
        tracker.trackFaces(frame(new Rect(100, 100, 40, 40), new Rect(110, 110, 80, 80)));
        tracker.trackFaces(frame());
        assertEquals(1, tracker.getTrackedFaces().size());
        assertEquals(80, tracker.getTrackedFaces().get(0).getRect().width);
    }

    @Test
    public void orientationOfFrontCameraIsMirrored() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        OrientationTracker orientation = new OrientationTracker(RuntimeEnvironment.getApplication(), 0);
        List<Integer> rotations = new ArrayList<>();
        orientation.addObserver(rotations::add);
        orientation.onOrientationChanged(95);
        orientation.onOrientationChanged(OrientationTracker.ORIENTATION_UNKNOWN);
        assertEquals(List.of(180), rotations);
    }

    @Test
    public void fpsCounterAveragesFrameRate() throws Exception {
        assertTrue(OpenCvInitializer.initOpenCv());
        FpsCounter fps = new FpsCounter();
        fps.reset();
        for (int i = 0; i < 3; i++) {
            Thread.sleep(50);
            fps.tick();
        }
        assertTrue(fps.getAverageFps() > 5 && fps.getAverageFps() < 21);
    }
}
