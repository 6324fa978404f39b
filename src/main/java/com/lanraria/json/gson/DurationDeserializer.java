/*
 * Gson deserializer that reads milliseconds as text, so both 1500 and "1500" give 1500 ms, while
 * 1.5 fails parsing and becomes JsonParseException.
 */
package com.lanraria.json.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.joda.time.Duration;

public class DurationDeserializer implements JsonDeserializer<Duration> {

  @Override
  public Duration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    long milliseconds;
    try {
      milliseconds = Long.parseLong(json.getAsJsonPrimitive().getAsString());
    } catch (NumberFormatException e) {
      throw new JsonParseException(e.getMessage(), e);
    }
    return new Duration(milliseconds);
  }

}
