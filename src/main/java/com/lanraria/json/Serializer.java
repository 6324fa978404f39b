/*
 * Writes an object graph as JSON text through one JSONStringer. Values the stringer accepts
 * directly are written as is, with null as JSON null; Iterables and arrays become JSON arrays
 * element by element, a Joda DateTime its epoch milliseconds, an enum its toString text, and any
 * other object a JSON object of its public instance fields, recursing into each value.
 */
package com.lanraria.json;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Serializer {

  private static void Serialize(Object value, JSONStringer stringer) throws JSONException,
      IllegalAccessException {
    if (value instanceof JSONArray || value instanceof JSONObject || value == null
        || value instanceof Boolean || value == JSONObject.NULL || value instanceof Number
        || value instanceof String) {
      stringer.value(value == null ? JSONObject.NULL : value);
    } else if (value instanceof Iterable<?>) {
      stringer.array();
      for (Object item : ((Iterable<?>) value)) {
        Serialize(item, stringer);
      }
      stringer.endArray();
    } else if (value instanceof DateTime) {
      DateTime dateTime = (DateTime) value;
      stringer.value(dateTime.getMillis());
    } else if (value instanceof Enum<?>) {
      stringer.value(value.toString());
    } else {
      Class<?> objectClass = value.getClass();
      if (objectClass.isArray()) {
        stringer.array();
        for (int i = 0; i < Array.getLength(value); i++) {
          Serialize(Array.get(value, i), stringer);
        }
        stringer.endArray();
      } else {
        Field[] fields = objectClass.getFields();

        stringer.object();
        for (Field field : fields) {
          // Static fields and the field named this$0 are skipped, so only per-instance public
          // fields become keys.
          if (!(field.getName().equals("this$0")) && !Modifier.isStatic(field.getModifiers())) {
            // Android reads public fields of private classes (Printing.Info); the JVM asks for this.
            field.setAccessible(true);
            Object fieldValue = field.get(value);
            stringer.key(field.getName());
            Serialize(fieldValue, stringer);
          }
        }
        stringer.endObject();
      }
    }
  }

  /**
   * Each call builds a new JSONStringer, so calls share no state.
   */
  public static String Serialize(Object value) throws JSONException, IllegalAccessException {
    JSONStringer stringer = new JSONStringer();
    Serialize(value, stringer);
    return stringer.toString();
  }

}
