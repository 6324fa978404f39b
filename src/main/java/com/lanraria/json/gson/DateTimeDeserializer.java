/*
 * Gson deserializer that parses an ISO 8601 JSON string through DateTimeConvert and wraps the Date
 * in a Joda DateTime in the default time zone. A ParseException is rethrown as JsonParseException
 * with the original as cause.
 */
package com.lanraria.json.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import com.lanraria.siteremote.DateTimeConvert;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;

public class DateTimeDeserializer implements JsonDeserializer<DateTime> {

  @Override
  public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    Date date;
    try {
      String jsonDate = json.getAsJsonPrimitive().getAsString();
      date = DateTimeConvert.fromISO8601String(jsonDate);
    } catch (ParseException e) {
      throw new JsonParseException(e.getMessage(), e);
    }
    return new DateTime(date);
  }

}
