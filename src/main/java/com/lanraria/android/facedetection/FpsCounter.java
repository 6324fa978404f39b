package com.lanraria.android.facedetection;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.Queue;

import org.opencv.core.Core;

/**
 * Frame rate with a moving history of the last 10 samples.
 */
public class FpsCounter {
    DecimalFormat fpsFormat = new DecimalFormat("0.00");
    int sampleInterval;
    int frameCount;
    double currentFps;
    double tickFrequency;
    long lastTick;
    String fpsText;

    Queue<Double> fpsHistory = new LinkedList<>();
    final int historySize = 10;

    public FpsCounter() {
    }

    /**
     * Returns NaN when no sample was taken yet, since 0 is divided by 0.
     */
    public double getAverageFps() {
        double sum = 0;
        for (Double fps :
                fpsHistory) {
            sum += fps;
        }
        return sum / (double) fpsHistory.size();
    }

    /**
     * Must run before tick(); with sampleInterval still 0 the modulo there throws.
     */
    public void reset() {
        sampleInterval = 1;
        frameCount = 0;
        currentFps = 0;
        tickFrequency = Core.getTickFrequency();
        lastTick = Core.getTickCount();
        fpsText = "";
    }

    public void tick() {
        frameCount++;

        if (frameCount % sampleInterval == 0) {
            long currentTick = Core.getTickCount();
            // Example: sampleInterval 1, tickFrequency 1000 and 50 between ticks gives 20.
            currentFps = sampleInterval * tickFrequency / (currentTick - lastTick);
            fpsHistory.add(currentFps);
            while (fpsHistory.size() > historySize) {
                fpsHistory.remove();
            }


            lastTick = currentTick;
            fpsText =  new DecimalFormat("0.00").format(currentFps) + " FPS";
        }
    }
}
