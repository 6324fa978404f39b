package com.lanraria.android.facedetection;

import org.opencv.core.Rect;

import java.util.Vector;

public class FaceTracker {
    /**
     * Faces dropped after being matched at least once; they build up until clearLostFaces.
     */
    private Vector<TrackedFace> lostFaces;
    private Vector<TrackedFace> trackedFaces;
    private long processingTime = 0;
    private org.opencv.core.Size frameSize;

    public FaceTracker(org.opencv.core.Size size) {
        frameSize = size;
        trackedFaces = new Vector<TrackedFace>();
        lostFaces = new Vector<TrackedFace>();
    }

    /**
     * Counts rectangles as overlapping when their bounding box is no wider than both widths
     * together and no taller than both heights. Touching edges count: x 0 w 10 and x 10 w 10 give
     * 20, true; x 11 gives 21, false.
     */
    boolean overlaps(Rect first, Rect second) {
        Rect merged = new Rect();
        merged.x = Math.min(first.x, second.x);
        merged.y = Math.min(first.y, second.y);
        merged.width = Math.max(first.x + first.width, second.x + second.width) - merged.x;
        merged.height = Math.max(first.y + first.height, second.y + second.height) - merged.y;

        if (merged.width > first.width + second.width || merged.height > first.height + second.height) {
            return false;
        } else {
            return true;
        }
    }

    public void clearTrackedFaces() {
        trackedFaces.clear();
    }

    public void clearLostFaces() {
        lostFaces.clear();
    }

    public Vector<TrackedFace> getTrackedFaces() {
        return trackedFaces;
    }

    /**
     * Matched detections are removed from the caller's faces vector; whatever remains is added as
     * new tracked faces.
     */
    public void updateFaces(Vector<TrackedFace> faces) {
        processingTime = System.currentTimeMillis();
        if (trackedFaces.isEmpty() && faces.isEmpty()) {
            processingTime = System.currentTimeMillis() - processingTime;
            return;
        } else if (trackedFaces.isEmpty()) {
            // First detections are adopted unmatched, so they keep id 0 until a later update.
            for (TrackedFace face : faces) {
                trackedFaces.add(face);
            }
            processingTime = System.currentTimeMillis() - processingTime;
            return;
        }

        boolean matchFound = false;

        for (int trackedIndex = 0; trackedIndex < trackedFaces.size(); trackedIndex++) {

            // remove faces which are not updated within 3 seconds
            if (trackedFaces.elementAt(trackedIndex).getTimeSinceUpdate() > 3000) {

                // Faces never matched leave silently, so no disappearance is reported for them.
                if (!trackedFaces.get(trackedIndex).isNew()) {
                    lostFaces.add(trackedFaces.get(trackedIndex));
                }

                trackedFaces.remove(trackedIndex);
                // size was decreased by removing an element. decrease counter too to prevent skipping elements.
                trackedIndex--;
                continue;
            }

            matchFound = false;
            // One tracked face may absorb several overlapping detections; each one is applied in
            // order and consumed.
            for (int index = 0; index < faces.size(); index++) {

                if (overlaps(faces.elementAt(index).getRect(), trackedFaces.elementAt(trackedIndex).getRect())) {
                    trackedFaces.elementAt(trackedIndex).update(faces.elementAt(index));
                    // if element was found, the size is also decreased => index element is moved up for 1 pos.
                    faces.remove(index);
                    // decrease the counter to prevent skipping elements
                    index--;
                    matchFound = true;
                }
            }
            // With no matching detection the face keeps its rect and counts a missed frame.
            if (!matchFound) {
                trackedFaces.elementAt(trackedIndex).predict(trackedFaces.elementAt(trackedIndex).getRect());
            }
        }

        /// check for overlaps in tracked face set
        for (int i = 0; i < trackedFaces.size(); i++) {
            for (int j = 0; j < trackedFaces.size(); j++) {
                if (i == j) continue;

                if (overlaps(trackedFaces.elementAt(i).getRect(), trackedFaces.elementAt(j).getRect())) {

                    // keep the larger of two overlapping faces
                    if (trackedFaces.elementAt(i).getRect().area() > trackedFaces.elementAt(j).getRect().area()) {
                        trackedFaces.remove(j);
                        j--;
                    } else {
                        // Equal areas also land here, removing face i.
                        trackedFaces.remove(i);
                        i--;
                        // face i is gone, continue with the next one
                        break;
                    }

                }
            }
        }
        // Added after the overlap pass, so new detections are not checked against each other here.
        for (TrackedFace face : faces) {
            trackedFaces.add(face);
        }

        processingTime = System.currentTimeMillis() - processingTime;
    }

    public void setFrameSize(org.opencv.core.Size frameSize) {
        this.frameSize = frameSize;
    }

    /**
     * Returns the live lostFaces vector, not a copy, holding every lost face since the last
     * clearLostFaces.
     */
    public Vector<TrackedFace> trackFaces(Vector<TrackedFace> faces) {
        updateFaces(faces);
        return lostFaces;
    }
}
