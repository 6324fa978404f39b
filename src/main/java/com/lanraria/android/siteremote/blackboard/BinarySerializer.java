/*
 * Converts objects to and from byte arrays. Boxed primitives, strings, Joda DateTime and Duration,
 * and boxed arrays of the primitives each get a fixed binary layout, and every other type falls
 * back to Java object serialization. The typed Serialize and Deserialize look the requested class
 * up in two static tables filled once at class load. Each table entry is a small adapter that
 * calls one of the static To or From helpers here. Writers go through From, which drives a
 * DataOutputStream, and readers wrap the buffer in a DataInputStream, so numbers are big-endian.
 * No layout carries a type tag or element count, so bytes must be read back with the same class
 * they were written with.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class BinarySerializer implements IBinarySerializer {

	/**
	 * Reader chosen by the exact class passed to Deserialize, not by a subtype; a class missing
	 * here goes through Java deserialization. The 19 entries fit in capacity 32 without rehashing
	 * under the default load factor.
	 */
	protected static final Map<Class<?>, Func<byte[], Object>> mk_ToTypes = new HashMap<Class<?>, Func<byte[], Object>>(
			32);
	/**
	 * Writer chosen by the declared class passed to Serialize, keyed like mk_ToTypes; the two
	 * tables must stay in step so that every layout written has a matching reader.
	 */
	protected static final Map<Class<?>, Func<Object, byte[]>> mk_FromTypes = new HashMap<Class<?>, Func<Object, byte[]>>(
			32);

	static {
		// Adding a type means registering a reader here and a matching writer in the second group
		// below.
		mk_ToTypes.put(Boolean.class, new BooleanReader());
		mk_ToTypes.put(Byte.class, new ByteReader());
		mk_ToTypes.put(Character.class, new CharReader());
		mk_ToTypes.put(Short.class, new ShortReader());
		mk_ToTypes.put(Integer.class, new IntReader());
		mk_ToTypes.put(Long.class, new LongReader());
		mk_ToTypes.put(String.class, new StringReader());
		mk_ToTypes.put(DateTime.class, new DateTimeReader());
		mk_ToTypes.put(Duration.class, new DurationReader());
		mk_ToTypes.put(Float.class, new FloatReader());
		mk_ToTypes.put(Double.class, new DoubleReader());
		mk_ToTypes.put(Boolean[].class, new BooleanArrayReader());
		mk_ToTypes.put(Byte[].class, new ByteArrayReader());
		mk_ToTypes.put(Character[].class, new CharArrayReader());
		mk_ToTypes.put(Short[].class, new ShortArrayReader());
		mk_ToTypes.put(Integer[].class, new IntArrayReader());
		mk_ToTypes.put(Long[].class, new LongArrayReader());
		mk_ToTypes.put(Float[].class, new FloatArrayReader());
		mk_ToTypes.put(Double[].class, new DoubleArrayReader());

		mk_FromTypes.put(Boolean.class, new BooleanWriter());
		mk_FromTypes.put(Byte.class, new ByteWriter());
		mk_FromTypes.put(Character.class, new CharWriter());
		mk_FromTypes.put(Short.class, new ShortWriter());
		mk_FromTypes.put(Integer.class, new IntWriter());
		mk_FromTypes.put(Long.class, new LongWriter());
		mk_FromTypes.put(String.class, new StringWriter());
		mk_FromTypes.put(DateTime.class, new DateTimeWriter());
		mk_FromTypes.put(Duration.class, new DurationWriter());
		mk_FromTypes.put(Float.class, new FloatWriter());
		mk_FromTypes.put(Double.class, new DoubleWriter());
		mk_FromTypes.put(Boolean[].class, new BooleanArrayWriter());
		mk_FromTypes.put(Byte[].class, new ByteArrayWriter());
		mk_FromTypes.put(Character[].class, new CharArrayWriter());
		mk_FromTypes.put(Short[].class, new ShortArrayWriter());
		mk_FromTypes.put(Integer[].class, new IntArrayWriter());
		mk_FromTypes.put(Long[].class, new LongArrayWriter());
		mk_FromTypes.put(Float[].class, new FloatArrayWriter());
		mk_FromTypes.put(Double[].class, new DoubleArrayWriter());
	}

	/**
	 * Closing the ObjectOutputStream also closes the caller's stream; o must be Serializable or
	 * writeObject throws NotSerializableException.
	 */
	protected void Serialize(OutputStream stream, Object o) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(stream);
		try {
			oos.writeObject(o);
		} finally {
			oos.close();
		}
	}

	/**
	 * Reads exactly one object and closes the given stream afterwards, including when readObject
	 * throws.
	 */
	protected Object Deserialize(InputStream stream) throws IOException,
			ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(stream);
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	/**
	 * Always uses Java serialization whatever the runtime type. Closing a ByteArrayOutputStream
	 * has no effect, so toByteArray still returns everything written.
	 */
	@Override
	public byte[] Serialize(Object o) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Serialize(stream, o);
		return stream.toByteArray();
	}

	@Override
	public Object Deserialize(byte[] buf) throws IOException,
			ClassNotFoundException {
		return Deserialize(new ByteArrayInputStream(buf));
	}

	/**
	 * The runtime class of o must be type or a subtype, otherwise IllegalArgumentException; a null
	 * o throws NullPointerException at getClass. The writer is picked by the declared type. For
	 * example, type Integer.class with 258 gives the four bytes 00 00 01 02. Type Number.class
	 * with the same value misses the table, so the value is Java-serialized instead.
	 */
	@Override
	public byte[] Serialize(Class<?> type, Object o) throws IOException {
		Class<?> clazz = o.getClass();
		if (clazz != type && !type.isAssignableFrom(clazz))
			throw new IllegalArgumentException();

		Func<Object, byte[]> func = mk_FromTypes.get(type);
		return func != null ? func.convert(o) : Serialize(o);
	}

	/**
	 * Table types are decoded directly and need no type check, since the reader builds an object
	 * of that class itself. Anything else is Java-deserialized first and then checked against
	 * type, throwing IllegalArgumentException on a mismatch.
	 */
	@Override
	public Object Deserialize(Class<?> type, byte[] buf) throws IOException,
			ClassNotFoundException {
		Func<byte[], Object> func = mk_ToTypes.get(type);
		if (func != null)
			return func.convert(buf);

		Object o = Deserialize(buf);
		Class<?> clazz = o.getClass();
		if (clazz != type && !type.isAssignableFrom(clazz))
			throw new IllegalArgumentException();
		return o;
	}

	/**
	 * Reads only the first byte, and any nonzero byte is true; extra bytes are ignored and an
	 * empty buffer throws EOFException.
	 */
	static Object ToBoolean(byte[] buf) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(buf);
		DataInputStream reader = new DataInputStream(stream);
		try {
			return reader.readBoolean();
		} finally {
			reader.close();
		}
	}

	/**
	 * An empty buffer throws ArrayIndexOutOfBoundsException; bytes after the first are ignored.
	 */
	static Object ToByte(byte[] buf) {
		return buf[0];
	}

	/**
	 * Reads the first two bytes as a big-endian char; a shorter buffer throws EOFException.
	 */
	static Object ToChar(byte[] buf) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(buf);
		DataInputStream reader = new DataInputStream(stream);
		try {
			return reader.readChar();
		} finally {
			reader.close();
		}
	}

	static Object ToInt16(byte[] buf) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(buf);
		DataInputStream reader = new DataInputStream(stream);
		try {
			return reader.readShort();
		} finally {
			reader.close();
		}
	}

	/**
	 * Reads the first four bytes big-endian, so 00 00 01 02 gives 258. Shorter buffers throw
	 * EOFException and longer ones are only partly read; the short, long, float and double readers
	 * work the same way with 2, 8, 4 and 8 bytes.
	 */
	static Object ToInt32(byte[] buf) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(buf);
		DataInputStream reader = new DataInputStream(stream);
		try {
			return reader.readInt();
		} finally {
			reader.close();
		}
	}

	static Object ToInt64(byte[] buf) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(buf);
		DataInputStream reader = new DataInputStream(stream);
		try {
			return reader.readLong();
		} finally {
			reader.close();
		}
	}

	static Object ToSingle(byte[] buf) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(buf);
		DataInputStream reader = new DataInputStream(stream);
		try {
			return reader.readFloat();
		} finally {
			reader.close();
		}
	}

	static Object ToDouble(byte[] buf) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(buf);
		DataInputStream reader = new DataInputStream(stream);
		try {
			return reader.readDouble();
		} finally {
			reader.close();
		}
	}

	/**
	 * Expects the two-byte length prefix and modified UTF-8 body written by FromString; a
	 * truncated buffer throws EOFException.
	 */
	static Object ToString(byte[] buf) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(buf);
		DataInputStream reader = new DataInputStream(stream);
		try {
			return reader.readUTF();
		} finally {
			reader.close();
		}
	}

	/**
	 * The value is the millisecond count stored by FromDateTime, rebuilt in the default time zone
	 * because the original zone is never written.
	 */
	static Object ToDateTime(byte[] buf) throws IOException {
		long ticks = (Long) ToInt64(buf);
		return new DateTime(ticks);
	}

	/**
	 * Rebuilds a Duration of the stored number of milliseconds.
	 */
	static Object ToTimeSpan(byte[] buf) throws IOException {
		long ticks = (Long) ToInt64(buf);
		return new Duration(ticks);
	}

	/**
	 * No count is stored, so it reads one byte per element until readBoolean fails at the end of
	 * the buffer. A capacity of buf.length therefore fits every element, and an empty buffer
	 * yields an empty array.
	 */
	static Object ToBooleanArray(byte[] buf) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(buf);
		DataInputStream reader = new DataInputStream(stream);
		try {
			List<Boolean> result = null;
			try {
				result = new ArrayList<Boolean>(buf.length);
				while (true) {
					result.add(reader.readBoolean());
				}
			} catch (IOException iex) {
				// Any IOException ends the loop; running off the end of the buffer is the normal
				// exit.
				return result.toArray(new Boolean[result.size()]); // expecting end of stream
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Boxes each byte as is; an empty buffer gives an empty array.
	 */
	static Object ToByteArray(byte[] buf) {
		Byte[] result = new Byte[buf.length];
		for (int i = 0; i != result.length; ++i) {
			result[i] = buf[i];
		}
		return result;
	}

	static Object ToCharArray(byte[] buf) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(buf);
		DataInputStream reader = new DataInputStream(stream);
		try {
			// The element count comes from the byte length at two bytes per char, so a 5-byte
			// buffer yields 2 chars and the last byte is ignored.
			Character[] result = new Character[buf.length >> 1];
			for (int i = 0; i != result.length; ++i) {
				result[i] = reader.readChar();
			}
			return result;
		} finally {
			reader.close();
		}
	}

	static Object ToInt16Array(byte[] buf) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(buf);
		DataInputStream reader = new DataInputStream(stream);
		try {
			// Two bytes per short; an odd trailing byte is ignored.
			Short[] result = new Short[buf.length >> 1];
			for (int i = 0; i != result.length; ++i) {
				result[i] = reader.readShort();
			}
			return result;
		} finally {
			reader.close();
		}
	}

	static Object ToInt32Array(byte[] buf) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(buf);
		DataInputStream reader = new DataInputStream(stream);
		try {
			// Four bytes per int, so 10 bytes yield 2 ints and the last 2 bytes are ignored.
			Integer[] result = new Integer[buf.length >> 2];
			for (int i = 0; i != result.length; ++i) {
				result[i] = reader.readInt();
			}
			return result;
		} finally {
			reader.close();
		}
	}

	static Object ToInt64Array(byte[] buf) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(buf);
		DataInputStream reader = new DataInputStream(stream);
		try {
			// Eight bytes per long; any remainder under eight bytes is ignored.
			Long[] result = new Long[buf.length >> 3];
			for (int i = 0; i != result.length; ++i) {
				result[i] = reader.readLong();
			}
			return result;
		} finally {
			reader.close();
		}
	}

	static Object ToSingleArray(byte[] buf) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(buf);
		DataInputStream reader = new DataInputStream(stream);
		try {
			// Four bytes per float, with the remainder ignored as for ints.
			Float[] result = new Float[buf.length >> 2];
			for (int i = 0; i != result.length; ++i) {
				result[i] = reader.readFloat();
			}
			return result;
		} finally {
			reader.close();
		}
	}

	static Object ToDoubleArray(byte[] buf) throws IOException {
		ByteArrayInputStream stream = new ByteArrayInputStream(buf);
		DataInputStream reader = new DataInputStream(stream);
		try {
			// Eight bytes per double, with the remainder ignored as for longs.
			Double[] result = new Double[buf.length >> 3];
			for (int i = 0; i != result.length; ++i) {
				result[i] = reader.readDouble();
			}
			return result;
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Runs writer against a DataOutputStream over an in-memory buffer. Closing it in finally also
	 * closes the ByteArrayOutputStream, which has no effect, so toByteArray afterwards still
	 * returns the written bytes.
	 */
	private static <T> byte[] From(T value, Action<T, DataOutputStream> writer) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(stream);
		try {
			writer.run(value, dos);
		} finally {
			dos.close();
		}
		stream.flush();
		return stream.toByteArray();		
	}

	static byte[] FromBoolean(Object value) throws IOException {
		return From((Boolean)value, new BooleanStreamWriter());
	}
	
	/**
	 * A single raw byte; a null value throws NullPointerException when unboxed.
	 */
	static byte[] FromByte(Object value) {
		return new byte[] { (Byte) value };
	}

	static byte[] FromChar(Object value) throws IOException {
		return From((Character)value, new CharStreamWriter());
	}

	static byte[] FromInt16(Object value) throws IOException {
		return From((Short)value, new ShortStreamWriter());
	}

	static byte[] FromInt32(Object value) throws IOException {
		return From((Integer)value, new IntStreamWriter());
	}

	static byte[] FromInt64(Object value) throws IOException {
		return From((Long)value, new LongStreamWriter());
	}

	static byte[] FromSingle(Object value) throws IOException {
		return From((Float)value, new FloatStreamWriter());
	}

	static byte[] FromDouble(Object value) throws IOException {
		return From((Double)value, new DoubleStreamWriter());
	}

	static byte[] FromString(Object value) throws IOException {
		return From((String)value, new StringStreamWriter());
	}

	/**
	 * Stores only getMillis as an 8-byte long, so neither zone nor chronology survives the round
	 * trip.
	 */
	static byte[] FromDateTime(Object value) throws IOException {
		return FromInt64(((DateTime)value).getMillis());
	}

	/**
	 * Stores the length in milliseconds as an 8-byte long.
	 */
	static byte[] FromTimeSpan(Object value) throws IOException {
		return FromInt64(((Duration)value).getMillis());
	}

	/**
	 * One byte per element with no count in front; ToBooleanArray reads until the buffer ends.
	 */
	static byte[] FromBooleanArray(Object value) throws IOException {
		return From((Boolean[])value, new BooleanArrayStreamWriter());
	}

	/**
	 * Unboxes each element into a plain byte array; a null element throws NullPointerException.
	 */
	static byte[] FromByteArray(Object value) {
		Byte[] bytes = (Byte[]) value;
		byte[] result = new byte[bytes.length];
		for (int i = 0; i != result.length; ++i) {
			result[i] = bytes[i];
		}
		return result;
	}
	
	/**
	 * Array writers put elements back to back with no count, and the readers derive the count from
	 * the buffer length.
	 */
	static byte[] FromCharArray(Object value) throws IOException {
		return From((Character[])value, new CharArrayStreamWriter());
	}

	static byte[] FromInt16Array(Object value) throws IOException {
		return From((Short[])value, new ShortArrayStreamWriter());
	}

	static byte[] FromInt32Array(Object value) throws IOException {
		return From((Integer[])value, new IntArrayStreamWriter());
	}

	static byte[] FromInt64Array(Object value) throws IOException {
		return From((Long[])value, new LongArrayStreamWriter());
	}

	static byte[] FromSingleArray(Object value) throws IOException {
		return From((Float[])value, new FloatArrayStreamWriter());
	}

	static byte[] FromDoubleArray(Object value) throws IOException {
		return From((Double[])value, new DoubleArrayStreamWriter());
	}
}
