package com.lanraria.siteremote.jobs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A job that {@link XmlJobManager} keeps in its file: every change of state or progress is
 * reported to the listeners, and a job loaded after a restart is run again until it has started.
 */
public abstract class PersistentJob extends Job {

	private final List<IPersistentJobStateChangedListener> listeners = new CopyOnWriteArrayList<IPersistentJobStateChangedListener>();

	protected PersistentJob(String name) {
		super(name);
	}

	public void addStateChangedListener(IPersistentJobStateChangedListener listener) {
		listeners.add(listener);
	}

	public void removeStateChangedListener(IPersistentJobStateChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Restores state and progress read from the file, without reporting a change.
	 */
	public void afterLoad(ExecutionState state, int progress) {
		super.setState(state);
		super.setProgress(progress);
	}

	/**
	 * True once the job has run since it was loaded (or created).
	 */
	public abstract boolean isStartedAfterLoad();

	/**
	 * Stops the job; the listeners save its state.
	 */
	public void close() {
		notifyStateChanged();
	}

	@Override
	public void setState(ExecutionState state) {
		super.setState(state);
		notifyStateChanged();
	}

	@Override
	public void setProgress(int progress) {
		super.setProgress(progress);
		notifyStateChanged();
	}

	protected void notifyStateChanged() {
		for (IPersistentJobStateChangedListener listener : listeners) {
			listener.stateChanged();
		}
	}
}
