/*
 * Mutable holder pairing a blackboard key with its Expirable value.
 */
package com.lanraria.android.siteremote.blackboard;

public class BlackboardPair {
	public String Key;
	public Expirable Value;
	
	public BlackboardPair(String key, Expirable value) {
		Key = key;
		Value = value;
	}

}
