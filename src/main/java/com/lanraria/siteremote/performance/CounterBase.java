package com.lanraria.siteremote.performance;

/**
 * Common counter contract: a fixed definition, an optional change callback that subclasses run
 * when their value changes, and a close hook that does nothing by default.
 */
public abstract class CounterBase
{
	public final CounterDefinition counterDefinition;

	public CounterBase(CounterDefinition counterDefinition)
	{
		this.counterDefinition = counterDefinition;
	}

	protected Runnable event = null;
	public abstract boolean isInitialized();
	public abstract float nextValue();
	public abstract boolean tryInitialize();
	public Runnable getEvent() {
		return event;
	}
	public void setEvent(Runnable value) {
		this.event = value;
	}

	public void close()
	{
	}
}
