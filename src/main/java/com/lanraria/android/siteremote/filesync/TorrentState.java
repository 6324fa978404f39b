/*
 * Torrent lifecycle states with fixed integer codes 0 to 6, exposed through getValue.
 */
package com.lanraria.android.siteremote.filesync;

public enum TorrentState
{
	Stopped(0),
    Paused(1),
    Downloading(2),
    Seeding(3),
	Hashing(4),
	Stopping(5),
	Error(6);

	private int value;

	TorrentState(int state)
	{
		value = state;
	}

	public int getValue()
	{
		return value;
	}
}
