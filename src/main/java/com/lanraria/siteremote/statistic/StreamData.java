/*
 * Pairs a stream definition with its samples, in ascending timestamp order when StatisticManager
 * builds it.
 */
package com.lanraria.siteremote.statistic;

class StreamData {
  
  public final StreamDefinition StreamDefinition;
  public final StatisticSample[] Data;
  

  public StreamData(StreamDefinition streamDefinition, StatisticSample[] data) {
      StreamDefinition = streamDefinition;
      Data = data;
  }
}
