/*
 * Computes a time-weighted average: each value counts for the seconds it stayed current until the
 * next one arrived, and syncRoot serializes updates.
 */
package com.lanraria.siteremote.performance;

import org.joda.time.DateTime;

public class PerformanceValueAccumulator
{
    private float accTimeInSec;
    private float accValue;
    private float lastValue;
    private DateTime lastValueStamp;
    private Object syncRoot;
    
    public PerformanceValueAccumulator(final float value) {
        this.accValue = 0.0f;
        this.accTimeInSec = 0.0f;
        this.syncRoot = new Object();
        this.lastValue = value;
        this.lastValueStamp = new DateTime();
    }
    
    /**
     * Example: value 10 set at t0 and addValue(20) at t0+2 s gives accValue 20 over 2 s. A call
     * within the same millisecond adds no time and only replaces the value.
     */
    public void addValue(final float newValue) {
        final DateTime dateTime = new DateTime();
        synchronized (this.syncRoot) {
            if (dateTime.getMillis() > this.lastValueStamp.getMillis()) {
                final float elapsedSec = (dateTime.getMillis() - this.lastValueStamp.getMillis()) / 1000.0f;
                this.accTimeInSec += elapsedSec;
                this.accValue += elapsedSec * this.lastValue;
            }
            this.lastValue = newValue;
            this.lastValueStamp = dateTime;
        }
    }
    
    public float getAvgValueAndRestart() {
        synchronized (this.syncRoot) {
            // Closes the current interval: at t0+3 s this adds 20 x 1 s, giving 40 / 3 ≈ 13.33;
            // lastValue then carries over into the next period.
            this.addValue(this.lastValue);
            float average;
            if (this.accTimeInSec > 0.0f) {
                average = this.accValue / this.accTimeInSec;
            }
            else {
                average = 0.0f;
            }
            this.accTimeInSec = 0.0f;
            this.accValue = 0.0f;
            return average;
        }
    }
    
    public float getDurationInMin() {
        return this.accTimeInSec / 60.0f;
    }
}
