/*
 * Reads and sets stream volume as a fraction of the stream's maximum, with both methods exposed
 * under the RPC name "volume".
 */
package com.lanraria.objectmodel.system;

import android.media.AudioManager;

import com.google.inject.Inject;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

@RPCInterface("system.audio")
public class Audio
{
	AudioManager audioManager;

    @Inject
    public Audio(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @RPCMethod("volume")
    public float getVolume(int streamType) {
       // For a current volume of 6 on a maximum of 15 this returns 0.4.
       return (float)audioManager.getStreamVolume(streamType) / audioManager.getStreamMaxVolume(streamType);
    }

    @RPCMethod("volume")
    public void setVolumeForStream(float volume, int streamType) {
        // The product is truncated, so 0.5 on a maximum of 15 gives 7. Flags of 0 mean no volume
        // UI is shown.
        int iVolume = (int)(volume * audioManager.getStreamMaxVolume(streamType));
        audioManager.setStreamVolume(streamType, iVolume, 0);
    }
}
