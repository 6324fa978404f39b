/*
 * Event object that carries three things: the downloader that raised a state change, the affected
 * task, and that task's DownloadState.
 */
package com.lanraria.android.siteremote.filesync;

import java.util.EventObject;

public class StateChangedEvent extends EventObject{

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as IDownloader alongside EventObject's untyped source, so getDownloader needs no cast.
	 */
	private IDownloader source;

	private TorrentTask task;

	private DownloadState state;
	
	public StateChangedEvent(IDownloader source, TorrentTask task, DownloadState state) {
		super(source);
		this.source = source;
		this.task = task;
		this.state = state;
	}

	public IDownloader getDownloader() {
		return this.source;
	}

	public TorrentTask getTask() {
		return this.task;
	}

	public DownloadState getState() {
		return this.state;
	}
}
