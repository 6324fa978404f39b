/*
 * Keeps TorrentPeerState values in a blackboard, keyed by a torrent's infoHash64 string; each
 * method forwards to the blackboard, and close releases it and drops the reference.
 */
package com.lanraria.siteremote.filesync;

import com.lanraria.siteremote.ArgumentNullException;
import com.lanraria.siteremote.blackboard.BlackboardInterface;

import org.joda.time.Duration;

public class TorrentClientStateManager 
{
	private BlackboardInterface stateBlackboard;
	
	public TorrentClientStateManager(BlackboardInterface stateBlackboard)
	{
		if (stateBlackboard == null)
			throw new ArgumentNullException("stateBlackboard");

		this.stateBlackboard = stateBlackboard;
	}
	
	public TorrentPeerState GetValue(String infoHash64) 
	{
		// The stored value is cast, so a value of another type under this key throws
		// ClassCastException.
		return  (TorrentPeerState)stateBlackboard.GetNValue(infoHash64);
	}
	
	public void Remove(String infoHash64) 
	{
		stateBlackboard.Remove(infoHash64);
	}

	public void Set(String infoHash64, TorrentPeerState value, Duration expirationAge) throws Exception
	{
		stateBlackboard.Set(infoHash64, value, expirationAge);
	}
	

	public void close() 
	{
		if (stateBlackboard != null) {
			stateBlackboard.Close();
		}
		// After close the field is null, so later Get, Set or Remove calls throw
		// NullPointerException, while a second close does nothing.
		stateBlackboard = null;	
	}
}
