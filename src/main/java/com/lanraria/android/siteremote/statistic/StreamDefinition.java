/*
 * Immutable stream description: the index stored with each row, the lookup name and the value
 * type.
 */
package com.lanraria.android.siteremote.statistic;

public class StreamDefinition {

	public final long Idx;
	public final String Name;
	public final StatisticValueType ValueType;
	
	public StreamDefinition( long idx, String name, StatisticValueType valueType) {
		this.Idx = idx;
		this.Name = name;
		this.ValueType = valueType;
	}
	
}
