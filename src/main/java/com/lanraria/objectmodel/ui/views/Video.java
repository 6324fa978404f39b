/*
 * Lets an object-model client create and control video views over the "ui.views.video" RPC
 * interface. Each call takes a view id, looks up the VideoViewWrapper through the ViewManager and
 * forwards to the VideoView inside it. If the id finds no view, the call does nothing or returns
 * 0, false or an empty string. create builds a wrapper through the factory and records its id in
 * the object model's views. Each wrapper turns MediaPlayer error, prepared and completion events
 * into callbacks to the object models that registered for them, and remove() unregisters those
 * callbacks.
 */
package com.lanraria.objectmodel.ui.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.lanraria.apps.AppInstance;
import com.lanraria.core.ContextHolder;
import com.lanraria.core.UriResolver;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.view.Removable;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.video.VideoView;
import com.lanraria.ui.view.web.ObjectModelListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RPCInterface("ui.views.video")
public class Video {
	/**
	 * Builds wrappers on demand for the ViewManager. createView asks the view manager for layout
	 * params built from the given parent and the fixed values shown, and wraps them around a new
	 * VideoViewWrapper using the holder's current Context.
	 */
	class VideoViewFactory extends ViewFactory {		
		private final ContextHolder contextProvider;

		VideoViewFactory(ViewManager viewManager, ContextHolder contextProvider) {
			super(viewManager);
			this.contextProvider = contextProvider;
		}
		
		@Override
		protected View createView(int viewId, ViewParent parent) {
			ViewGroup.LayoutParams lp = viewManager.generateLayoutParams(parent, -10000, -10000, 100, 100, 0, 0);			
			return new VideoViewWrapper(contextProvider.getContext(), lp);
		}
	}
	
	/**
	 * Container that owns one VideoView and three listener lists. It is the object that findView
	 * returns and the Video methods cast to. It implements Removable, so its remove() is where
	 * callback registrations are released.
	 */
	class VideoViewWrapper extends LinearLayout implements Removable {
		/**
		 * Each entry pairs a callback handle with the context id of the object model that
		 * registered it. add does no duplicate check, so registering the same pair twice gives two
		 * callbacks per event.
		 */
		List<ObjectModelListener> errorListeners = new ArrayList<ObjectModelListener>();
		List<ObjectModelListener> preloadedListeners = new ArrayList<ObjectModelListener>();
		List<ObjectModelListener> completionListeners = new ArrayList<ObjectModelListener>();
		
		/**
		 * Only when true does onSizeChanged pass the wrapper's new size on to the VideoView
		 * through changeVideoSize.
		 */
		boolean useFixedSize = false;
		VideoView videoView;
		UriResolver resolver;
		
