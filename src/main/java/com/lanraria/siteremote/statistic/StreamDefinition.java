/*
 * Describes one stream: the Idx stored in the database, the lookup Name, and its samples'
 * ValueType.
 */
package com.lanraria.siteremote.statistic;

public class StreamDefinition {
  public final long Idx;
  public final String Name;
  public final StatisticValueType ValueType;

  public StreamDefinition(long idx, String name, StatisticValueType valueType) {
    Idx = idx;
    Name = name;
    ValueType = valueType;
  }
}
