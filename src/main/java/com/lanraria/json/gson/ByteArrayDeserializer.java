/*
 * Gson deserializer that reads a JSON string and decodes it from Base64 with Android's default
 * flags; invalid Base64 makes Base64.decode throw IllegalArgumentException.
 */
package com.lanraria.json.gson;

import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ByteArrayDeserializer implements JsonDeserializer<byte[]> {

  @Override
  public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    String base64 = json.getAsJsonPrimitive().getAsString();
    return Base64.decode(base64, Base64.DEFAULT);
  }

}
