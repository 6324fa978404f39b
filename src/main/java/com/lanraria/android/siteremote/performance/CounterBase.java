package com.lanraria.android.siteremote.performance;

/**
 * Base for all counters. Subclasses supply initialization and sampling, and may push updates
 * through event.
 */
public abstract class CounterBase {
	/**
	 * Definition for this counter
	 */
	public final CounterDefinition counterDefinition;

	protected Runnable event = null;

	public CounterBase(CounterDefinition counterDefinition) {
		this.counterDefinition = counterDefinition;
	}

	/**
	 * Set this event to be notified when there is new data available for this counter
	 */
	public Runnable getEvent() {
		return event;
	}

	public void setEvent(Runnable event) {
		this.event = event;
	}

	/**
	 * Releases handles held by this counter
	 */
	public void close() {

	}

	/**
	 * Returns whether the counter is ready to be sampled.
	 */
	public abstract boolean tryInitialize();
	
	public abstract boolean isInitialized();

	/**
	 * Gets the next value for this instance
	 */
	public abstract float nextValue();
}
