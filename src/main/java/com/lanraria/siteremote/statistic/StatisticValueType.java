/*
 * Value types a stream can hold, each tagged with a fixed integer code from toInteger.
 */
package com.lanraria.siteremote.statistic;

public enum StatisticValueType {
	Int32(11), Int64(12), Float(20), Double(21), @SuppressWarnings("PMD")
	Boolean(30);

	private int value;

	StatisticValueType(int value) {
		this.value = value;
	}

	public int toInteger() {
		return value;
	}


}
