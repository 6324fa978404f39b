/*
 * Value types a stream can hold, each with a fixed integer code returned by toInteger.
 */
package com.lanraria.android.siteremote.statistic;

public enum StatisticValueType { 
	             Int32     (11),
	             Int64     (12),
	             Float     (20),
	             Double    (21),
	             Boolean   (30);
	
	private int value;
	  
	StatisticValueType(int value) {
		this.value = value;
	}

	public int toInteger(){
		 return this.value;
	}
};
