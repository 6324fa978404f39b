/*
 * Converts values to and from byte arrays. Boxed primitives, String, Joda DateTime and Duration,
 * and arrays of the boxed types get a compact fixed binary layout; every other type goes through
 * Java object serialization. The typed Serialize and Deserialize entry points look up the
 * requested class in two static tables of converters, and a miss falls through to the
 * ObjectOutputStream and ObjectInputStream path. Each fixed-layout writer runs a small action
 * against a DataOutputStream through the From helper, and each reader wraps the bytes in a
 * DataInputStream. No instance state is kept; the only shared data are the two tables, filled once
 * in static initializers and only read by the methods here. The bytes carry no type tag, so a
 * value must be read back with the same class it was written with.
 */
package com.lanraria.siteremote.blackboard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class BinarySerializer implements BinarySerializerInterface{

	/**
	 * Conversion that may fail with IOException; the two tables use it as byte[] to Object and
	 * Object to byte[].
	 */
	private interface Func<TIn, TOut>{
		TOut convert(TIn value) throws IOException;
	}

	/**
	 * Writes one value into a stream; From supplies a fresh DataOutputStream for each call.
	 */
	private interface Action<T1, T2>{
		void run(T1 value, T2 stream) throws IOException;
	}

	/**
	 * Reads exactly one object graph and then closes the ObjectInputStream, which also closes the
	 * stream passed in, so the caller gives up that stream.
	 */
	protected Object Deserialize(InputStream stream)
			throws StreamCorruptedException, IOException,
			ClassNotFoundException {
		ObjectInputStream objectStream = new ObjectInputStream(stream);
		try {
			return objectStream.readObject();
		} finally {
			objectStream.close();
		}
	}
	/**
	 * Closing the ObjectOutputStream flushes its buffered bytes into the given stream and closes
	 * that stream too, so the output is complete only after this returns.
	 */
	protected void Serialize(OutputStream stream, Object graph) throws IOException {
		ObjectOutputStream objectStream = new ObjectOutputStream(stream);
		try {
			objectStream.writeObject(graph);
		} finally {
			objectStream.close();
		}
	}
	/* (non-Javadoc)
	 * @see com.lanraria.siteremote.blackboard.BinarySerializerInterface#Deserialize(byte[])
	 */
	@Override
	public Object Deserialize(byte[] data) throws StreamCorruptedException, IOException, ClassNotFoundException{
		return Deserialize(new ByteArrayInputStream(data));
	}
	/* (non-Javadoc)
	 * @see com.lanraria.siteremote.blackboard.BinarySerializerInterface#Serialize(java.lang.Object)
	 */
	@Override
	public byte[] Serialize(Object value) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Serialize(stream, value);
		// Read only after the helper has closed, and thus flushed, the object stream; a
		// ByteArrayOutputStream still returns its contents after close.
		return stream.toByteArray();
	}
	/**
	 * Readers keyed by exact class, each turning the fixed binary layout back into a boxed value
	 * or array. The 19 entries stay under the resize threshold of 24 that the initial capacity of
	 * 32 gives with the default load factor.
	 */
	static protected final Map<Class<?>, Func<byte[], Object>> mk_ToTypes = new HashMap<Class<?>, BinarySerializer.Func<byte[], Object>>(32);
	static {
		mk_ToTypes.put(Boolean.class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToBoolean(data);}});
		mk_ToTypes.put(Byte.class, new Func<byte[], Object>() {@Override public Object convert(byte[] data) {return ToByte(data);}});
		mk_ToTypes.put(Character.class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToChar(data);} });
		mk_ToTypes.put(Short.class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToInt16(data);}});
		mk_ToTypes.put(Integer.class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToInt32(data);}});
		mk_ToTypes.put(Long.class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToInt64(data);}});
		mk_ToTypes.put(String.class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToString(data);}});
		mk_ToTypes.put(DateTime.class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToDateTime(data);}});
		mk_ToTypes.put(Duration.class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToTimeSpan(data);}});
		mk_ToTypes.put(Float.class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToSingle(data);}});
		mk_ToTypes.put(Double.class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToDouble(data);}});
		mk_ToTypes.put(Boolean[].class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToBooleanArray(data);}});
		mk_ToTypes.put(Byte[].class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToByteArray(data);}});
		mk_ToTypes.put(Character[].class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToCharArray(data);} });
		mk_ToTypes.put(Short[].class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToInt16Array(data);}});
		mk_ToTypes.put(Integer[].class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToInt32Array(data);}});
		mk_ToTypes.put(Long[].class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToInt64Array(data);}});
		mk_ToTypes.put(Float[].class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToSingleArray(data);}});
		mk_ToTypes.put(Double[].class, new Func<byte[], Object>(){@Override public Object convert(byte[] data) throws IOException {return ToDoubleArray(data);}});
	}
	/**
	 * Writers keyed by the same 19 classes as mk_ToTypes. A class present in one table and absent
	 * from the other would be written in one format and read in the other, so both must change
	 * together.
	 */
	static protected final Map<Class<?>, Func<Object, byte[]>> mk_FromTypes = new HashMap<Class<?>, BinarySerializer.Func<Object, byte[]>>(32);
	static {
		mk_FromTypes.put(Boolean.class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromBoolean(value);}});
		mk_FromTypes.put(Byte.class, new Func<Object, byte[]>() {@Override public byte[] convert(Object value) throws IOException {return FromByte(value);}});
		mk_FromTypes.put(Character.class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromChar(value);}});
		mk_FromTypes.put(Short.class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromInt16(value);}});
		mk_FromTypes.put(Integer.class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromInt32(value);}});
		mk_FromTypes.put(Long.class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromInt64(value);}});
		mk_FromTypes.put(String.class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromString(value);}});
		mk_FromTypes.put(DateTime.class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromDateTime(value);}});
		mk_FromTypes.put(Duration.class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromTimeSpan(value);}});
		mk_FromTypes.put(Float.class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromSingle(value);}});
		mk_FromTypes.put(Double.class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromDouble(value);}});
		mk_FromTypes.put(Boolean[].class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromBooleanArray(value);}});
		mk_FromTypes.put(Byte[].class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromByteArray(value);}});
		mk_FromTypes.put(Character[].class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromCharArray(value);}});
		mk_FromTypes.put(Short[].class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromInt16Array(value);}});
		mk_FromTypes.put(Integer[].class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromInt32Array(value);}});
		mk_FromTypes.put(Long[].class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromInt64Array(value);}});
		mk_FromTypes.put(Float[].class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromSingleArray(value);}});
		mk_FromTypes.put(Double[].class, new Func<Object, byte[]>(){@Override public byte[] convert(Object value) throws IOException {return FromDoubleArray(value);}});
	}
	/**
	 * True for the value types with a binary form of their own: the boxed primitives, String,
	 * DateTime, Duration and their arrays.
	 */
	public static boolean IsKnownType(Class<?> type) {
		// The lookup is an exact class match, so int.class, Object.class or Number.class give
		// false even for a value that is an Integer.
		return mk_FromTypes.containsKey(type);
	}

	/**
	 * Runs the action on a DataOutputStream over a fresh byte buffer and returns the bytes.
	 * Closing the data stream in finally flushes what it holds; if the action throws, the
	 * exception propagates and no bytes are returned. DataOutputStream writes big-endian, so an
	 * Integer 1 becomes 00 00 00 01.
	 */
	private static <T> byte[] From(T data, Action<T, DataOutputStream> action) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		try {
			action.run(data, dataStream);
		} finally {
			dataStream.close();
		}
		byteStream.flush();
		return byteStream.toByteArray();
	}
	/* (non-Javadoc)
	 * @see com.lanraria.siteremote.blackboard.BinarySerializerInterface#Deserialize(java.lang.Class, byte[])
	 */
	@Override
	public Object Deserialize(Class<?> type, byte[] data) throws IOException, ClassNotFoundException {
		// A known type is decoded from its fixed layout, with only the length handling each reader
		// does itself.
		Func<byte[], Object> func = mk_ToTypes.get(type);
		if (func != null)
			return func.convert(data);
		// Any other type must have been written by Java serialization. The decoded object's class
		// is checked afterwards: a stored ArrayList requested as List.class passes, while the same
		// bytes requested as Map.class throw IllegalArgumentException.
		Object value = Deserialize(data);
		Class<?> valueType = value.getClass();
		if (valueType != type && !type.isAssignableFrom(valueType))
			throw new IllegalArgumentException();
		return value;
	}
	/* (non-Javadoc)
	 * @see com.lanraria.siteremote.blackboard.BinarySerializerInterface#Serialize(java.lang.Class, java.lang.Object)
	 */
	@Override
	public byte[] Serialize(Class<?> type, Object value) throws IOException {
		// The value must be an instance of the declared type, and this is checked before any
		// conversion; a null value fails here with NullPointerException from getClass.
		Class<?> valueType = value.getClass();
		if (valueType != type && !type.isAssignableFrom(valueType))
			throw new IllegalArgumentException();
		// The converter is chosen by the declared type, not by the value's class.
		// Serialize(Integer.class, 5) yields the four bytes 00 00 00 05, while
		// Serialize(Number.class, 5) falls to Java serialization; only a Deserialize call with the
		// matching class reads each back.
		Func<Object, byte[]> func = mk_FromTypes.get(type);
		if (func != null)
			return func.convert(value);
		return Serialize(value);
	}

	/**
	 * One byte: 1 for true and 0 for false, as writeBoolean writes it.
	 */
	private static byte[] FromBoolean(Object value) throws IOException {
		return From((Boolean)value, new Action<Boolean, DataOutputStream>(){
			@Override
			public void run(Boolean value, DataOutputStream stream) throws IOException {
				stream.writeBoolean(value);
			}});
	}
	/**
	 * Reads the first byte only, and any non-zero byte gives true; an empty array raises
	 * EOFException.
	 */
	private static Object ToBoolean(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			return dataStream.readBoolean();
		}finally {
			dataStream.close();
		}
	}
	/**
	 * Copied directly without a stream, one byte per value.
	 */
	private static byte[] FromByte(Object value) {
			return new byte[]{((Byte)value)};
	}
	/**
	 * Only the first byte is used and extra bytes are ignored; an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Object ToByte(byte[] data) {
		return data[0];
	}

	/**
	 * Two bytes, the UTF-16 code unit with its high byte first.
	 */
	private static byte[] FromChar(Object value) throws IOException {
		return From((Character)value, new Action<Character, DataOutputStream>(){
			@Override
			public void run(Character value, DataOutputStream stream) throws IOException {
				stream.writeChar(value);
			}});
	}
	private static Object ToChar(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			return dataStream.readChar();
		}finally {
			dataStream.close();
		}
	}
	/**
	 * Stores only the instant, as milliseconds since the epoch in eight bytes; the time zone and
	 * chronology are not written.
	 */
	private static byte[] FromDateTime(Object value) throws IOException {
		return FromInt64(((DateTime)value).getMillis());
	}
	/**
	 * new DateTime(long) places the instant in the JVM default time zone with ISO chronology. A
	 * value written in another zone reads back with the same instant but not the same zone.
	 */
	private static Object ToDateTime(byte[] data) throws IOException {
		long millis = (Long)ToInt64(data);
		return new DateTime(millis);
	}
	/**
	 * Eight bytes holding the IEEE 754 bit pattern of the value.
	 */
	private static byte[] FromDouble(Object value) throws IOException {
		return From((Double)value, new Action<Double, DataOutputStream>(){
			@Override
			public void run(Double value, DataOutputStream stream) throws IOException {
				stream.writeDouble(value);
			}});
	}
	private static Object ToDouble(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			return dataStream.readDouble();
		}finally {
			dataStream.close();
		}
	}
	private static byte[] FromInt16(Object value) throws IOException {
		return From((Short)value, new Action<Short, DataOutputStream>(){
			@Override
			public void run(Short value, DataOutputStream stream) throws IOException {
				stream.writeShort(value);
			}});
	}
	private static Object ToInt16(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			return dataStream.readShort();
		}finally {
			dataStream.close();
		}
	}
	private static byte[] FromInt32(Object value) throws IOException {
		return From((Integer)value, new Action<Integer, DataOutputStream>(){
			@Override
			public void run(Integer value, DataOutputStream stream) throws IOException {
				stream.writeInt(value);
			}});
	}
	private static Object ToInt32(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			return dataStream.readInt();
		}finally {
			dataStream.close();
		}
	}
	/**
	 * Also the writer for DateTime and Duration, which pass their millisecond counts through it.
	 */
	private static byte[] FromInt64(Object value) throws IOException {
		return From((Long)value, new Action<Long, DataOutputStream>(){
			@Override
			public void run(Long value, DataOutputStream stream) throws IOException {
				stream.writeLong(value);
			}});
	}
	/**
	 * Reads the first eight bytes; fewer raise EOFException and more are ignored.
	 */
	private static Object ToInt64(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			return dataStream.readLong();
		}finally {
			dataStream.close();
		}
	}
	private static byte[] FromSingle(Object value) throws IOException {
		return From((Float)value, new Action<Float, DataOutputStream>(){
			@Override
			public void run(Float value, DataOutputStream stream) throws IOException {
				stream.writeFloat(value);
			}});
	}
	private static Object ToSingle(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			return dataStream.readFloat();
		}finally {
			dataStream.close();
		}
	}
	/**
	 * Writes the string as one or more writeUTF records, each a two-byte length followed by
	 * modified UTF-8 bytes.
	 */
	private static byte[] FromString(Object value) throws IOException {
		return From((String)value, new Action<String, DataOutputStream>(){
			@Override
			public void run(String value, DataOutputStream stream) throws IOException {
				// 64 * 256 is 16384 characters. Modified UTF-8 needs at most three bytes per char,
				// so a chunk is at most 49152 bytes, within the 65535-byte limit of writeUTF that
				// a longer string could exceed.
				if (value != null && value.length() > 64 * 256) {
					// A 40000-char string is written as chunks of 16384, 16384 and 7232
					// characters. Setting value to null after the last remainder is written ends
					// the loop.
					for (;value != null;) {
						String pre;
						if (value.length() > 64 * 256) {
							pre = value.substring(0, 64 * 256);
							value = value.substring(64 * 256);
						}
						else {
							pre = value;
							value = null;
						}
						stream.writeUTF(pre);
					}
				}
				else
					stream.writeUTF(value);
			}});
	}
	/**
	 * Reads one record, then appends further records while bytes remain, which rejoins the chunks
	 * FromString produced. A string of 16384 chars or fewer is a single record, and the loop does
	 * not run.
	 */
	private static Object ToString(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			String result = dataStream.readUTF();
			for (;dataStream.available() > 0;) {
				result += dataStream.readUTF();
			}
			return result;
		}finally {
			dataStream.close();
		}
	}
	/**
	 * The length in milliseconds, eight bytes, in the same layout as a Long.
	 */
	private static byte[] FromTimeSpan(Object value) throws IOException {
		return FromInt64(((Duration) value).getMillis());
	}
	private static Object ToTimeSpan(byte[] data) throws IOException {
		long millis = (Long)ToInt64(data);
		return new Duration(millis);
	}

	/**
	 * No length prefix is written; the element count is recovered from the byte count, one byte
	 * per element.
	 */
	private static byte[] FromBooleanArray(Object value) throws IOException {
		return From((Boolean[])value, new Action<Boolean[], DataOutputStream>(){
			@Override
			public void run(Boolean[] values, DataOutputStream stream) throws IOException {
				for (Boolean value : values)
					stream.writeBoolean(value);
			}});
	}
	/**
	 * Each byte gives one element, so a capacity of data.length avoids regrowth.
	 */
	private static Object ToBooleanArray(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		List<Boolean> result = new ArrayList<>(data.length);
		try {
			// Reads until the stream runs out; the EOFException at the end is caught below and
			// ends the loop.
			for(;;)
				result.add(dataStream.readBoolean());
		}
		catch (IOException e) {
			// end of data reached
		}
		finally {
			dataStream.close();
		}
		// An empty input gives an empty array.
		return result.toArray(new Boolean[result.size()]);
	}
	/**
	 * Each element is unboxed into the byte at the same position, the layout ToByteArray reverses.
	 */
	private static byte[] FromByteArray(Object value){
		Byte[] values = (Byte[])value;
		byte[] result = new byte[values.length];
		for (int index = 0; index != values.length; ++index)
			result[index] = values[index];
		return result;
	}
	/**
	 * Each byte is boxed at the same position, so the result always has exactly data.length
	 * elements.
	 */
	private static Object ToByteArray(byte[] data) {
		Byte[] result = new Byte[data.length];
		for (int index = 0; index != data.length; ++index)
			result[index] = data[index];
		return result;
	}
	/**
	 * Two bytes per element and no count, so ToCharArray recovers the length from the byte count.
	 */
	private static byte[] FromCharArray(Object value) throws IOException {
		return From((Character[])value, new Action<Character[], DataOutputStream>(){
			@Override
			public void run(Character[] values, DataOutputStream stream) throws IOException {
				for (Character value : values)
					stream.writeChar(value);
			}});
	}
	private static Object ToCharArray(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			// Two bytes per char, so 10 bytes give 5 elements; an odd trailing byte is left
			// unread, as when 7 bytes give 3 elements.
			int length = data.length >> 1;
			Character[] result = new Character[length];
			for (int index = 0; index != length; ++index)
				result[index] = dataStream.readChar();
			return result;
		}finally {
			dataStream.close();
		}
	}
	/**
	 * Two bytes per element, high byte first, with no count.
	 */
	private static byte[] FromInt16Array(Object value) throws IOException {
		return From((Short[])value, new Action<Short[], DataOutputStream>(){
			@Override
			public void run(Short[] values, DataOutputStream stream) throws IOException {
				for (Short value : values)
					stream.writeShort(value);
			}});
	}
	private static Object ToInt16Array(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			// Two bytes per short, with the same rounding down as for chars.
			int length = data.length >> 1;
			Short[] result = new Short[length];
			for (int index = 0; index != length; ++index)
				result[index] = dataStream.readShort();
			return result;
		}finally {
			dataStream.close();
		}
	}
	/**
	 * Four bytes per element with no count, so 3 values give 12 bytes.
	 */
	private static byte[] FromInt32Array(Object value) throws IOException {
		return From((Integer[])value, new Action<Integer[], DataOutputStream>(){
			@Override
			public void run(Integer[] values, DataOutputStream stream) throws IOException {
				for (Integer value : values)
					stream.writeInt(value);
			}});
	}
	private static Object ToInt32Array(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			// Four bytes per int, so 12 bytes give 3 elements; up to three leftover bytes are
			// ignored.
			int length = data.length >> 2;
			Integer[] result = new Integer[length];
			for (int index = 0; index != length; ++index)
				result[index] = dataStream.readInt();
			return result;
		}finally {
			dataStream.close();
		}
	}
	/**
	 * Eight bytes per element with no count.
	 */
	private static byte[] FromInt64Array(Object value) throws IOException {
		return From((Long[])value, new Action<Long[], DataOutputStream>(){
			@Override
			public void run(Long[] values, DataOutputStream stream) throws IOException {
				for (Long value : values)
					stream.writeLong(value);
			}});
	}
	private static Object ToInt64Array(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			// Eight bytes per long, so 17 bytes give 2 elements and the last byte is unread.
			int length = data.length >> 3;
			Long[] result = new Long[length];
			for (int index = 0; index != length; ++index)
				result[index] = dataStream.readLong();
			return result;
		}finally {
			dataStream.close();
		}
	}
	/**
	 * Four bytes per element, each the IEEE 754 single-precision bit pattern.
	 */
	private static byte[] FromSingleArray(Object value) throws IOException {
		return From((Float[])value, new Action<Float[], DataOutputStream>(){
			@Override
			public void run(Float[] values, DataOutputStream stream) throws IOException {
				for (Float value : values)
					stream.writeFloat(value);
			}});
	}
	private static Object ToSingleArray(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			// Four bytes per float, rounded down as with ints.
			int length = data.length >> 2;
			Float[] result = new Float[length];
			for (int index = 0; index != length; ++index)
				result[index] = dataStream.readFloat();
			return result;
		}finally {
			dataStream.close();
		}
	}
	/**
	 * Eight bytes per element, each the IEEE 754 double-precision bit pattern, with no count.
	 */
	private static byte[] FromDoubleArray(Object value) throws IOException {
		return From((Double[])value, new Action<Double[], DataOutputStream>(){
			@Override
			public void run(Double[] values, DataOutputStream stream) throws IOException {
				for (Double value : values)
					stream.writeDouble(value);
			}});
	}
	private static Object ToDoubleArray(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			// Eight bytes per double, so 16 bytes give 2 elements and an empty input gives an
			// empty array.
			int length = data.length >> 3;
			Double[] result = new Double[length];
			for (int index = 0; index != length; ++index)
				result[index] = dataStream.readDouble();
			return result;
		}finally {
			dataStream.close();
		}
	}
}
