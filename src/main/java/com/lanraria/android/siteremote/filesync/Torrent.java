/*
 * Serializable torrent description: a name and its file entries.
 */
package com.lanraria.android.siteremote.filesync;

import java.io.Serializable;

public class Torrent implements Serializable
{
	private static final long serialVersionUID = 1L;

	public TorrentFile[] Files;

    public String Name;

	public Torrent(Torrent torrent)
    {
        if (torrent == null)
            throw new IllegalArgumentException("torrent is null");

        // Array clone is shallow, so the copy gets its own array but shares the TorrentFile
        // objects.
        this.Files = torrent.Files.clone();

        this.Name = torrent.Name;
    }

}
