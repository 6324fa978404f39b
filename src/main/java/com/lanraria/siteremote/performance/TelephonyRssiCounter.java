/*
 * Averages mobile signal strength, scaled to 0-100, over the interval between nextValue calls.
 * tryInitialize subscribes the inner listener to signal-strength changes. Each update is converted
 * to a percentage and added to a PerformanceValueAccumulator, and event runs once the accumulator
 * reports more than two minutes. nextValue returns the result of getAvgValueAndRestart, and close
 * unsubscribes the listener.
 */
package com.lanraria.siteremote.performance;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class TelephonyRssiCounter extends CounterBase {
    private boolean init = false;
    private Context context;
    public TelephonyManager telephonyManager;
    private MyPhoneStateListener listener;

    /**
     * Shared with the listener, which adds each signal reading here while nextValue reads the
     * average.
     */
    private PerformanceValueAccumulator value;


    public TelephonyRssiCounter(Context context, CounterDefinition instance) {
        super(instance);

        this.context = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        listener = new MyPhoneStateListener(this);
        // Seeded with 0 before any signal reading arrives.
        value = new PerformanceValueAccumulator(0);
    }

    @Override
    public void close() {
        if (telephonyManager != null)
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public boolean isInitialized() {
        return init;
    }

    @Override
    public float nextValue() {
        if (value == null)
            return 0;

        return value.getAvgValueAndRestart();
    }

    @Override
    public boolean tryInitialize() {
        if (isInitialized()){
            return init;
        }

        if (telephonyManager != null)
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        init = true;
        return true;
    }

    private class MyPhoneStateListener extends PhoneStateListener {

        private TelephonyRssiCounter counter;

        public MyPhoneStateListener(TelephonyRssiCounter counter) {
            this.counter = counter;
        }

        /**
         * Maps 0-32 ASU linearly onto 0-100 with integer division, so 16 gives 50 and 31 gives 96;
         * any value above 32 gives 0.
         */
        private int asuToProcent(int asu) {
            if (asu > 32) return 0;
            return (asu * 100) / 32;
        }


        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            int processedVal = 0;

            if (signalStrength.isGsm())
                processedVal = asuToProcent(signalStrength.getGsmSignalStrength());
            else {
                // EVDO dBm is preferred, and CDMA dBm is used only when EVDO is not negative; if
                // neither is negative, the value stays 0. A negative dBm is turned into ASU and
                // then a percentage, so -80 becomes round(16.5) = 17 and then 53.
                if(signalStrength.getEvdoDbm() < 0){
                    processedVal = signalStrength.getEvdoDbm();
                }
                else{
                    if(signalStrength.getCdmaDbm() < 0){
                        processedVal = signalStrength.getCdmaDbm();
                    }
                }

                //  -113 .. -51dbm mapovat na  0 .. 100%

                if (processedVal < 0)
                    processedVal = asuToProcent (Math.round((processedVal + 113) / 2.0f));
            }

            if (counter.value == null)
                counter.value = new PerformanceValueAccumulator(processedVal);
            else
                counter.value.addValue(processedVal);

            // fire the event once more than 2 minutes of values were collected
            if (counter.value.getDurationInMin() > 2.0f) {
                counter.event.run();
            }


            super.onSignalStrengthsChanged(signalStrength);
        }

    }
}
