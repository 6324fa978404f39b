/*
 * Keeps TorrentPeerState values in a blackboard keyed by info hash, each one set with a duration
 * that is passed on to the blackboard.
 */
package com.lanraria.android.siteremote.filesync;

import com.lanraria.android.siteremote.blackboard.IBlackboard;

import org.joda.time.Duration;

public class TorrentClientStateManager
{
	private IBlackboard stateBlackboard;

	public TorrentClientStateManager(IBlackboard stateBlackboard)
	{
		if (stateBlackboard == null)
			throw new IllegalArgumentException("stateBlackboard");

		this.stateBlackboard = stateBlackboard;
	}

	public void Remove(String infoHash64)
	{
		this.stateBlackboard.Remove(infoHash64);
	}

	public TorrentPeerState GetValue(String infoHash64)
	{
		// The stored value is cast, so anything other than a TorrentPeerState under that key fails
		// here with ClassCastException.
		return (TorrentPeerState) this.stateBlackboard.GetNValue(infoHash64);
	}

	public void Set(String infoHash64, TorrentPeerState state, Duration duration)
	{
		this.stateBlackboard.Set(infoHash64, state, duration);

	}

	public void close()
	{
		if (stateBlackboard != null)
		{
			stateBlackboard.Close();
		}
		// Nulling the field makes a second close call skip Close.
		stateBlackboard = null;
	}

}
