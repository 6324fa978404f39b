/*
 * Receives face detections from the camera's built-in detector and converts them to rectangles in
 * preview pixels. A FaceTracker follows them across callbacks, and listeners are told about lost
 * faces. The tracker is created on the first callback from the preview size, so setPreviewWidth
 * and setPreviewHeight must be called before detection starts. When drawFaces is set, each
 * callback invalidates the view and onDraw outlines every tracked face.
 */
package com.lanraria.android.facedetection.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.lanraria.android.facedetection.FaceListener;
import com.lanraria.android.facedetection.FaceTracker;
import com.lanraria.android.facedetection.TrackedFace;

import java.util.ArrayList;
import java.util.Vector;

import org.opencv.core.Rect;
import org.opencv.core.Size;

class FaceOverlayView extends SurfaceView implements Camera.FaceDetectionListener {
	private ArrayList<FaceListener> listeners;
	Paint paint;
	private boolean drawFaces;
	private int previewWidth = 0;
	private int previewHeight = 0;
	private FaceTracker tracker;

	public FaceOverlayView(Context context, boolean drawFaces) {
		super(context);

		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);

		this.drawFaces = drawFaces;

		// A SurfaceView skips onDraw unless this is cleared, so no rectangles would be painted.
		setWillNotDraw(false);

		listeners = new ArrayList<FaceListener>();
	}

	private void notifyListenersClear() {
		for (FaceListener listener : listeners) {
			listener.notifyFaceAppeared();
		}
	}

	/**
	 * Needs tracker to exist; onFaceDetection creates it before calling this.
	 */
	private void notifyFaces(Vector<TrackedFace> faces) {
		for (FaceListener listener : listeners) {
			for (TrackedFace face : faces) {
				listener.notifyFaceDisappeared(face.getId(), face.getAge(),
						face.getDetectedDuration());
			}
		}

		tracker.clearLostFaces();
	}

	private boolean hasUntrackedFace() {
		if (tracker != null) {
			for (TrackedFace face : tracker.getTrackedFaces()) {
				if (!face.isNew()) {
					notifyListenersClear();
					return true;
				}
			}
		}

		return false;
	}

	public void addListener(FaceListener listener) {
		listeners.add(listener);
	}

	public void setPreviewHeight(int height) {
		this.previewHeight = height;
	}

	public void setPreviewWidth(int width) {
		this.previewWidth = width;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (tracker != null) {
			for (TrackedFace face : tracker.getTrackedFaces()) {
				Rect rect = face.getRect();
				canvas.drawRect(rect.x, rect.y, rect.x + rect.width,
						rect.y + rect.height, paint);
			}
		}
		super.onDraw(canvas);
	}

	@Override
	public void onFaceDetection(Camera.Face[] faces, Camera camera) {

		if (tracker == null) {
			tracker = new FaceTracker(new Size(this.previewWidth,
					this.previewHeight));
		}

		Vector<TrackedFace> facesVector = new Vector<TrackedFace>();
		for (Camera.Face face : faces) {

			// Calculate relative screen position and size of the face (mirrored horizontally)
			int left = (-face.rect.left + 1000) * previewWidth / 2000;
			int top = (face.rect.top + 1000) * previewHeight / 2000;
			int right = (-face.rect.right + 1000) * previewWidth / 2000;
			int bottom = (face.rect.bottom + 1000) * previewHeight / 2000;
			int width = left - right;
			int height = bottom - top;

			TrackedFace trackedFace = new TrackedFace(new Rect(right, top, width,
					height));
			facesVector.add(trackedFace);
		}

		notifyFaces(tracker.trackFaces(facesVector));

		if (drawFaces) {
			invalidate();
		}

		// The return value is unused; the call is made for its notification to listeners.
		hasUntrackedFace();
	}
}
