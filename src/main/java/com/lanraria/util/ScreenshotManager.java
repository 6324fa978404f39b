/*
 * Takes window screenshots over the event bus. requestScreenshot queues a callback and posts
 * ScreenshotRequested. Each ScreenshotProvider added by attachWindow reacts by posting a
 * ScreenshotRunnable to its window's decor view. On the UI thread, that runnable draws the view
 * and any VideoView frames into a bitmap, then encodes up to two scaled copies. It posts the
 * result as ScreenshotCaptured. The manager is registered on the bus at construction and hands
 * each capture to all pending callbacks and then to listeners.
 */
package com.lanraria.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.gson.annotations.SerializedName;
import com.google.inject.Inject;
import com.lanraria.events.EventBus;
import com.lanraria.events.Subscribe;
import com.lanraria.ui.view.video.VideoView;

import org.joda.time.DateTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class ScreenshotManager {
	HashMap<Window, ScreenshotProvider> providers = new HashMap<Window, ScreenshotProvider>();
	/**
	 * A fair queue with room for 5 callbacks; add throws IllegalStateException when it is full.
	 */
	Queue<ScreenshotCallback> pendingCallbacks = new ArrayBlockingQueue<ScreenshotCallback>(
			5, true);
	/**
	 * Listeners are notified of every capture, after the pending callbacks.
	 */
	List<ScreenshotCallback> listeners = new ArrayList<ScreenshotCallback>();
	Context context;

	@Inject
	public ScreenshotManager(Context context) {
		if (context == null)
			throw new IllegalArgumentException("context is null");

		this.context = context;

		EventBus.register(this);
	}

	public class ScreenshotData {
		@SerializedName("displayIdx")
		public int DisplayIdx;

		@SerializedName("originalWidth")
		public int OriginalWidth;

		@SerializedName("originalHeight")
		public int OriginalHeight;

		@SerializedName("small")
		public String Small;

		@SerializedName("big")
		public String Big;

		public void setBigImage(byte[] bigImage) {
			// Base64 flag 0 is Base64.DEFAULT, which breaks the output into lines.
			Big = Base64.encodeToString(bigImage, 0);
		}

		public void setSmallImage(byte[] smallImage) {
			Small = Base64.encodeToString(smallImage, 0);
		}
	}

	public class ScreenshotInfo {
		@SerializedName("width")
		public int Width;

		@SerializedName("width2")
		public int Width2;

		@SerializedName("height")
		public int Height;

		@SerializedName("height2")
		public int Height2;

		@SerializedName("quality")
		public String Quality;

		@SerializedName("format")
		public String Format;

		@SerializedName("created")
		public DateTime Created;

		@SerializedName("data")
		public ScreenshotData[] Data;
	}

	public class ScreenshotCaptured extends EventObject {
		ScreenshotInfo info;

		public ScreenshotInfo getInfo() {
			return info;
		}

		public ScreenshotCaptured(ScreenshotProvider source,
				ScreenshotInfo info) {
			super(source);
			this.info = info;
		}
	}

	@Subscribe
	public void handleScreenshotCapturedEvent(ScreenshotCaptured ev) {
		ScreenshotCallback cb;
		// poll removes each callback, so it fires once. With several windows attached, the first
		// capture to arrive drains every queued callback, and later captures reach only the
		// listeners.
		while ((cb = pendingCallbacks.poll()) != null) {
			cb.onScreenshotCaptured(ev);
		}
		for (ScreenshotCallback l : listeners) {
			l.onScreenshotCaptured(ev);
		}
	}

	public class ScreenshotRequest {
		@SerializedName("width")
		public int Width;

		@SerializedName("width2")
		public int Width2;

		@SerializedName("height")
		public int Height;

		@SerializedName("height2")
		public int Height2;

		@SerializedName("quality")
		public String Quality;

		@SerializedName("format")
		public String Format;
	}

	public class ScreenshotRequested extends EventObject {
		ScreenshotRequest request;

		ScreenshotRequest getRequest() {
			return request;
		}

		public ScreenshotRequested(Object source, ScreenshotRequest request) {
			super(source);
			this.request = request;
		}
	}

	public void requestScreenshot(ScreenshotRequest request,
			ScreenshotCallback cb) {
		if (request == null)
			throw new IllegalArgumentException("request is null");
		if (cb == null)
			throw new IllegalArgumentException("cb is null");
		// The callback is queued before the request is posted, so it is waiting when the capture
		// arrives. If add throws because the queue is full, no request is posted.
		pendingCallbacks.add(cb);
		publishRequest(request);
	}

	public void publishRequest(ScreenshotRequest request) {
		if (request == null)
			throw new IllegalArgumentException("request is null");
		EventBus.post(new ScreenshotRequested(this, request));
	}

	public void attachWindow(Window w) {
		if (w == null)
			throw new IllegalArgumentException("w is null");
		synchronized (providers) {
			// The check keeps a window from getting a second provider, which would capture it
			// twice per request.
			if (!providers.containsKey(w)) {
				ScreenshotProvider provider = new ScreenshotProvider(w);
				providers.put(w, provider);
				EventBus.register(provider);
			}
		}
	}

	public void detachWindow(Window w) {
		if (w == null)
			throw new IllegalArgumentException("w is null");

		synchronized (providers) {
			ScreenshotProvider provider = providers.get(w);
			if (provider != null) {
				EventBus.unregister(provider);
				providers.remove(w);
			}
		}
	}

	public void unregister() {
		EventBus.unregister(this);
	}

	public class ScreenshotProvider {
		Window window;

		public ScreenshotProvider(Window window) {
			this.window = window;
		}

		@Subscribe
		public void handleScreenshotRequested(ScreenshotRequested ev) {
			takeScreenshot(ev.getRequest());
		}

		// scales the bitmap to fit into width x height, keeping its aspect ratio
		private byte[] compressBitmap(Bitmap bitmap, int width, int height,
				CompressFormat format, int quality) {
			// A 1080x1920 bitmap fitted into 400x400 gives ratio 0.5625 and tmp_height 711. That
			// exceeds 400, so width becomes floor(400*0.5625) = 225, giving 225x400. A 1920x1080
			// bitmap gives tmp_height 225, so the result is 400x225.
			double ratio = ((double) bitmap.getWidth() / (double) bitmap
					.getHeight());
			int tmp_height = (int) Math.floor((double) width / ratio);
			if (tmp_height > height) {
				width = (int) Math.floor((double) height * ratio);
			} else {
				height = tmp_height;
			}

			// filter false selects nearest-neighbour scaling.
			Bitmap resized = Bitmap.createScaledBitmap(bitmap, width, height,
					false);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless and ignores the quality value.
			resized.compress(format, quality, stream);
			try {
				stream.flush();
				stream.close();
			} catch (IOException e) {
				return null;
			}
			return stream.toByteArray();
		}

		public void takeScreenshot(ScreenshotRequest request) {
			View view = window.getDecorView();
			// Drawing must happen on the UI thread, so the capture runs from the decor view's
			// message queue.
			view.post(new ScreenshotRunnable(this, request));
		}

		private int parseQuality(String quality) {
			// Matching ignores case, and any unrecognized value gives 80. request.Quality and
			// request.Format must be non-null, since equalsIgnoreCase is called on them.
			if (quality.equalsIgnoreCase("low"))
				return 70;

			if (quality.equalsIgnoreCase("high"))
				return 90;

			if (quality.equalsIgnoreCase("losless"))
				return 100;

			return 80;
		}

		// video surfaces are not drawn by View.draw, so their frames are painted on top
		private void drawViewTree(Canvas canvas, View view, int x, int y) {
			// VideoView children are not descended into. Each child's offset is its parent's
			// offset plus the child's left and top, which places it in decor view coordinates.
			if (view instanceof VideoView) {
				drawVideo(canvas, (VideoView) view, x, y);
			} else if (view instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) view;
				for (int i = 0; i < parent.getChildCount(); i++) {
					View child = parent.getChildAt(i);
					drawViewTree(canvas, child, x + child.getLeft(), y
							+ child.getTop());
				}
			}
		}

		private void drawVideo(Canvas canvas, VideoView video, int x, int y) {
			// isShown requires the view and all its ancestors to be visible.
			if (video.isShown()) {
				Rect targetBounds = new Rect(x, y, x + video.getMeasuredWidth(),
						y + video.getMeasuredHeight());
				// Only visible videos that overlap the canvas clip are decoded. targetBounds
				// keeps the full view area and the canvas clips the drawing.
				if (Rect.intersects(targetBounds, canvas.getClipBounds())) {
					Bitmap source = grabVideoFrame(video);
					if (source != null) {
						Rect sourceBounds = new Rect(0, 0, source.getWidth(),
								source.getHeight());
						canvas.drawBitmap(source, sourceBounds, targetBounds,
								new Paint());
					}
				}
			}
		}

		private Bitmap grabVideoFrame(VideoView video) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(video.getVideoPath());
			// getCurrentPosition is in milliseconds, and the retriever takes microseconds. The
			// long cast prevents int overflow, since 3,000,000 ms times 1000 exceeds the int
			// range. OPTION_CLOSEST returns the frame nearest that time, not just the nearest sync
			// frame.
			return retriever.getFrameAtTime(
					(long) video.getCurrentPosition() * 1000,
					MediaMetadataRetriever.OPTION_CLOSEST);
		}

		final ScreenshotData captureData(Window w, int displayIdx,
				ScreenshotRequest request) {
			View view = w.getDecorView();
			// Measured sizes are 0 before layout. In that case captureData returns null and the
			// capture carries an empty Data array.
			int width = view.getMeasuredWidth();
			int height = view.getMeasuredHeight();
			if (width > 0 && height > 0) {
				Bitmap bitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				// The normal view drawing comes first, so the video frames are painted over the
				// surfaces it leaves empty.
				view.draw(canvas);
				drawViewTree(canvas, view, 0, 0);

				ScreenshotData sd = new ScreenshotData();
				sd.DisplayIdx = displayIdx;
				sd.OriginalWidth = width;
				sd.OriginalHeight = height;

				CompressFormat format = CompressFormat.JPEG;

				if (request.Format.equalsIgnoreCase("PNG"))
					format = CompressFormat.PNG;

				int quality = parseQuality(request.Quality);

				// An image is produced only when both of its dimensions are positive; otherwise
				// its field stays null.
				if (request.Width > 0 && request.Height > 0) {
					sd.setBigImage(compressBitmap(bitmap, request.Width,
							request.Height, format, quality));
				}

				if (request.Width2 > 0 && request.Height2 > 0) {
					sd.setSmallImage(compressBitmap(bitmap, request.Width2,
							request.Height2, format, quality));
				}

				return sd;
			}
			return null;
		}
	}

	public interface ScreenshotCallback {
		void onScreenshotCaptured(ScreenshotCaptured ev);
	}

	/**
	 * Captures the provider's window on its UI thread and publishes the result to every listener.
	 */
	class ScreenshotRunnable implements Runnable {
		ScreenshotProvider provider;
		ScreenshotRequest request;

		ScreenshotRunnable(ScreenshotProvider provider, ScreenshotRequest request) {
			this.provider = provider;
			this.request = request;
		}

		@Override
		public void run() {
			// The display index is always 0, since one provider covers one window.
			ScreenshotData data = provider.captureData(provider.window, 0, request);
			ScreenshotInfo info = new ScreenshotInfo();
			info.Width = request.Width;
			info.Width2 = request.Width2;
			info.Height = request.Height;
			info.Height2 = request.Height2;
			info.Quality = request.Quality;
			info.Format = request.Format;
			info.Created = DateTime.now();
			info.Data = data == null ? new ScreenshotData[0] : new ScreenshotData[] { data };
			// The provider is the event source, so subscribers can tell which window was captured.
			EventBus.post(new ScreenshotCaptured(provider, info));
		}
	}
}
