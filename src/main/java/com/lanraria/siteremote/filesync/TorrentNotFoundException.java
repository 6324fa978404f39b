/*
 * Checked exception whose message names the infoHash64 of a torrent that was not found.
 */
package com.lanraria.siteremote.filesync;

public class TorrentNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TorrentNotFoundException(String infoHash64) 
	{
		super("Torrent not found  - "+infoHash64);
	}
}
