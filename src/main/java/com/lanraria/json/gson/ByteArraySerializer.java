/*
 * Gson serializer that writes a byte array as a Base64 JSON string; the DEFAULT flag wraps lines
 * and adds a trailing newline, which ByteArrayDeserializer skips when decoding.
 */
package com.lanraria.json.gson;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ByteArraySerializer implements JsonSerializer<byte[]> {

  @Override
  public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
    String base64 = Base64.encodeToString(src, Base64.DEFAULT);
    return new JsonPrimitive(base64);
  }

}
