/*
 * Exposes stream volume over RPC as a fraction of the stream's maximum.
 */
package com.lanraria.android.audio;

import android.media.AudioManager;

import com.lanraria.android.json.rpc.RPCInterface;
import com.lanraria.android.json.rpc.RPCMethod;

@RPCInterface("audio")
public class Audio {
	AudioManager audioManager;
	
	public Audio(AudioManager audioManager) {
		this.audioManager = audioManager;
	}
	
	@RPCMethod("volume")
	public float getVolume(int streamType) {		
		// For example, level 7 of maximum 15 gives about 0.467.
		return (float)audioManager.getStreamVolume(streamType) / (float)audioManager.getStreamMaxVolume(streamType);
	}
	
	@RPCMethod("volume")
	public void setVolumeForStream(float volume, int streamType) {
		// The cast truncates, so 0.5 with maximum 15 gives 7.
		int newVolume = (int)(audioManager.getStreamMaxVolume(streamType) * volume);
		// Flags 0 requests no extra volume UI or sound.
		audioManager.setStreamVolume(streamType, newVolume, 0);
	}
}
