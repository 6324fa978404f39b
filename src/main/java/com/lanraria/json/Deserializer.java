/*
 * Turns org.json values into typed Java objects by reflection. Deserialize parses text into a
 * JSONObject and passes it to ConvertToType, which recurses: a JSONObject becomes a new instance
 * whose public fields DeserializeJsonObject fills key by key, a JSONArray becomes a Java array, a
 * Number is narrowed or widened, and a String is parsed by ChangeToPrimitiveType. All members are
 * static and share no state.
 */
package com.lanraria.json;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deserializer {

  private Deserializer() {

  }

  /**
   * Parses a string into the boxed value of the requested primitive or wrapper type; any other
   * class gets the string back unchanged. Bad numbers throw NumberFormatException, anything but
   * "true" in any case gives false, and a char target takes only the first character, so "xyz"
   * gives 'x' and an empty string throws StringIndexOutOfBoundsException.
   */
  protected static Object ChangeToPrimitiveType(Class<?> primitiveClass, String value) {
    if (primitiveClass==int.class || primitiveClass==Integer.class)
      return Integer.parseInt(value);
    
    if (primitiveClass==float.class  || primitiveClass==Float.class)
      return Float.parseFloat(value);
    
    if (primitiveClass==boolean.class  || primitiveClass==Boolean.class)
      return Boolean.parseBoolean(value);
    
    if (primitiveClass==byte.class || primitiveClass==Byte.class)
      return Byte.parseByte(value);
    
    if (primitiveClass==short.class  || primitiveClass==Short.class)
      return Short.parseShort(value);
    
    if (primitiveClass==long.class || primitiveClass==Long.class)
      return Long.parseLong(value);
    
    if (primitiveClass==double.class  || primitiveClass==Double.class)
      return Double.parseDouble(value);
    
    if (primitiveClass==char.class  || primitiveClass==Character.class)
      return value.charAt(0);
    
    return value;
  }

  /**
   * The order of the checks decides the result: a String target returns the value as is, so a
   * String field keeps the literal text "null", while for every later target that text becomes
   * null.
   */
  protected static Object ConvertToType(Class<?> newClass, Object value)
      throws IllegalArgumentException, IllegalAccessException, InstantiationException,
      InvocationTargetException, NoSuchMethodException, SecurityException {
    // JSONObject.NULL maps to null for every target except Object, which receives the
    // JSONObject.NULL marker itself.
    if (value == null || (value == JSONObject.NULL && newClass != Object.class))
      return null;
    
    if (newClass == String.class)
      return value;
    
    if (value.getClass() == String.class && ((String) value).equals("null"))
      return null;
    
    if (newClass == Object.class)
      return value;
    
    // Boxed and primitive forms count as equal, so an Integer for an int field passes through,
    // while an Integer for a long field reaches the Number branch below.
    if (isEqualType(newClass, value.getClass()))
      return value;
    
    if (value.getClass() == JSONObject.class) {
      // The public no-argument constructor is called, so nested object types need a
      // public no-argument constructor.
      Constructor<?> constructor = newClass.getConstructor();
      Object newObject = constructor.newInstance();
      // DeserializeJsonObject calls back into ConvertToType for each field, so nested objects
      // convert to any depth.
      DeserializeJsonObject((JSONObject) value, newObject);
      return newObject;
    }

    // The value is cast to JSONArray, whose length fixes the new array's length; each element
    // converts by the component type, so [1, 2] for int[] gives {1, 2}.
    if (newClass.isArray()) {
      JSONArray jsonArray = (JSONArray) value;
      Class<?> elementType = newClass.getComponentType();

      Object newArray = Array.newInstance(elementType, jsonArray.length());
      for (int i = 0; i < jsonArray.length(); i++) {
        Object arrayElement = null;
        // An element that JSONArray.get cannot read is left null instead of aborting the whole
        // array.
        try {
          arrayElement = ConvertToType(elementType, jsonArray.get(i));
        } catch (JSONException e) {
        }
        Array.set(newArray, i, arrayElement);
      }

      return newArray;
    }
    
    // Any remaining non-String value is treated as a Number and narrowed as Java does: 2.7 to int
    // gives 2, 300 to byte gives 44, 65 to char gives 'A'.
    if (value.getClass() != String.class) {
      Number number = ((Number) value);
      
      if (newClass == int.class || newClass==Integer.class)
        return number.intValue();
      
      if (newClass == float.class  || newClass==Float.class)
        return number.floatValue();
      
      // Truncation comes first, so 2 gives true but 0.5 gives false.
      if (newClass == boolean.class  || newClass==Boolean.class)
        return number.intValue() != 0 ? true : false;
      
      if (newClass == byte.class  || newClass==Byte.class)
        return number.byteValue();
      
      if (newClass == short.class  || newClass==Short.class)
        return number.shortValue();
      
      if (newClass == long.class || newClass==Long.class)
        return number.longValue();
      
      if (newClass == double.class  || newClass==Double.class)
        return number.doubleValue();

      if (newClass == char.class  || newClass==Character.class)
        return (char) number.intValue();
    }
    
    return ChangeToPrimitiveType(newClass, (String) value);
  }

  /**
   * The text must hold a JSON object at the top level; malformed text throws JSONException before
   * any instance is built.
   */
  @SuppressWarnings("unchecked")
  public static <T> T Deserialize(Class<T> objectClass, String json)
      throws InstantiationException, IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException, JSONException {
    JSONObject jsonObject = new JSONObject(json);
    return (T) Deserialize(objectClass, (Object) jsonObject);
  }

  /**
   * Matches each JSON key case-sensitively against a public field, inherited ones included, and
   * converts the value to that field's declared type.
   */
  protected static void DeserializeJsonObject(JSONObject jsonObject, Object objectValue)
      throws IllegalArgumentException, IllegalAccessException, InstantiationException,
      InvocationTargetException, NoSuchMethodException, SecurityException {
    final Class<?> objectClass = objectValue.getClass();

    Iterator<?> iterator = jsonObject.keys();
    while (iterator.hasNext()) {
      String keyName = (String) iterator.next();

      try {
        Field field = objectClass.getField(keyName);

        Object fieldValue = null;
        // If reading the key throws JSONException the field is still set, to null.
        try {
          final Class<?> fieldClass = field.getType();
          fieldValue = ConvertToType(fieldClass, jsonObject.get(keyName));
        } catch (JSONException e) {
        }

        field.set(objectValue, fieldValue);
      } catch (NoSuchFieldException e) {
        // keys without a matching public field are skipped
      }
    }

  }

  /**
   * Same class, or primitive and wrapper forms of one type: int and Integer give true, int and
   * long give false.
   */
  protected static boolean isEqualType(Class<?> class1, Class<?> class2) {
    if (class1==class2)
      return true;
    
    if ((class1==int.class || class1==Integer.class) && (class2==int.class || class2==Integer.class))
      return true;
    
    if ((class1==float.class  || class1==Float.class) && (class2==float.class  || class2==Float.class))
      return true;
    
    if ((class1==boolean.class  || class1==Boolean.class) && (class2==boolean.class  || class2==Boolean.class))
      return true;
    
    if ((class1==byte.class || class1==Byte.class) && (class2==byte.class || class2==Byte.class))
      return true;
    
    if ((class1==short.class  || class1==Short.class) && (class2==short.class  || class2==Short.class))
      return true;
    
    if ((class1==long.class || class1==Long.class) && (class2==long.class || class2==Long.class))
      return true;
    
    if ((class1==double.class  || class1==Double.class) && (class2==double.class  || class2==Double.class))
      return true;
    
    if ((class1==char.class  || class1==Character.class) && (class2==char.class  || class2==Character.class))
      return true;

    return false;
  }

  /**
   * Entry for a value already parsed by org.json, such as a JSONArray, under the same conversion
   * rules.
   */
  public static Object Deserialize(Class<?> objectClass, Object jsonValue)
      throws InstantiationException, IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException {
    return ConvertToType(objectClass, jsonValue);
  }

}
