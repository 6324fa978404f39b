package com.lanraria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A screenshot request captures each attached window, scaled into the requested box, and answers
 * the caller once; a detached window is no longer captured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w400dp-h300dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotManagerTest {

    @Test
    public void capturesTheAttachedWindowAsAScaledPng() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View content = new View(activity);
        content.setBackgroundColor(Color.RED);
        activity.setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();

        ScreenshotManager manager = new ScreenshotManager(activity);
        List<ScreenshotManager.ScreenshotCaptured> captured = new ArrayList<>();
        try {
            manager.attachWindow(activity.getWindow());
            ScreenshotManager.ScreenshotRequest request = manager.new ScreenshotRequest();
            request.Width = 200;
            request.Height = 200;
            request.Format = "PNG";
            request.Quality = "high";
            manager.requestScreenshot(request, captured::add);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, captured.size());
            ScreenshotManager.ScreenshotData data = captured.get(0).getInfo().Data[0];
            assertNull(data.Small);
            byte[] png = Base64.decode(data.Big, 0);
            Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
            // 400x300 kept in its ratio inside 200x200
            assertEquals(200, image.getWidth());
            assertEquals(150, image.getHeight());
            assertEquals(Color.RED, image.getPixel(100, 100));

            manager.detachWindow(activity.getWindow());
            manager.requestScreenshot(request, captured::add);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, captured.size());
        } finally {
            manager.unregister();
        }
    }
}
