/*
 * Plays a video from a URI onto this view's own surface through a MediaPlayer, and offers the
 * MediaController.MediaPlayerControl operations. Two fields drive it. currentState records where
 * the player actually is, and targetState records what the caller last asked for, so start, pause
 * and seekTo calls made before the player is prepared are kept and applied later. A player is
 * created only when both a URI and a surface exist: setVideoURI and surfaceCreated each call
 * openVideo, which starts asynchronous preparation. The prepared listener and surfaceChanged then
 * start playback once the target is playing and the sizes agree, and destroying the surface
 * releases the player.
 */
package com.lanraria.ui.view.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.io.IOException;
import java.util.Map;

public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl {

    private String TAG = "VideoView";

    // settable by the client
    private Uri videoUri;
    private Map<String, String> headers;

    // all possible states
    private int currentState = 0;
    /**
     * The state the caller asked for; the prepared callback and surfaceChanged start playback only
     * when this equals STATE_PLAYING.
     */
    private int targetState = 0;
    /**
     * Values shared by currentState and targetState; isInPlaybackState treats ERROR, IDLE and
     * PREPARING as states in which the player must not be queried or controlled.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; openVideo does nothing while it is
     * null.
     */
    private SurfaceHolder surfaceHolder = null;
    /**
     * Non-null from openVideo until release or stopPlayback; each openVideo frees the previous
     * instance first.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * All three become true together in the prepared callback and are never set back to false
     * here, so they read false only before the first preparation.
     */
    private boolean canPause;
    private boolean canSeekBackward;
    private boolean canSeekForward;

    /**
     * Natural video size reported by the player, 0 until known; used both for the fixed surface
     * buffer size and for aspect fitting in onMeasure.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * Last size reported by surfaceChanged; playback auto-starts only once this equals the video
     * size.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Size forced by changeVideoSize; when either value is non-zero, onMeasure uses it instead of
     * fitting the video's aspect ratio.
     */
    private int specifiedWidth;
    private int specifiedHeight;

    /**
     * Client listeners, each called from the matching internal listener after this view has
     * updated its own state.
     */
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    /**
     * Last percentage from the buffering callback, reset to 0 by each openVideo.
     */
    private int bufferPercent;

    /**
     * Cached duration in milliseconds; -1 means not read yet, and getDuration reads it again while
     * it is not positive.
     */
    private int duration;

    /**
     * Reads the size from the player rather than from the arguments, and fixes the surface buffer
     * size only when both dimensions are non-zero, because 0 means the size is not known yet.
     */
    MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener =
            new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                    videoWidth = mediaPlayer.getVideoWidth();
                    videoHeight = mediaPlayer.getVideoHeight();
                    if (videoWidth != 0 && videoHeight != 0) {
                        getHolder().setFixedSize(videoWidth, videoHeight);
                    }
                }
            };

    /**
     * The client listener runs before the pending seek and the auto-start, so it sees the PREPARED
     * state but no playback yet.
     */
    MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            currentState = STATE_PREPARED;

            canPause = canSeekBackward = canSeekForward = true;

            if (preparedListener != null) {
                preparedListener.onPrepared(mediaPlayer);
            }

            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            // A seek requested before preparation is applied now; seekTo clears seekWhenReady
            // because the player has reached a playback state.
            int seekToPosition = seekWhenReady;
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }

            // With a known video size, playback starts here only if the surface already has that
            // size; otherwise surfaceChanged starts it once the sizes match. With no video size,
            // for example audio only, it starts at once if requested.
            if (videoWidth != 0 && videoHeight != 0) {
                getHolder().setFixedSize(videoWidth, videoHeight);
                if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                    if (targetState == STATE_PLAYING) {
                        start();
                    }
                }
            } else {
                if (targetState == STATE_PLAYING) {
                    start();
                }
            }
        }
    };

    /*
     * Listener notifications
     */
    private MediaPlayer.OnCompletionListener internalCompletionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Both states become COMPLETED, so isInPlaybackState stays true and start or
                    // seekTo can replay the video without reopening it.
                    currentState = STATE_PLAYBACK_COMPLETED;
                    targetState = STATE_PLAYBACK_COMPLETED;

                    if (completionListener != null) {
                        completionListener.onCompletion(mediaPlayer);
                    }
                }
            };

    /**
     * Marks both states as ERROR, then offers the error to the client listener; if that returns
     * true, nothing else happens. It always returns true, so the player does not go on to call its
     * completion listener.
     */
    private MediaPlayer.OnErrorListener internalErrorListener =
            new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {

                    Log.d(TAG, "Error: " + framework_err + "," + impl_err);

                    currentState = STATE_ERROR;
                    targetState = STATE_ERROR;

                    if (errorListener != null) {
                        if (errorListener.onError(mediaPlayer, framework_err, impl_err)) {
                            return true;
                        }
                    }

                    // A window token exists only while the view is attached, so a detached view
                    // shows no dialog.
                    if (getWindowToken() != null) {
                        // The platform's own texts, looked up by name: their ids are not public.
                        Resources r = context.getResources();
                        int messageId;

                        // Only MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK gets its own
                        // message; every other framework code falls back to the generic text.
                        if (framework_err
                                == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                            messageId = r.getIdentifier("VideoView_error_text_invalid_progressive_playback", "string", "android");
                        } else {
                            messageId = r.getIdentifier("VideoView_error_text_unknown", "string", "android");
                        }

                        new AlertDialog.Builder(context).setMessage(messageId).setPositiveButton(
                                r.getIdentifier("VideoView_error_button", "string", "android"),
                                new DialogInterface.OnClickListener() {
                                    // The dialog cannot be cancelled, so pressing its button is
                                    // how the client learns that playback ended, through the
                                    // completion listener.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (completionListener != null) {
                                            completionListener.onCompletion(mediaPlayer);
                                        }
                                    }
                                }).setCancelable(false).show();
                    }

                    return true;
                }
            };

    private MediaPlayer.OnBufferingUpdateListener internalBufferingListener =
            new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    bufferPercent = percent;
                }
            };

    /**
     * Position in milliseconds to seek to once the player can seek; 0 means none, so a pending
     * seek to 0 is simply not applied.
     */
    private int seekWhenReady;

    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;

            boolean isValidState = targetState == STATE_PLAYING;
            boolean hasValidSize = videoWidth == width && videoHeight == height;

            if (mediaPlayer != null && isValidState && hasValidSize) {
                // A seek queued while the surface was not ready is applied before starting.
                if (seekWhenReady != 0) {
                    seekTo(seekWhenReady);
                }

                start();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Clears the flag that makes SurfaceView skip its own drawing.
            setWillNotDraw(false);
            surfaceHolder = holder;
            // The player needs a surface to render on, so if a URI was set earlier, opening waits
            // until this point.
            openVideo();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clearing the holder first stops openVideo from using the destroyed surface.
            // release(true) also resets targetState, so a new surface does not resume playback by
            // itself.
            surfaceHolder = null;
            release(true);
        }

    };

    /**
     * Used for the broadcast, the data source and the error dialog.
     */
    private Context context;

    public VideoView(Context context) {
        super(context);
        this.context = context;
        initVideoView();
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initVideoView();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initVideoView();
    }

    /**
     * True in PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED with a live player, the states in
     * which the player may be queried and controlled.
     */
    private boolean isInPlaybackState() {
        return (mediaPlayer != null
                && currentState != STATE_ERROR
                && currentState != STATE_IDLE
                && currentState != STATE_PREPARING);
    }

    private void openVideo() {
        // Both a URI and a surface are needed; whichever arrives second calls this method again.
        if (videoUri == null || surfaceHolder == null) {
            return;
        }

        // Send an notification so the Music application pauses playback
        Intent pause = new Intent("com.android.music.musicservicecommand");
        pause.putExtra("command", "onPause");
        context.sendBroadcast(pause);

        // release(false) drops any previous player but keeps targetState, so a start requested
        // before reopening still takes effect.
        release(false);

        // A URI with an empty path opens nothing, after the old player has already been released.
        if ("".equals(videoUri.getPath())) {
            return;
        }

        try {
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);

            // The duration is reset so that getDuration reads it again from the new player.
            duration = -1;
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
            bufferPercent = 0;

            // headers may be null, which is what setVideoURI(Uri) passes.
            mediaPlayer.setDataSource(context, videoUri, headers);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation runs asynchronously; the state moves on in internalPreparedListener, or
            // in internalErrorListener if it fails.
            mediaPlayer.prepareAsync();
            currentState = STATE_PREPARING;
        } catch (IOException ioException) {
            Log.w(TAG, "Unable to open content: " + videoUri, ioException);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException illegalArgumentException) {
            Log.w(TAG, "Unable to open content: " + videoUri, illegalArgumentException);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touch and trackball events are not consumed and pass on to the parent.
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resets and frees the player. clearTargetState decides whether the caller's requested state
     * survives: suspend and openVideo keep it, surfaceDestroyed clears it.
     */
    private void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
        }
    }

    /**
     * Registers the surface callback that opens and releases the player, and takes focus so key
     * events reach this view.
     */
    private void initVideoView() {
        videoWidth = 0;
        videoHeight = 0;
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        currentState = STATE_IDLE;
        targetState = STATE_IDLE;
    }

    @Override
    public boolean canPause() {
        return canPause;
    }

    @Override
    public boolean canSeekBackward() {
        return canSeekBackward;
    }

    @Override
    public boolean canSeekForward() {
        return canSeekForward;
    }

    /**
     * Overrides both the measured size and the surface buffer size; passing 0 for both sends
     * onMeasure back to aspect fitting.
     */
    public void changeVideoSize(int widthCandidate, int heightCandidate) {
        specifiedWidth = widthCandidate;
        specifiedHeight = heightCandidate;

        getHolder().setFixedSize(specifiedWidth, specifiedHeight);

        requestLayout();
        invalidate();
    }

    @Override
    public int getBufferPercentage() {
        // Reports the last buffering value only while a player exists, otherwise 0.
        if (mediaPlayer != null) {
            return bufferPercent;
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * Reads the duration from the player once and caches it while it is positive; outside a
     * playback state it stores and returns -1.
     */
    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            if (duration > 0) {
                return duration;
            } else {
                duration = mediaPlayer.getDuration();
                return duration;
            }
        } else {
            duration = -1;
            return duration;
        }
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * @return the video uri as a string
     */
    public String getVideoPath() {
        return videoUri.toString();
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    /**
     * Fits the video into the offered space, keeping its aspect ratio by shrinking one side.
     * Example: a 640x360 video with exact bounds of 1080x1920 gives 640*1920 > 1080*360, so the
     * height becomes 1080*360/640 = 607.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;

        if (specifiedWidth != 0 || specifiedHeight != 0) {
            width = getDefaultSize(specifiedWidth, widthMeasureSpec);
            height = getDefaultSize(specifiedHeight, heightMeasureSpec);
        } else {
            width = getDefaultSize(videoWidth, widthMeasureSpec);
            height = getDefaultSize(videoHeight, heightMeasureSpec);
            if (videoWidth > 0 && videoHeight > 0) {
                // Compares the aspect ratios by cross-multiplying integers: a wider video shrinks
                // the height, a taller one shrinks the width, and equal ratios keep both sides.
                if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;
                } else if (videoWidth * height < width * videoHeight) {
                    width = height * videoWidth / videoHeight;
                }
            }

        }

        setMeasuredDimension(width, height);

    }

    @Override
    public void pause() {
        // The player is paused only if it is actually playing, but targetState becomes PAUSED
        // either way, so a later preparation does not auto-start.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }

        targetState = STATE_PAUSED;
    }

    /**
     * Applies a MeasureSpec to a desired size: UNSPECIFIED keeps it, AT_MOST caps it and EXACTLY
     * replaces it. For example, a desired 800 with AT_MOST 600 gives 600.
     */
    public int resolveAdjustedSize(int desiredSize, int measureSpec) {
        int result = desiredSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = desiredSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(desiredSize, specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    /**
     * Reopens from scratch. Nothing here saves the position, so the video starts from 0 unless
     * seekTo was called while the player was not ready. Playback resumes only if targetState is
     * still PLAYING, which suspend keeps.
     */
    public void resume() {
        openVideo();
    }

    @Override
    public void seekTo(int seekToPosition) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(seekToPosition);
            seekWhenReady = 0;
        } else {
            seekWhenReady = seekToPosition;
        }
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        completionListener = onCompletionListener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        errorListener = onErrorListener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        preparedListener = onPreparedListener;
    }

    public void setVideoPath(String videoPath) {
        setVideoURI(Uri.parse(videoPath));
    }

    public void setVideoURI(Uri uri) {
        setVideoURI(uri, null);
    }

    @Override
    public void start() {
        // The request is recorded even when the player is not ready, so the prepared callback or
        // surfaceChanged starts playback later.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    /**
     * Unlike release, this calls stop instead of reset before freeing the player, and it always
     * clears targetState.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
        }
    }

    /**
     * Frees the player but keeps targetState, so that resume can restart playback.
     */
    public void suspend() {
        release(false);
    }

    /**
     * Drops any seek pending from the previous video, then opens at once if a surface already
     * exists; otherwise surfaceCreated opens it. The layout request lets onMeasure run again.
     */
    public void setVideoURI(Uri uri, Map<String, String> headersCandidate) {
        videoUri = uri;
        headers = headersCandidate;
        seekWhenReady = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

}
