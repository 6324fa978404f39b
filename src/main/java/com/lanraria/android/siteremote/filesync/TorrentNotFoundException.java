/*
 * Checked exception whose message includes the info hash of the torrent that was looked up.
 */
package com.lanraria.android.siteremote.filesync;

public class TorrentNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TorrentNotFoundException(String infoHash64)
	{
		super("Torrent not found  - " + infoHash64);
	}

}
