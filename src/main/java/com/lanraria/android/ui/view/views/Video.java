/*
 * Lets scripts drive a video player over RPC: each public method takes a view id, finds the
 * wrapper through the view manager and forwards to its VideoView, returning an empty string, false
 * or 0, or doing nothing, when the id is not found. The wrapper holds the player as a 1x1 child
 * pushed far off-screen, and only play() stretches it to fill the wrapper before starting. Error
 * and prepared listeners keep callback handles that belong to the WebView that created the view;
 * registering again releases the earlier handle, and remove() releases both.
 */
package com.lanraria.android.ui.view.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lanraria.android.LocalFileResolver;
import com.lanraria.android.events.CallbackDispatcher;
import com.lanraria.android.json.rpc.RPCInterface;
import com.lanraria.android.json.rpc.RPCMethod;
import com.lanraria.android.ui.view.ViewManager;
import com.lanraria.android.ui.view.ViewManagerBase.ViewData;
import com.lanraria.android.video.VideoView;

import java.io.File;

/*
 * A video player view.
 */
@RPCInterface("ui.view.video")
public class Video extends ViewBase {

  public Video(ViewManager viewManager, Context context) {
    super(viewManager, context);
  }

  @Override
  protected View createView(int viewId, ViewParent parent) {
    ViewGroup.LayoutParams params = 
        viewManager.GenerateLayoutParams(parent, -10000, -10000, 100, 100, 0, 0);
    // The view id is kept in the wrapper so its listeners can later look up the ViewData and reach
    // the creating WebView.
    return new VideoViewWrapper(context, viewId, viewManager, params);
  }


  public void registerErrorListener(int viewId, int callbackId) {
    // The cast assumes the id belongs to a Video view; a view of another type under this id throws
    // ClassCastException instead of being ignored.
    VideoViewWrapper view = (VideoViewWrapper) viewManager.findView(viewId);
    if (view != null) {
      view.registerErrorListener(callbackId);
    }
  }

  public void registerPreloadedListener(int viewId, int callbackId) {
    VideoViewWrapper view = (VideoViewWrapper) viewManager.findView(viewId);
    if (view != null) {
      view.registerPreloadedListener(callbackId);
    }

  }

  /*
   * Property: path
   * This property sets the current video-file.
   */

  @RPCMethod("path")
  public void setPath(int viewId, String path) {
    VideoViewWrapper view = (VideoViewWrapper) viewManager.findView(viewId);
    if( view != null ) {
      // Only "sk:" paths go through the resolver; if it returns null, the original string is
      // passed to the player unchanged.
      if( path.startsWith("sk:") ) {
        File file = view.resolver.resolve(Uri.parse(path));
        if( file != null ) {
          // A resolved file is handed over as a file: URI string rather than the sk: form.
          path = file.toURI().toString();
        }
      }
      view.VideoView.setVideoPath(path);
    }
  }
  
  @RPCMethod("path")
  public String getPath(int viewId) {
    VideoViewWrapper view = (VideoViewWrapper) viewManager.findView(viewId);
    if( view != null ) {
      // When setPath resolved an sk: path, the value the player received was the file URI, not the
      // sk: string.
      return view.VideoView.getVideoPath();
    }
    return "";
  }

  
  @RPCMethod("isPlaying")
  public boolean getIsPlaying(int viewId) {
    VideoViewWrapper view = (VideoViewWrapper) viewManager.findView(viewId);
    return view == null ? false : view.VideoView.isPlaying();
  }
  
  /*
   * Property: width
   * This property returns the width of the current video.
   */
  @RPCMethod("width")
  public int getWidth(int viewId) {
    VideoViewWrapper view = (VideoViewWrapper) viewManager.findView(viewId);
    return view == null ? 0 : view.VideoView.getVideoWidth();
  }
  
  /*
   * Property: height
   * This property returns the height of the current video.
   */
  @RPCMethod("height")
  public int getHeight(int viewId) {
    VideoViewWrapper view = (VideoViewWrapper) viewManager.findView(viewId);
    return view == null ? 0 : view.VideoView.getVideoHeight();
  }

  /**
   * Goes through the wrapper so the player is enlarged from its off-screen 1x1 size before
   * playback starts.
   */
  public void play(int viewId) {
    VideoViewWrapper view = (VideoViewWrapper) viewManager.findView(viewId);
    if (view != null) {
      view.play();
    }
  }

  public void pause(int viewId) {
    VideoViewWrapper view = (VideoViewWrapper) viewManager.findView(viewId);
    if (view != null) {
      view.VideoView.pause();
    }

  }

