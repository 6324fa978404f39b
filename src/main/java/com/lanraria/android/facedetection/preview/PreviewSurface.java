/*
 * Shows the camera preview on a SurfaceView and starts the camera's own face detection once the
 * surface exists. The constructor registers this object as the holder's callback. surfaceCreated
 * attaches the preview and starts detection, and surfaceDestroyed detaches the preview and stops
 * it.
 */
package com.lanraria.android.facedetection.preview;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanraria.android.facedetection.CameraProvider;

class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder holder;
	private CameraProvider camera;

	public PreviewSurface(Context context, CameraProvider camera) {
		super(context);
		holder = getHolder();
		holder.addCallback(this);
		this.camera = camera;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, now tell the camera where to draw the preview.
		if (this.holder.getSurface() == null) {
			return;
		}

		// Face detection starts only after startPreview, and only when the camera reports at least
		// one detectable face. Any failure is logged and the surface stays in place.
		if (camera.getCamera() != null) {
			try {
				camera.getCamera().setPreviewDisplay(this.holder);
				camera.getCamera().startPreview();

				int maxDetectedFaces = camera.getCamera().getParameters().getMaxNumDetectedFaces();
				if (maxDetectedFaces > 0) {
					// Camera supports face detection, so can start it:
					camera.getCamera().startFaceDetection();

					Log.i("FaceDetectionAndroidCameraView", "MaxNumDetectedFaces: " + maxDetectedFaces + " -> FaceDetection started");
				} else {
					// Camera does not support face detection
					Log.e("FaceDetectionAndroidCameraView", "MaxNumDetectedFaces: " + maxDetectedFaces + " -> FaceDetection is not supported");
				}
			} catch (Exception e) {
				Log.e("FaceDetectionAndroidCameraView", "Error starting camera preview or facedetection: " + e.getMessage());
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A null camera or an already stopped preview throws here; the exception is swallowed so
		// teardown can continue.
		try {
			getHolder().removeCallback(this);
			camera.getCamera().setPreviewCallback(null);
			camera.getCamera().stopPreview();
		}
		catch (Exception e) {
			// ignore: tried to stop a non-existent preview
		}
	}

}
