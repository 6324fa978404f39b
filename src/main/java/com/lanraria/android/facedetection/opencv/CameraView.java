package com.lanraria.android.facedetection.opencv;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.lanraria.android.facedetection.CameraProvider;

import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Camera preview fed through a single callback buffer. Each frame is copied into yuvFrame on the
 * camera callback, then converted and delivered on a separate worker thread that alternates
 * between two output buffers.
 */
public class CameraView extends CameraBridge implements Camera.PreviewCallback {

	private Thread processingThread;

	private boolean stopRequested;

	private Mat yuvFrame;
	private Mat[] rgbaBuffers; // Holds the frames that will be supplied to the camera listener
	private int bufferIndex = 0; // Holds the current buffer that is not used

	private byte[] previewBuffer; // The buffer to be used with the camera.getCamera()

	private CameraProvider cameraHolder;
	private SurfaceTexture surfaceTexture;

	public CameraView(Context context, AttributeSet attrs, CameraProvider camera) {
		super(context, attrs);

		this.cameraHolder = camera;
	}

	@Override
	protected boolean connectCamera(int width, int height) {
		Log.i("CameraView", "connectCamera");

		// Make sure we have a working camera.getCamera()
		if (!initializeCamera(getWidth(), getHeight())) {
			return false;
		}

		// Reset before the worker starts; otherwise a flag left over from an earlier destroy would
		// end the new worker after its first wake-up.
		stopRequested = false;

		// Start the processing for the camera images
		processingThread = new Thread(new FrameProcessor());
		processingThread.start();

		return true;
	}

	@Override
	public void destroy() {
		Log.i("CameraView", "destroy CameraView");
		// Camera callbacks are stopped first so no new frame arrives while the worker is shut
		// down.
		try {
			if(cameraHolder.getCamera() != null) {
				// Stop the preview
				getHolder().removeCallback(this);
				cameraHolder.getCamera().setPreviewCallback(null);
				cameraHolder.getCamera().stopPreview();
			}
		}
		catch (RuntimeException e) {
			Log.e("CameraView", "camera.getCamera(): " + e.getMessage());
		}
		try {
			// Set before the notify so the woken worker sees it and leaves its loop. Without the
			// notify, join would wait for a frame that may never come.
			synchronized (this) {
				stopRequested = true;
				// Wake up the processor to flush it out
				this.notify();
			}

			if (processingThread != null) {
				processingThread.join();
			}
		} catch (InterruptedException e) {
			Log.e("CameraView", "InterruptedException: " + e.getMessage());
		} finally {
			processingThread = null;
		}

		// Clean up the data buffers for multi-threaded use
		synchronized (this) {

			// The buffers are only touched after the worker has been joined.
			if (yuvFrame != null) {
				yuvFrame.release();
			}
			if (rgbaBuffers != null) {
				rgbaBuffers[0].release();
				rgbaBuffers[1].release();
			}
		}
		super.destroy();
		Log.i("CameraView", "CameraView succesfully destroyed");
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected boolean initializeCamera(int width, int height) {
		synchronized (this) {
			Log.i("CameraView", "initializeCamera");

			if (cameraHolder.getCamera() == null) {
				return false;
			}

			try {
				Camera.Parameters params = cameraHolder.getCamera().getParameters();
				params.setPreviewFormat(ImageFormat.NV21);

				List<String> FocusModesList = params.getSupportedFocusModes();
				if (FocusModesList
						.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}

				cameraHolder.getCamera().setParameters(params);

				// Read back after setParameters so size and format reflect what the camera
				// actually accepted.
				Camera.Parameters params2 = cameraHolder.getCamera().getParameters();

				// Use the preview size the camera reports
				frameWidth = params2.getPreviewSize().width;
				frameHeight = params2.getPreviewSize().height;

				// Initialize the camera buffer to hold a single preview frame for use
				// with a single buffer callback
				int bufSize = frameWidth * frameHeight;
				// Multiplied before dividing so the byte count is not truncated. NV21 uses 12 bits
				// per pixel, so 640x480 gives 307200*12/8 = 460800 bytes.
				bufSize = bufSize
						  * ImageFormat.getBitsPerPixel(params2.getPreviewFormat()) / 8;
				previewBuffer = new byte[bufSize];

				cameraHolder.getCamera().addCallbackBuffer(previewBuffer);
				cameraHolder.getCamera().setPreviewCallbackWithBuffer(this);

				// Pre-allocate the frames in the YUV and RGBA formats
				yuvFrame = new Mat(frameHeight + (frameHeight / 2), frameWidth, CvType.CV_8UC1);

				// Two output buffers so a delivered frame is not overwritten by the next
				// conversion.
				rgbaBuffers = new Mat[2];
				rgbaBuffers[0] = new Mat();
				rgbaBuffers[1] = new Mat();

				allocateCache();

				// Start the preview. If SurfaceTexture is not configured,
				// preview might not start.
				surfaceTexture = new SurfaceTexture(10);

				// Set the view holder to a type that works for camera preview
				getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

				// Set the surface texture that can be used for camera preview
				cameraHolder.getCamera().setPreviewTexture(surfaceTexture);

				// Start the preview
				cameraHolder.getCamera().startPreview();

				return true;
			} catch (Exception e) {
				Log.e("CameraView", "initCamera failed: " + e.getMessage());
				return false;
			}

		}
	}

	// Called by camera.getCamera() when a new frame is generated
	@Override
	public void onPreviewFrame(byte[] frame, android.hardware.Camera camera) {
		// A notify that arrives while the worker delivers a frame is not queued. That frame is
		// skipped and the worker waits for the next one.
		synchronized (this) {
			// Push the frame for processing
			yuvFrame.put(0, 0, frame);
			this.notify();
		}

		// Pass the used buffer back to the camera.getCamera()
		if (cameraHolder.getCamera() != null) {
			// Handed back only after the copy. With setPreviewCallbackWithBuffer the camera
			// delivers no frames while no buffer is queued.
			cameraHolder.getCamera().addCallbackBuffer(previewBuffer);
		}
	}

	// The frame processor is supposed to be ran in another thread
	private class FrameProcessor implements Runnable {

		@Override
		public void run() {
			do {
				synchronized (CameraView.this) {
					try {
						// Wait for a new frame from the preview
						if (!stopRequested) {
							CameraView.this.wait();
						}
					} catch (InterruptedException e) {
						// Ignore; we don't care as we will time again
					}
				}

				// Checked after each wake-up, so the wake-up from destroy exits without
				// converting.
				if (!stopRequested) {

					// Do color conversion
					synchronized (CameraView.this) {
						Imgproc.cvtColor(yuvFrame, rgbaBuffers[bufferIndex], Imgproc.COLOR_YUV2RGBA_NV21, 4);
					}

					if (!rgbaBuffers[bufferIndex].empty()) {
						// Notify the listener that a new frame is available
						deliverFrame(rgbaBuffers[bufferIndex]);
					}

					// Swap the frame buffers so that the next frame can be delivered
					bufferIndex = 1 - bufferIndex;
				}
			} while (!stopRequested);
		}
	}
}
