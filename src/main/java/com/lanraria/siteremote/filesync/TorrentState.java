/*
 * Torrent lifecycle states, each carrying a fixed integer code from 0 to 6 read through getValue.
 */
package com.lanraria.siteremote.filesync;

public enum TorrentState {
	Stopped(0), 
	Paused(1), 
	Downloading(2), 
	Seeding(3), 
	Hashing(4), 
	Stopping(5),
	Error(6);

	private TorrentState(int value) {
		this.value = value;
	}

	private int value;

	public int getValue() {
		return value;
	}
}
