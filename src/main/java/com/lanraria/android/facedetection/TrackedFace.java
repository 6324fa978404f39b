package com.lanraria.android.facedetection;

import org.opencv.core.Rect;

public class TrackedFace {
    /**
     * Shared by all faces; ids start at 1 and wrap back to 1 before reaching Long.MAX_VALUE.
     */
    static long idCounter;
    private long faceId;
    private int missedFrames = 0;
    private int confidence = 0;
    private long detectedDuration = 0;
    private boolean matched = false;
    private boolean isNew = true;
    private long createdTime;
    private long lastUpdateTime;

    private Rect previousRect;

    private Rect rect;

    public TrackedFace() {
        matched = false;
        isNew = true;
        faceId = 0;
        detectedDuration = 0;
        createdTime = System.currentTimeMillis();
        lastUpdateTime = createdTime;
        rect = new Rect();
        previousRect = new Rect();
    }

    public Rect getRect() {
        return rect;
    }

    public long getId() {
        return faceId;
    }

    public long getTimeSinceUpdate() {
        return System.currentTimeMillis() - lastUpdateTime;
    }

    public long getAge() {
        return System.currentTimeMillis() - createdTime;
    }

    public long getDetectedDuration() {
        return detectedDuration;
    }

    long generateId() {
        idCounter++;
        if (idCounter == Long.MAX_VALUE) {
            idCounter = 1;
        }
        return idCounter;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * While fewer than 15 frames were missed, confidence rises by 15 up to 100; after that it
     * falls by 5 down to 0. Seven matched updates from 0 reach 100.
     */
    public void updateConfidence() {
        if (missedFrames < 15) {
            confidence += 15;
            if (confidence > 100) {
                confidence = 100;
            }
        } else {
            confidence -= 5;
            if (confidence < 0) {
                confidence = 0;
            }
        }
    }

    public void update(TrackedFace face) {
        // A face gets its id on its first match; faces never matched keep id 0 and stay new.
        if (isNew) {
            faceId = generateId();
            isNew = false;
        }
        previousRect = rect;
        rect = face.getRect();
        // Only time between consecutive matched updates counts; a stretch with missed frames is
        // not added.
        if (missedFrames == 0) {
            detectedDuration += getTimeSinceUpdate();
        }
        missedFrames = 0;
        matched = false;
        updateConfidence();
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Keeps the face at the given rect without refreshing lastUpdateTime, so the 3 second timeout
     * in FaceTracker still runs.
     */
    public void predict(Rect rect) {
        this.rect = rect;
        ++missedFrames;
        updateConfidence();
    }

    /**
     * previousRect and rect start as the same object.
     */
    public TrackedFace(Rect rect) {
        this.previousRect = rect;
        this.rect = rect;
        this.faceId = 0;
        this.detectedDuration = 0;
        createdTime = System.currentTimeMillis();
        lastUpdateTime = createdTime;
    }
}