		public VideoViewWrapper(Context context, ViewGroup.LayoutParams lp) {
			super(context);
			setLayoutParams(lp);
			
			// For resolving sk: uris
			resolver = new UriResolver();
			
			// Add the video view
			addView(videoView = new VideoView(context));

			// Set layout params for the video view in order to 
			// hide it behind the website until playback starts
			LinearLayout.LayoutParams lpVideo = new LinearLayout.LayoutParams(1,1);
			// A 1x1 size and large negative margins keep the video out of sight. play() later
			// replaces these params with FILL_PARENT.
			lpVideo.leftMargin = -10000;
			lpVideo.topMargin = -10000;
			videoView.setLayoutParams(lpVideo);
			
			// Setup listeners
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Each error listener is called back with the MediaPlayer's what and extra
					// codes. A listener whose context id no longer maps to an object model is
					// skipped.
					for (ObjectModelListener listener : errorListeners) {
						ObjectModel om = app.getObjectModel(listener.getContextID());
						if (om != null) {
							om.sendCallback(listener.getCallbackHandle(), null, what, extra);
						}
					}

					// Returning true marks the error as handled, so MediaPlayer does not then call
					// the completion listener for this error.
					return true;
				}
			});
			
			// Fires when the source is prepared. Preloaded listeners get a callback with no
			// arguments beyond the null.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					for (ObjectModelListener listener : preloadedListeners) {
						ObjectModel om = app.getObjectModel(listener.getContextID());
						if (om != null) {
							om.sendCallback(listener.getCallbackHandle(), null);
						}
					}
				}				
			});
			
			// Completion listeners are notified the same way as preloaded ones, one callback per
			// registered pair.
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {				
				@Override
				public void onCompletion(MediaPlayer mp) {
					for (ObjectModelListener listener : completionListeners) {
						ObjectModel om = app.getObjectModel(listener.getContextID());
						if (om != null) {
							om.sendCallback(listener.getCallbackHandle(), null);
						}
					}
				}
			});
		}
		
		/**
		 * Linear search that must match both the handle and the context id. If nothing matches it
		 * throws instead of returning null, so unregistering an unknown pair surfaces an
		 * IllegalArgumentException to the RPC caller.
		 */
		public ObjectModelListener findObjectModelListener(List<ObjectModelListener> listeners, int callbackHandle, int contextID) {
			for (ObjectModelListener listener : listeners) {
				if (listener.getCallbackHandle() == callbackHandle && listener.getContextID() == contextID) {
					return listener;
				}
			}

			throw new IllegalArgumentException("findObjectModelListener: could not find listener.");
		}
		
		public boolean getUseFixedSize() {
			return useFixedSize;
		}
		
		@Override
		protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
			super.onSizeChanged(xNew, yNew, xOld, yOld);
			// When fixed size is off, size changes of the wrapper are not forwarded to the
			// VideoView.
			if (useFixedSize) {
				videoView.changeVideoSize(xNew, yNew);
			}
		}
		
		/**
		 * Swapping in FILL_PARENT params brings the video out of its hidden 1x1 spot to fill the
		 * wrapper before start(). Video.resume calls start() directly and leaves the layout as it
		 * is.
		 */
		public void play() {
			LinearLayout.LayoutParams lpVideo = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			videoView.setLayoutParams(lpVideo);
			videoView.start();
		}
		
		public void registerCompletionListener(int callbackHandle, int contextID) {
			completionListeners.add(new ObjectModelListener(callbackHandle, contextID));
		}
		
		public void registerErrorListener(int callbackHandle, int contextID) {
			errorListeners.add(new ObjectModelListener(callbackHandle, contextID));
		}
		
		public void registerPreloadedListener(int callbackHandle, int contextID) {
			preloadedListeners.add(new ObjectModelListener(callbackHandle, contextID));
		}
		
		/**
		 * For each listener in all three lists, the callback handle is removed from its object
		 * model, if that model still exists. The lists themselves are left as they are.
		 */
		@Override
		public void remove() {
			videoView.setVideoPath("");
			
			for (ObjectModelListener listener : errorListeners) {
				ObjectModel om = app.getObjectModel(listener.getContextID());
				if (om != null) {
					om.removeCallbackResultListener(listener.getCallbackHandle());
				}
			}
			
			for (ObjectModelListener listener : preloadedListeners) {
				ObjectModel om = app.getObjectModel(listener.getContextID());
				if (om != null) {
					om.removeCallbackResultListener(listener.getCallbackHandle());
				}
			}
			
			for (ObjectModelListener listener : completionListeners) {
				ObjectModel om = app.getObjectModel(listener.getContextID());
				if (om != null) {
					om.removeCallbackResultListener(listener.getCallbackHandle());
				}
			}
		}
		
		public void setUseFixedSize(boolean useFixedSize) {
			this.useFixedSize = useFixedSize;
		}
		
		/**
		 * Throws via findObjectModelListener if the pair was never registered. Only the first
		 * matching entry is removed.
		 */
		public void unregisterCompletionListener(int callbackHandle, int contextID) {
			completionListeners.remove(findObjectModelListener(completionListeners, callbackHandle, contextID));
		}
		
		public void unregisterErrorListener(int callbackHandle, int contextID) {
			errorListeners.remove(findObjectModelListener(errorListeners, callbackHandle, contextID));
		}
		
		public void unregisterPreloadedListener(int callbackHandle, int contextID) {
			preloadedListeners.remove(findObjectModelListener(preloadedListeners, callbackHandle, contextID));
		}
	}

    /**
     * Returns false for any id without looking up the view. It carries no RPCMethod name, unlike
     * the getters below.
     */
    @MethodRunOnUIThread
    public Boolean canSeekBackward(int v) {
        return false;
    }

    @MethodRunOnUIThread
    public Boolean canSeekForward(int v) {
        return false;
    }

    /**
     * The factory returns the new view's id. Adding it to views lets the object model track the
     * view it created.
     */
    @MethodRunOnUIThread
    @RPCMethod("create")
    public int create() {
        int result = videoViewFactory.create();
        views.add(result);
        return result;
    }

    @MethodRunOnUIThread
    @RPCMethod("height")
    public int getHeight(int v) {
        // findView result is cast straight to the wrapper, so an id that belongs to another view
        // type throws ClassCastException rather than returning 0.
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return 0;
        // Reports the video's own height from the player, not the height of the view on screen.
        return cv.videoView.getVideoHeight();
    }

    @MethodRunOnUIThread
    @RPCMethod("isPlaying")
    public boolean getIsPlaying(int v) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return false;
        return cv.videoView.isPlaying();
    }

    @MethodRunOnUIThread
    @RPCMethod("path")
    public String getPath(int v) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        // An unknown id yields an empty string instead of null.
        if (cv == null) return "";
        return cv.videoView.getVideoPath();
    }

    @MethodRunOnUIThread
    @RPCMethod("useFixedSize")
    public boolean getUseFixedSize(int v) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return false;
        return cv.getUseFixedSize();
    }

    @MethodRunOnUIThread
    @RPCMethod("width")
    public int getWidth(int v) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return 0;
        return cv.videoView.getVideoWidth();
    }

    @MethodRunOnUIThread
    public void pause(int v) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return;
        cv.videoView.pause();
    }

    @MethodRunOnUIThread
    public void play(int v) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return;
        cv.play();
    }

    @MethodRunOnUIThread
    public void registerCompletionListener(int callbackHandle, int v) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return;
        // The context id comes from this instance's object model. The wrapper later passes it to
        // app.getObjectModel to reach the caller again when the event fires.
        cv.registerCompletionListener(callbackHandle, objectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void registerErrorListener(int callbackHandle, int v) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return;
        cv.registerErrorListener(callbackHandle, objectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void registerPreloadedListener(int callbackHandle, int v) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return;
        cv.registerPreloadedListener(callbackHandle, objectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void resume(int v) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return;
        // Calls start() on the VideoView but not play(), so the layout is not changed. This suits
        // continuing after pause, not a first play.
        cv.videoView.start();
    }

    @MethodRunOnUIThread
    public void seekTo(int v, int msec) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return;
        // msec is passed through unchanged as a position in milliseconds.
        cv.videoView.seekTo(msec);
    }

    @MethodRunOnUIThread
    @RPCMethod("path")
    public void setPath(int v, String path) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return;
        // Paths with the sk: prefix are resolved to a local file and replaced by that file's URI
        // string. If the resolver returns null, the original sk: text goes to the player as is. A
        // null path throws NullPointerException here.
        if (path.startsWith("sk:")) {
            File file = cv.resolver.resolveToFile(Uri.parse(path));
            if (file != null) {
                path = file.toURI().toString();
            }
        }
        cv.videoView.setVideoPath(path);
    }

    @MethodRunOnUIThread
    @RPCMethod("useFixedSize")
    public void setUseFixedSize(int v, boolean state) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return;
        cv.setUseFixedSize(state);
    }

    @MethodRunOnUIThread
    public void stop(int v) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return;
        // Calls stopPlayback() on the VideoView. The wrapper, its layout and its listeners stay in
        // place.
        cv.videoView.stopPlayback();
    }

    @MethodRunOnUIThread
    public void unregisterCompletionListener(int callbackHandle, int v) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return;
        // Must be called with the same handle and from the same object model context as the
        // registration, or the wrapper throws.
        cv.unregisterCompletionListener(callbackHandle, objectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterErrorListener(int callbackHandle, int v) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return;
        cv.unregisterErrorListener(callbackHandle, objectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterPreloadedListener(int callbackHandle, int v) {
        VideoViewWrapper cv = ((VideoViewWrapper) viewManager.findView(v));
        if (cv == null) return;
        cv.unregisterPreloadedListener(callbackHandle, objectModel.getContextID());
    }

	/**
	 * Fields set once by the constructor and shared by every RPC method. objectModel supplies the
	 * caller's context id and viewManager resolves view ids.
	 */
	ObjectModel objectModel;
	ViewManager viewManager;
	ObjectModelViews views;
	VideoViewFactory videoViewFactory;
	AppInstance app;
	
	/**
	 * views is taken from objectModel.getViews(), so ids recorded by create land in that object
	 * model's collection.
	 */
	@Inject
	public Video(AppInstance app, ContextHolder contextProvider, ObjectModelViews views, ViewManager viewManager, ObjectModel objectModel) {
		videoViewFactory = new VideoViewFactory(viewManager, contextProvider);
		this.viewManager = viewManager;
		this.objectModel = objectModel;
		this.app = app;
		this.views = objectModel.getViews();
	}
}