  public void resume(int viewId) {
    VideoViewWrapper view = (VideoViewWrapper) viewManager.findView(viewId);
    if (view != null) {
      // Unlike play, this starts the player without touching its layout, so a player that was
      // never played stays 1x1 off-screen.
      view.VideoView.start();
    }
  }

  /*
   * Stops playback of the video
   */
  public void stop(int viewId) {
    VideoViewWrapper view = (VideoViewWrapper) viewManager.findView(viewId);
    if (view != null) {
      view.VideoView.release();
    }
  }

  public void seekTo(int viewId, int msec) {
    VideoViewWrapper view = (VideoViewWrapper) viewManager.findView(viewId);
    if (view != null) {
      view.VideoView.seekTo(msec);
    }
  }
  
  /**
   * Returns a boxed Boolean, but the null-id case yields false rather than null.
   */
  public Boolean canSeekForward(int viewId) {
    VideoViewWrapper view = (VideoViewWrapper) viewManager.findView(viewId);
    return view == null ? false : view.VideoView.canSeekForward();
  }
  
  public Boolean canSeekBackward(int viewId) {
    VideoViewWrapper view = (VideoViewWrapper) viewManager.findView(viewId);
    return view == null ? false : view.VideoView.canSeekBackward();
  }

  public class VideoViewWrapper extends LinearLayout implements IRemoveableView {

    int id;
    ViewManager viewManager;
    /**
     * Null means no error callback is registered; otherwise it holds the handle that must be
     * released in remove() or on re-registration.
     */
    Integer errorListenerHandle;
    /**
     * Same rule as errorListenerHandle, for the prepared callback.
     */
    Integer loadedListenerHandle;
    LocalFileResolver resolver;

    /**
     * Exposed so the enclosing Video methods can call the player directly.
     */
    public VideoView VideoView;

    public VideoViewWrapper(Context context, int id, ViewManager viewManager, ViewGroup.LayoutParams params) {
      super(context);

      setLayoutParams(params);

      this.id = id;
      this.viewManager = viewManager;
      resolver = new LocalFileResolver(context);

      VideoView = new VideoView( context );
      addView(VideoView);
      // Together with the -10000 margins below, this keeps the player effectively invisible until
      // play() replaces these params.
      LinearLayout.LayoutParams vidParams = new LinearLayout.LayoutParams(
          1, 
          1);
      vidParams.leftMargin =-10000;
      vidParams.topMargin = -10000;
      VideoView.setLayoutParams(vidParams);
    }

    @Override
    public void remove() {
      // Clears the player's path before the callbacks are released.
      VideoView.setVideoPath("");
      WebView creator = viewManager.findViewData(id).Creator;
      if (errorListenerHandle != null) {
        CallbackDispatcher.releaseCallback(creator, errorListenerHandle);
        errorListenerHandle = null;
      }
      if (loadedListenerHandle != null) {
        CallbackDispatcher.releaseCallback(creator, loadedListenerHandle);
        loadedListenerHandle = null;
      }
    }

    public void play() {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.MATCH_PARENT);
      VideoView.setLayoutParams(params);    
      VideoView.start();
    }

    public void registerErrorListener(int listenerHandle) {
      // If a handle is already stored but the ViewData is gone, the method returns early: the new
      // handle is not stored and the old listener stays installed.
      if (errorListenerHandle != null) {
        ViewData data = viewManager.findViewData(this.id);
        if (data == null) {
          return;
        }
        CallbackDispatcher.releaseCallback(data.Creator, errorListenerHandle);

      }
      // The listener reads this field when it fires rather than capturing the value, so a later
      // registration or remove() changes what it invokes.
      errorListenerHandle = listenerHandle;
      VideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          if (errorListenerHandle != null) {
            ViewData data = viewManager.findViewData(id);
            if (data == null) {
              return true;
            }
            // Forwards the player's what and extra codes as callback arguments after a null
            // argument.
            CallbackDispatcher.invokeCallback(data.Creator, errorListenerHandle, null, what, extra);
          }
          // Returns true even when no handle is set or the ViewData is missing.
          return true;
        }
      });
    }

    public void registerPreloadedListener(int listenerHandle) {
      if (loadedListenerHandle != null) {
        ViewData data = viewManager.findViewData(id);
        if (data == null) {
          return;
        }
        CallbackDispatcher.releaseCallback(data.Creator, loadedListenerHandle);

      }
      loadedListenerHandle = listenerHandle;
      // Same replace-and-release pattern as registerErrorListener, for the prepared event.
      VideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          if (loadedListenerHandle != null) {
            ViewData data = viewManager.findViewData(id);
            if (data == null) {
              return;
            }
            // Passes only a null argument; the event carries no data.
            CallbackDispatcher.invokeCallback(data.Creator, loadedListenerHandle, null );
          }
        }
      });
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);

    }
  }
  
}
