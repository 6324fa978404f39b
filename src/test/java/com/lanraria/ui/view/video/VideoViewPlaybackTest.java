package com.lanraria.ui.view.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoViewPlaybackTest {

    private VideoView openView(String path, List<String> events) {
        VideoView view = new VideoView(RuntimeEnvironment.getApplication());
        view.setOnPreparedListener(mp -> events.add("prepared"));
        view.setOnCompletionListener(mp -> events.add("completed"));
        view.setOnErrorListener((mp, what, extra) -> { events.add("error " + what); return true; });
        view.setVideoPath(path);
        // The host creates the surface; the view opens the video then.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        ShadowLooper.idleMainLooper();
        return view;
    }

    @Test
    public void playsPausesSeeksStopsAndReportsCompletion() {
        String path = "file:///sdcard/clip.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<String> events = new ArrayList<>();
        VideoView view = openView(path, events);

        assertEquals(List.of("prepared"), events);
        assertEquals(5000, view.getDuration());
        view.start();
        assertTrue(view.isPlaying());
        view.seekTo(1200);
        ShadowLooper.idleMainLooper();
        assertEquals(1200, view.getCurrentPosition());
        view.pause();
        assertFalse(view.isPlaying());
        view.start();
        ShadowLooper.idleMainLooper(5000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(List.of("prepared", "completed"), events);
        view.stopPlayback();
        assertFalse(view.isPlaying());
    }

    @Test
    public void unknownSourceReportsErrorToListener() {
        String path = "file:///sdcard/missing.mp4";
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.parse(path)), new java.io.IOException("missing"));
        List<String> events = new ArrayList<>();
        VideoView view = openView(path, events);
        assertEquals(List.of("error 1"), events);
        assertFalse(view.isPlaying());
    }
}
