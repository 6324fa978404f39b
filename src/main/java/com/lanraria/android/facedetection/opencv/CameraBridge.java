package com.lanraria.android.facedetection.opencv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

import org.opencv.core.Mat;

/**
 * Base of the camera views: connects the camera when the surface is created, hands each frame to
 * its listener and draws the frame that the listener returns.
 */
public abstract class CameraBridge extends SurfaceView implements SurfaceHolder.Callback {

	public interface CameraViewListener {
		void onCameraViewStarted(int width, int height);

		void onCameraViewStopped();

		Mat onCameraFrame(Mat inputFrame);
	}

	protected int frameWidth;
	protected int frameHeight;

	private CameraViewListener listener;
	private Bitmap cacheBitmap;
	private boolean started;

	public CameraBridge(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setCvCameraViewListener(CameraViewListener listener) {
		this.listener = listener;
	}

	protected abstract boolean connectCamera(int width, int height);

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (connectCamera(getWidth(), getHeight()) && listener != null) {
			started = true;
			listener.onCameraViewStarted(frameWidth, frameHeight);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void destroy() {
		if (started && listener != null) {
			listener.onCameraViewStopped();
		}
		started = false;
		if (cacheBitmap != null) {
			cacheBitmap.recycle();
			cacheBitmap = null;
		}
	}

	protected void allocateCache() {
		cacheBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
	}

	/** Hands an RGBA frame to the listener and draws what it returns, if anything. */
	protected void deliverFrame(Mat frame) {
		Mat modified = listener != null ? listener.onCameraFrame(frame) : frame;
		if (modified == null || cacheBitmap == null || modified.cols() != frameWidth || modified.rows() != frameHeight) {
			return;
		}
		byte[] pixels = new byte[(int) (modified.total() * modified.channels())];
		modified.get(0, 0, pixels);
		cacheBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
		Canvas canvas = getHolder().lockCanvas();
		if (canvas != null) {
			canvas.drawBitmap(cacheBitmap, 0, 0, null);
			getHolder().unlockCanvasAndPost(canvas);
		}
	}
}
