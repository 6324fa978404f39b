/*
 * Pairs a timestamp with a boxed value whose runtime type must match the stream's ValueType,
 * because StatisticManager casts it on storing.
 */
package com.lanraria.siteremote.statistic;

import org.joda.time.DateTime;

public class StatisticSample {
  public final DateTime TimeStamp;
  public final Object Value;


  public StatisticSample(StatisticSample sample) {
    if (sample == null) {
      throw new IllegalArgumentException("sample");
    }

    TimeStamp = sample.TimeStamp;
    Value = sample.Value;
  }

  public StatisticSample(DateTime timeStamp, Object value) {
    TimeStamp = timeStamp;
    Value = value;
  }
}
