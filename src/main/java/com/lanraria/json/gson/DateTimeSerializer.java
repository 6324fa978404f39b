/*
 * Gson serializer that writes a Joda DateTime as an ISO 8601 string via its Date form and
 * DateTimeConvert, the form DateTimeDeserializer reads back.
 */
package com.lanraria.json.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import com.lanraria.siteremote.DateTimeConvert;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class DateTimeSerializer implements JsonSerializer<DateTime> {

  @Override
  public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
    final String iso = DateTimeConvert.toISO8601String(src.toDate());
    return new JsonPrimitive(iso);
  }

}
