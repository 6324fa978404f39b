/*
 * Posts a QuitEvent when a single gesture touches all four screen corners. Each down, move and up
 * records which corners any pointer is in. Down and cancel clear the record, and up checks for all
 * four before clearing it. The corners may therefore be hit in any order, and by different
 * fingers, within one gesture.
 */
package com.lanraria.browser;

import android.util.Log;
import android.view.MotionEvent;

import com.lanraria.core.GestureOverlayView;
import com.lanraria.events.EventBus;
import com.lanraria.events.QuitEvent;

import java.util.HashSet;

public class QuitGestureListener implements GestureOverlayView.GestureListener {
    /**
     * Corner ids: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
     */
    private HashSet<Integer> quadrants = new HashSet<Integer>();

    private void recordQuadrants(GestureOverlayView overlay, MotionEvent motionEvent)
    {
        int pointerCount = motionEvent.getPointerCount();
        for (int i=pointerCount-1;i>=0;i--)
        {
            // Position as a fraction of the overlay size. On an 800x1200 overlay a pointer at
            // (100, 100) gives x 0.125 and y 0.083, which is corner 0, while (400, 100) lies on
            // the top edge but in no corner.
            float x = motionEvent.getX(i)/overlay.getWidth();
            float y = motionEvent.getY(i)/overlay.getHeight();

            // set the screen area flags we have hit
            if (y < 1/4f)
            {   // top edge
                if (x < 1/4f)
                { // left corner
                    quadrants.add(0);
                } else if (x > 3/4f)
                { // right corner
                    quadrants.add(1);
                }
            } else if (y > 3/4f)
            { // bottom edge
                if (x < 1/4f)
                { // left corner
                    quadrants.add(2);
                } else if (x > 3/4f)
                { // right corner
                    quadrants.add(3);
                }
            }
        }
    }


    @Override
    public void onGestureMove(GestureOverlayView overlay, MotionEvent motionEvent) {
        recordQuadrants(overlay, motionEvent);
    }

    @Override
    public void onGestureDown(GestureOverlayView overlay, MotionEvent motionEvent) {
        quadrants.clear();
        recordQuadrants(overlay, motionEvent);
    }

    @Override
    public void onGestureCancel(GestureOverlayView overlay, MotionEvent motionEvent) {
        quadrants.clear();
    }

    @Override
    public void onGestureUp(GestureOverlayView overlay, MotionEvent motionEvent) {
        recordQuadrants(overlay, motionEvent);
        if (quadrants.contains(0) && quadrants.contains(1) &&
            quadrants.contains(2) && quadrants.contains(3))
        {
            Log.d("OnQuitGestureListener", "publishing quit event");
            EventBus.post(new QuitEvent(this, true));
        }

        quadrants.clear();
    }
}
