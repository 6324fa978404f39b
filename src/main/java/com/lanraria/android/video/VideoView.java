package com.lanraria.android.video;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.io.IOException;
import java.util.Map;

/**
 * Displays a video file on a surface and implements the media player controls.
 */
public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl
{
	Context context;
	
    // all possible internal states
    private static final int STATE_ERROR              = -1;
    private static final int STATE_IDLE               = 0;
    private static final int STATE_PREPARING          = 1;
    private static final int STATE_PLAYING            = 3;
    private static final int STATE_PAUSED             = 4;
    
    String logTag = "VideoView";

    int videoWidth;
    int videoHeight;
    int surfaceWidth;
    int surfaceHeight;
    MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer.OnPreparedListener preparedListener;
    int bufferPercentage;
    MediaPlayer.OnErrorListener errorListener;
    int seekPosition;
    boolean canPause;
    boolean canSeekBackward;
    boolean canSeekForward;

    // settable by the client
    private Uri videoUri;
    private Map<String, String> headers;
    private int specifiedWidth;
    private int specifiedHeight;

    // currentState is a VideoView object's current state.
    // targetState is the state that a method caller intends to reach.
    // For instance, regardless the VideoView object's current state,
    // calling pause() intends to bring the object to a target state
    // of STATE_PAUSED.
    int currentState = STATE_IDLE;
    int targetState = STATE_IDLE;

    // All the stuff we need for playing and showing a video
    SurfaceHolder surfaceHolder = null;
    MediaPlayer mediaPlayer = null;
    private int duration;


    MediaPlayer.OnVideoSizeChangedListener sizeChangedListener =
            new VideoSizeListener(this);

    MediaPlayer.OnPreparedListener internalPreparedListener =
            new PreparedListener(this);

    private MediaPlayer.OnCompletionListener internalCompletionListener =
            new CompletionListener(this);
    private MediaPlayer.OnErrorListener internalErrorListener =
            new ErrorListener(this);
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener =
            new BufferingListener(this);

    SurfaceHolder.Callback surfaceCallback
            = new SurfaceCallback(this);


    public VideoView(Context context)
    {
        super(context);
        
        this.context = context;
        
        initVideoView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // An explicit size set through specifiedWidth/specifiedHeight wins over the video's own
        // size. Otherwise the view is shrunk on one axis to keep the video's aspect ratio.
        if (specifiedWidth != 0 || specifiedHeight != 0)
            setMeasuredDimension(getDefaultSize(specifiedWidth, widthMeasureSpec),
                    getDefaultSize(specifiedHeight, heightMeasureSpec));
        else
        {
            // getDefaultSize uses the video size only when the spec is UNSPECIFIED. For AT_MOST
            // and EXACTLY it uses the spec size.
            int width = getDefaultSize(videoWidth, widthMeasureSpec);
            int height = getDefaultSize(videoHeight, heightMeasureSpec);
            if (videoWidth > 0 && videoHeight > 0)
            {
                // Comparing cross products avoids floating point. For example, a 1280x720 video in
                // 1000x1000 gives 1280000 > 720000, so height becomes 1000*720/1280 = 562.
                if ( videoWidth * height  > width * videoHeight )
                {
                    // image too tall, correcting
                    height = width * videoHeight / videoWidth;
                }
                else if ( videoWidth * height  < width * videoHeight )
                {
                    // image too wide, correcting
                    width = height * videoWidth / videoHeight;
                }
            }
            setMeasuredDimension(width, height);
        }
    }

    /**
     * The surface callback is registered here because openVideo does nothing until a surfaceHolder
     * exists.
     */
    private void initVideoView()
    {
        videoWidth = 0;
        videoHeight = 0;
        getHolder().addCallback(surfaceCallback);
        // Older platforms need push buffers for MediaPlayer output. Newer ones ignore this type.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        
        setFocusableInTouchMode(true);
                
        requestFocus();
        currentState = STATE_IDLE;
        targetState = STATE_IDLE;
    }

    public void setVideoPath(String path)
    {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri)
    {
        setVideoUriAndHeaders(uri, null);
    }

    /**
     * Any pending seek is dropped for the new source. If the surface is not ready yet, openVideo
     * returns without opening anything.
     */
    public void setVideoUriAndHeaders(Uri uri, Map<String, String> headers)
    {
        videoUri = uri;
        this.headers = headers;
        seekPosition = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Unlike resetPlayer(false), this also clears targetState, so an earlier start() is forgotten.
     */
    public void release()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
        }
    }

    /**
     * Both a URI and a surface are required. A call that lacks either is a no-op.
     */
    final void openVideo()
    {
        if (videoUri == null || surfaceHolder == null)
        {
            // not ready for playback just yet
            return;
        }

        // Tell the music playback service to pause
        Intent intent = new Intent("com.android.music.musicservicecommand");
        // Asks the music playback service to pause so its audio does not mix with the video.
        intent.putExtra("command", "onPause");
        this.context.sendBroadcast(intent);

        // we shouldn't clear the target state, because somebody might have called start() previously
        resetPlayer(false);

        // An empty path leaves the old player released and no new one created. currentState stays
        // IDLE and targetState is kept.
        if("".equals(videoUri.getPath()))
			return;
        
        try
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
            // -1 means the duration is unknown. getDuration fills it once the player is past
            // preparation.
            duration = -1;
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
            bufferPercentage = 0;
            mediaPlayer.setDataSource(this.context, videoUri);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once. The prepared listener is called later, and until then
            // the state stays PREPARING.
            mediaPlayer.prepareAsync();
            // we don't set the target state here either, but preserve the target state that was there before.
            currentState = STATE_PREPARING;
        } catch (IOException ex) {
            Log.w(this.logTag, "Unable to open content: " + videoUri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            // Open failures go through the same internal error listener as playback errors.
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalArgumentException ex) {
            Log.w(this.logTag, "Unable to open content: " + videoUri, ex);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }        
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
    {
        this.preparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        this.completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
    {
        this.errorListener = listener;
    }

    /*
     * release the media player in any state
     */
    final void resetPlayer(boolean releaseTargetState)
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if(releaseTargetState)
            {
                targetState = STATE_IDLE;
            }
        }
    }

    //--- Touch
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
		// Touch and trackball events are not consumed, so they reach the parent views.
		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev)
	{
		return false;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    // MediaPlayerControl interface implementations
    @Override
    public void start()
    {
        // Before preparation only the intent is recorded in targetState. The player itself is not
        // touched.
        if (isInPlaybackState())
        {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    @Override
    public void pause()
    {
        if (isInPlaybackState())
        {
            // Pausing an already paused or completed player is skipped, but the target is still
            // recorded.
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
                currentState = STATE_PAUSED;
            }
        }
        targetState = STATE_PAUSED;
    }

    @Override
    public int getDuration()
    {
        // A positive duration is cached. Outside playback the cache is cleared to -1 so the next
        // source is queried afresh.
        if (isInPlaybackState())
        {
            if (duration > 0)
                return duration;
            duration = mediaPlayer.getDuration();
            return duration;
        }

        duration = -1;
        return duration;
    }

    @Override
    public int getCurrentPosition()
    {
        if (isInPlaybackState())
            return mediaPlayer.getCurrentPosition();
        return 0;
    }

    @Override
    public void seekTo(int msec)
    {
        // Before preparation the position is only remembered in seekPosition. Once a seek is
        // issued directly, any pending one is cleared.
        if (isInPlaybackState())
        {
            mediaPlayer.seekTo(msec);
            seekPosition = 0;
        }
        else
            seekPosition = msec;
    }

    @Override
    public boolean isPlaying()
    {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage()
    {
        if (mediaPlayer != null)
            return bufferPercentage;
        return 0;
    }

    /**
     * True only for a player that is past preparation and not in error.
     */
    private boolean isInPlaybackState()
    {
        return (mediaPlayer != null &&
                currentState != STATE_ERROR &&
                currentState != STATE_IDLE &&
                currentState != STATE_PREPARING);
    }


    /**
     * canPause and the seek flags are plain fields that default to false.
     */
    @Override
    public boolean canPause()
    {
        return canPause;
    }

    @Override
    public boolean canSeekBackward()
    {
        return canSeekBackward;
    }

    @Override
    public boolean canSeekForward()
    {
        return canSeekForward;
    }

    public int getVideoWidth()
    {
        return videoWidth;
    }

    public int getVideoHeight()
    {
        return videoHeight;
    }
   
    public String getVideoPath()
    {
        // Requires a URI to have been set, otherwise this throws NullPointerException.
        return videoUri.toString();
    }
}
