/*
 * Event describing a state change of one task: the downloader that raised it, the task and its
 * DownloadState.
 */
package com.lanraria.siteremote.filesync;

import java.util.EventObject;

public class StateChangedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	
	public StateChangedEvent(IDownloader source, TorrentTask task, DownloadState state) {
		super(source);
		this.source = source;
		this.task = task;
		this.state = state;
	}
	
	public IDownloader getDownloader() {
		return this.source;
	}
	
	public DownloadState getState() {
		return this.state;
	}
	
	public TorrentTask getTask() {
		return this.task;
	}

	/**
	 * Kept as IDownloader so getDownloader needs no cast from EventObject's Object source.
	 */
	private IDownloader source;

	private TorrentTask task;

	private DownloadState state;
	
}
