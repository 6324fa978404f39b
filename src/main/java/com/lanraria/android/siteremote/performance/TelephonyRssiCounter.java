/*
 * Reports mobile signal strength as a percentage averaged over time. A PhoneStateListener
 * registered in tryInitialize converts each signal update into a percentage and feeds it to a
 * PerformanceValueAccumulator. nextValue returns the time-weighted average since the last read and
 * restarts it. Once more than two minutes of samples have built up, the listener fires the
 * inherited event to prompt a read.
 */
package com.lanraria.android.siteremote.performance;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class TelephonyRssiCounter extends CounterBase {
	private Context context;
	private boolean init = false;
	public TelephonyManager telephonyManager;
	private MyPhoneStateListener listener;
	PerformanceValueAccumulator value;

	public TelephonyRssiCounter(Context context, CounterDefinition definition) {
		super(definition);
		
		this.context = context;
		telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		listener = new MyPhoneStateListener(this);
		// Starting at 0 means the time before the first update averages in as no signal.
		value = new PerformanceValueAccumulator(0);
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
		boolean result = true;
		if (!isInitialized()){
			if (telephonyManager != null) {
				telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			}
			
			init = true;
		}
		
		return result;
	}
	
	@Override
	public void close() {
		if (telephonyManager != null) {
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		}
	}

	class MyPhoneStateListener extends PhoneStateListener {
		private TelephonyRssiCounter counter;

		public MyPhoneStateListener(TelephonyRssiCounter counter) {
			this.counter = counter;
		}

		/**
		 * Converts the new signal strength to percent and feeds it into the counter's accumulator.
		 */
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			int rssi = 0;
			// GSM reports asu directly; otherwise an EVDO dBm reading is preferred over CDMA, and
			// only negative readings are used.
			if (signalStrength.isGsm()) {
				rssi = asuToProcent(signalStrength.getGsmSignalStrength());
			} else {
				if (signalStrength.getEvdoDbm() < 0) {
					rssi = signalStrength.getEvdoDbm();
				} else if (signalStrength.getCdmaDbm() < 0) {
					rssi = signalStrength.getCdmaDbm();
				}
				
				if (rssi < 0) { //DBm
					// Converts dBm to asu and then to percent, e.g. -73 dBm gives (-73+113)/2 = 20
					// asu, then 20*100/32 = 62 with integer division.
					int asu = Math.round((rssi + 113f)/2);
					rssi = asuToProcent(asu);
				}
			}
			
			if (counter.value == null)
				counter.value = new PerformanceValueAccumulator(rssi);
			else
				counter.value.addValue(rssi);
			
			
			// nextValue resets the accumulated duration, so the event repeats only after another
			// two minutes without a read.
			if (counter.value.getDurationInMin() > 2)
				counter.event.run();
			
			super.onSignalStrengthsChanged(signalStrength);
		}
		
		private int asuToProcent(int asu) {
			// Readings above 32 asu map to 0, and 32 maps to 100.
			if (asu > 32)
				return 0;
			else 
				return asu * 100 / 32;
		}

	}

}
