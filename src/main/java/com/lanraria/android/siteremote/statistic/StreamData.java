/*
 * Pairs one stream definition with its samples, as read from storage or sliced for sending.
 */
package com.lanraria.android.siteremote.statistic;

class StreamData {

	public final StreamDefinition StreamDefinition;
	public final StatisticSample[] Data;

	public StreamData(StreamDefinition definition, StatisticSample[] data ) {
	
		this.StreamDefinition = definition;
		this.Data = data;
	}
	
}
