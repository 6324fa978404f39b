/*
 * Serializable holder of a torrent's name and file list; the copy constructor rejects a null
 * source and gives the copy its own Files array, while the TorrentFile entries inside stay shared.
 */
package com.lanraria.siteremote.filesync;

import com.lanraria.siteremote.ArgumentNullException;

import java.io.Serializable;

/** 
 * class that contains information on a torrent
 * */
public class Torrent implements Serializable
{
	private static final long serialVersionUID = 1L;
	public TorrentFile[] Files;
	public String Name;
	
	public Torrent(Torrent torrent) 
	{
		if (torrent == null)
			throw new ArgumentNullException("torrent");
		
		Files = torrent.Files.clone();
		Name = torrent.Name; 	
	}
}
