/*
 * Runs OpenCV face detection on camera frames and reports face events to registered listeners.
 * start builds a CameraView around the shared camera provider, then registers this object as that
 * view's frame listener and as an orientation observer; stop tears both down. Each frame given to
 * onCameraFrame is turned to grayscale and rotated to match the last reported rotation. The native
 * tracker then searches it, and a FaceTracker matches the results against earlier faces.
 * Afterwards the method may block, either to pause detection or to hold the frame rate near
 * fpsLimit.
 */
package com.lanraria.android.facedetection.opencv;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.lanraria.android.facedetection.CameraProvider;
import com.lanraria.android.facedetection.DetectionBasedTracker;
import com.lanraria.android.facedetection.FaceCascadeIds;
import com.lanraria.android.facedetection.FaceDetector;
import com.lanraria.android.facedetection.FaceListener;
import com.lanraria.android.facedetection.FaceTracker;
import com.lanraria.android.facedetection.FpsCounter;
import com.lanraria.android.facedetection.OrientationTracker;
import com.lanraria.android.facedetection.RotationObserver;
import com.lanraria.android.facedetection.TrackedFace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class DetectionCameraView implements CameraBridge.CameraViewListener, FaceDetector,
		RotationObserver {
	/**
	 * Stays null if the cascade file cannot be copied; onCameraFrame then logs an error on every
	 * frame instead of detecting.
	 */
	private DetectionBasedTracker nativeTracker;
	private FaceTracker faceTracker;

	private ArrayList<FaceListener> listeners;
	private OrientationTracker orientationSensor;
	private int rotation;
	private Context context;

	/**
	 * Zero until a frame gives a positive rounded value of frame height times relativeFaceSize.
	 */
	private int minFaceSize; // The size of the smallest face to be tracked
	private float relativeFaceSize; // The relative size of the smallest face to be tracked

	CameraProvider camera;
	private CameraView cameraView; // cvCameraView
	private FpsCounter fpsMeter;
	private static final Scalar RED = new Scalar(255, 0, 0, 255);

	private Mat grayFrame;
	private Mat rgbaFrame; // Modified
	/**
	 * Milliseconds: after detectionTimeout has passed, onCameraFrame blocks for detectionInterval,
	 * but only when doSleep is set and both values are positive.
	 */
	private long detectionTimeout;
	private long detectionInterval;
	private boolean doSleep;

	private int fpsLimit;
	/**
	 * Extra milliseconds slept on every frame to keep the rate near fpsLimit; recalculated at most
	 * every two seconds, and reset to 0 when negative or above 1000.
	 */
	private int sleepDelay;
	private long lastFpsCheck;
	private long lastDetectionTime;

	public DetectionCameraView(Context context, CameraProvider camera,
			long detectionTimeout, long detectionInterval, boolean doSleep, int fpsLimit,
			float relativeFaceSize) {
		this.detectionTimeout = detectionTimeout;
		this.detectionInterval = detectionInterval;
		this.doSleep = doSleep;
		this.fpsLimit = fpsLimit;

		this.camera = camera;
		this.relativeFaceSize = relativeFaceSize;
		this.context = context;
		fpsMeter = new FpsCounter();

		listeners = new ArrayList<FaceListener>();
		orientationSensor = new OrientationTracker(context, camera.getCameraId());

		// The native tracker is built from a file path, so the raw cascade resource is first
		// copied into the app's private "cascade" directory in 4096-byte chunks.
		try {
			// Create a temporary directory for storing the face detection file
			InputStream is = context.getResources().openRawResource(
				FaceCascadeIds.lbpcascade_frontalface);
			File cascadeDir = context.getDir("cascade", Context.MODE_PRIVATE);
			File cascadeFile = new File(cascadeDir,
					"lbpcascade_frontalface.xml");
			FileOutputStream os = new FileOutputStream(cascadeFile);

			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
			is.close();
			os.close();

			// Both streams are closed before the tracker reads the file; the copy is deleted once
			// the tracker is built.
			nativeTracker = new DetectionBasedTracker(
					cascadeFile.getAbsolutePath(), 0);

			// Delete the temporary directory to clean up
			cascadeDir.delete();
			cascadeFile.delete();
		} catch (IOException e) {
			Log.e("FaceDetection", "Failed to load cascade. Exception thrown: "
																				 + e);
		}
	}

	/**
	 * Calls notifyFaceAppeared on every listener; used by hasUntrackedFace.
	 */
	private void notifyListenersClear() {
		for (FaceListener listener : listeners) {
			listener.notifyFaceAppeared();
		}
	}

	/**
	 * For every listener, sends notifyFaceDisappeared with id, age and detected duration for each
	 * face in the given vector, then has the tracker drop its lost faces. Needs faceTracker to be
	 * non-null.
	 */
	private void notifyFaces(Vector<TrackedFace> faces) {
		for (FaceListener listener : listeners) {
			for (TrackedFace face : faces) {
				listener.notifyFaceDisappeared(face.getId(), face.getAge(),
						face.getDetectedDuration());
			}
		}
		faceTracker.clearLostFaces();
	}

	/**
	 * Stops at the first tracked face whose isNew is false, notifies listeners once and returns
	 * true; returns false when no such face exists or the list is empty.
	 */
	private boolean hasUntrackedFace() {
		for (TrackedFace face : faceTracker.getTrackedFaces()) {
			if (!face.isNew()) {
				notifyListenersClear();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCameraViewStarted(int width, int height) {
		rgbaFrame = new Mat();
		grayFrame = new Mat();
	}

	@Override
	public void onCameraViewStopped() {
		rgbaFrame.release();
		grayFrame.release();
	}

	@Override
	public Mat onCameraFrame(Mat inputFrame) {
		MatOfRect faces = new MatOfRect();

		// Example: a 480-row frame with relativeFaceSize 0.2 gives round(96.0) = 96. If the
		// product rounds to 0, minFaceSize stays 0, the tracker is given 0, and the check runs
		// again on the next frame.
		if (minFaceSize == 0) {
			int height = inputFrame.rows();
			if (Math.round(height * relativeFaceSize) > 0) {
				minFaceSize = Math.round(height * relativeFaceSize);
			}
			if (nativeTracker != null) {
				nativeTracker.setFaceSize(minFaceSize);
			}
		}

		// The grayscale result is written into rgbaFrame, which the rotation steps and the
		// detector then use.
		Imgproc.cvtColor(inputFrame, rgbaFrame, Imgproc.COLOR_RGBA2GRAY);
		// Transposing swaps the dimensions, so 640x480 becomes 480x640 and an existing tracker is
		// given the new size. At rotation 0 the frame and the size are left unchanged.
		if (rotation == 90) {
			Core.transpose(rgbaFrame, rgbaFrame);
			if (faceTracker != null) {
				faceTracker.setFrameSize(new Size(rgbaFrame.cols(),
						rgbaFrame.rows()));
			}
		} else if (rotation == 180) {
			// Flip code 0 mirrors the frame around the horizontal axis.
			Core.flip(rgbaFrame, rgbaFrame, 0);
			if (faceTracker != null) {
				faceTracker.setFrameSize(new Size(rgbaFrame.cols(),
						rgbaFrame.rows()));
			}
		} else if (rotation == 270) {
			Core.transpose(rgbaFrame, rgbaFrame);
			Core.flip(rgbaFrame, rgbaFrame, 0);
			if (faceTracker != null) {
				faceTracker.setFrameSize(new Size(rgbaFrame.cols(),
						rgbaFrame.rows()));
			}
		}

		if (nativeTracker != null)
			nativeTracker.detect(rgbaFrame, faces);
		else {
			Log.e("FaceDetection", "Native FaceDetection is not loaded..");
		}

		// Created lazily after the first detection, so it takes the size of the first processed
		// frame.
		if (faceTracker == null) {
			faceTracker = new FaceTracker(new Size(rgbaFrame.cols(),
					rgbaFrame.rows()));
		}

		Rect[] facesArray = faces.toArray();

		Vector<TrackedFace> facesVector = new Vector<TrackedFace>();
		for (int i = 0; i < facesArray.length; i++) {
			TrackedFace trackedFace = new TrackedFace(facesArray[i]);
			facesVector.add(trackedFace);
		}

		// trackFaces returns the faces to report as gone; notifyFaces reports them and clears them
		// from the tracker.
		notifyFaces(faceTracker.trackFaces(facesVector));
		fpsMeter.tick();

		// The return value is unused; the call is made for its listener notification.
		hasUntrackedFace();

		// Pause the detection for the interval once the timeout has passed
		if (doSleep) {
			long delay = System.currentTimeMillis() - lastDetectionTime;
			if (delay >= detectionTimeout) {
				// With a timeout of 5000 and an interval of 2000, once five seconds pass without a
				// pause the tracker is emptied and this call blocks for two seconds. A zero
				// timeout or interval disables the pause.
				if (detectionTimeout > 0 && detectionInterval > 0) {
					try {
						faceTracker.clearTrackedFaces();

						Thread.sleep(detectionInterval);
						lastDetectionTime = System.currentTimeMillis();
					} catch (InterruptedException e) {
						Log.e("FaceDetection", "sleep interrupted");
					}
				}
			}
		}

		// Recalculate the optimum delay only every 2 seconds
		if (System.currentTimeMillis() - lastFpsCheck >= 2000) {
			// Example: an average of 30 fps with fpsLimit 15 gives newDelay 33.3 and a diff of 15,
			// adding (int)(33.3*15/15) = 33 ms. An average of 10 fps gives newDelay 100 and a diff
			// of -5, subtracting 33 ms. A diff within ±0.5 fps leaves the delay unchanged.
			double newDelay = 1000 / fpsMeter.getAverageFps();
			double framesPerSecondDiff = fpsMeter.getAverageFps() - fpsLimit;

			// The camera performs faster than our requested FPS, so WAIT
			if (framesPerSecondDiff > 0.5) {
				sleepDelay = sleepDelay
										 + (int) (newDelay * framesPerSecondDiff / (double) fpsLimit);

				// The camera performs slower than our requested FPS, so SKIP
			} else if (framesPerSecondDiff < -0.5) {
				sleepDelay = sleepDelay
										 + (int) (newDelay * framesPerSecondDiff / (double) fpsLimit);
			}

			// Remember this check
			lastFpsCheck = System.currentTimeMillis();
		}
		try {
			// Sanitize the sleep delay
			sleepDelay = sleepDelay > 0 ? sleepDelay : 0;
			sleepDelay = sleepDelay <= 1000 ? sleepDelay : 0;

			// Sleep to achieve our desired FPS and save battery power
			if (sleepDelay > 0) {
				Thread.sleep(sleepDelay);
			}

		} catch (InterruptedException e) {
			Log.e("FaceDetection", "sleep interrupted");
		}

		// Returns null, so no frame is handed back to the caller.
		return null;
	}

	@Override
	public void setListener(FaceListener listener) {
		listeners.add(listener);
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public void onRotationChanged(int rotation) {
		this.rotation = rotation;
	}

	@Override
	public View getView() {
		// Return the camera view
		return cameraView;
	}

	@Override
	public void start() {
		// Stopping first lets start be called repeatedly without leaving an earlier view or
		// orientation observer registered.
		stop();

		cameraView = new CameraView(context, null, camera);

		cameraView.setCvCameraViewListener(this);

		// Resetting these timestamps keeps the first detection pause and the first delay
		// recalculation from firing on the first frame.
		lastDetectionTime = System.currentTimeMillis();
		lastFpsCheck = System.currentTimeMillis();
		fpsMeter.reset();

		orientationSensor.addObserver(this);
		orientationSensor.enable();
	}

	@Override
	public void stop() {
		// destroy stops the preview and joins the view's processing thread before the reference is
		// dropped.
		if (cameraView != null) {
			cameraView.setVisibility(View.GONE);
			cameraView.destroy();
			cameraView = null;
		}

		orientationSensor.removeObserver(this);
		orientationSensor.disable();
	}

}
