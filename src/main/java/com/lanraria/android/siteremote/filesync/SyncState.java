package com.lanraria.android.siteremote.filesync;

/**
 * Each constant carries an explicit number, so stored ints do not depend on declaration order.
 */
public enum SyncState {
	/**
	 * Preloading is enabled.
	 */
	Running(0),
	
	/**
	 * Preloading stopped. Files will not be preloaded.
	 */
	Stopped(1),
	
	/**
	 * Preloading paused. Files will not be preloaded.
	 */
	Paused(2),

	/**
	 * Host is preparing. Preloading not enabled yet. 
	 */
	Preparing(3);
	
	private int value;
	private SyncState(int value) { this.value = value; }
	public int toInteger() { return value; }
	
	/**
	 * Returns null for an unknown value instead of throwing. For example, find(4) is null.
	 */
	public static SyncState find(int value){
		for(SyncState state : SyncState.values()){
			if(state.value == value) return state;
		}
		return null;
	}
}
