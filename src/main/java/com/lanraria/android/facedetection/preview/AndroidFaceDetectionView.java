package com.lanraria.android.facedetection.preview;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.lanraria.android.facedetection.CameraProvider;
import com.lanraria.android.facedetection.FaceDetector;
import com.lanraria.android.facedetection.FaceListener;

/**
 * FaceDetector using the camera's built-in face detection. A FrameLayout holds the preview surface
 * with the overlay view stacked above it.
 */
public class AndroidFaceDetectionView implements FaceDetector {

	private FrameLayout container; // Parent view for the overlay
	private PreviewSurface previewSurface;
	private FaceOverlayView overlay; // The receiver to paint the rectangles around the face(s)
	private CameraProvider camera; // Provides a single camera.getCamera() object
	private static String logTag = "FaceDetectionAndroid";
	private boolean drawFaces;

	public AndroidFaceDetectionView(Context context, boolean drawFaces, CameraProvider camera) {
		container = new FrameLayout(context);
		previewSurface = new PreviewSurface(context, camera);
		overlay = new FaceOverlayView(context, drawFaces);
		this.camera = camera;
		this.drawFaces = drawFaces;
	}

	private int getMaxDetectedFaces() {
		if (camera == null || camera.getCamera() == null) {
			return 0;
		}

		return camera.getCamera().getParameters().getMaxNumDetectedFaces();
	}

	@Override
	public void setListener(FaceListener listener) {
		// The listener will receive all face events from the registered overlay.
		overlay.addListener(listener);
	}

	@Override
	public boolean isSupported() {
		// The camera.getCamera() will return 0 when face detection is not supported
		return (getMaxDetectedFaces() > 0);
	}

	@Override
	public View getView() {
		// Return the parent of the face detection view (the rectangles will be fixed over this view)
		return container;
	}

	@Override
	public void start() {
		// Without a camera nothing is attached and only an error is logged.
		if (camera.getCamera() != null) {
			Camera.Size camParameters = camera.getCamera().getParameters().getPreviewSize();

			if (drawFaces) {
				// Receiver will be drawn between the preview and the container,
				// So it has the same size as the preview
				container.setLayoutParams(new LayoutParams(camParameters.width, camParameters.height));
				overlay.setLayoutParams(new LayoutParams(camParameters.width, camParameters.height));
				previewSurface.setLayoutParams(new LayoutParams(camParameters.width, camParameters.height));
				overlay.setPreviewWidth(camParameters.width);
				overlay.setPreviewHeight(camParameters.height);
			} else {
				// No preview required, lets use a minimum area for the face detection

				container.setLayoutParams(new LayoutParams(1, 1));
				overlay.setLayoutParams(new LayoutParams(1, 1));
				previewSurface.setLayoutParams(new LayoutParams(1, 1));
				// The overlay always gets the real preview size, even with 1x1 views, because face
				// coordinates are scaled to the preview size rather than to the view.
				overlay.setPreviewWidth(camParameters.width);
				overlay.setPreviewHeight(camParameters.height);
			}

			camera.getCamera().setFaceDetectionListener(overlay);
			// FrameLayout draws children in the order they are added, so the overlay is added last
			// to sit above the preview. Preview and detection only begin once this surface is
			// created. Calling start again before stop would add views that already have a parent,
			// which addView rejects.
			container.addView(previewSurface);
			container.addView(overlay);
		} else {
			Log.e(logTag,
					"Try to restart your device to get a valid connection to the camera.getCamera()");
		}
	}

	/**
	 * Removing the views destroys the preview surface, which stops the preview in
	 * PreviewSurface.surfaceDestroyed.
	 */
	@Override
	public void stop() {
		try {
			if (camera.getCamera() != null) {
				camera.getCamera().stopFaceDetection();
			}
		} catch (RuntimeException e) {
			// ignore: camera.getCamera() was released meanwhile
		}
		if (container != null) {
			container.removeAllViews();
		}
	}
}
