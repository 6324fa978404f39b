package com.lanraria.android.siteremote.blackboard;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Blackboard backed by an SQLite database.
 */
public abstract class BlackboardBase implements IBlackboard {
	
	public static final String SystemPath = "__internal.";
	public static final String SyncVersionKeyBase = SystemPath + "SyncVersion.";
	

	protected static final Class<?>[] mk_TypeTable;
	protected static final byte mc_NullObjectType = (byte) 0xFF;
	protected static final byte mc_ObjectType = (byte) 0x0D;
	public static final char[] WildcardChars = new char[] { '*', '?' };

	/**
	 * Returns the same array, unchanged.
	 */
	public static byte[] CompressData(byte[] data) {
		return data;
	}
	
	/// <summary>
	/// Returns the data unchanged; no decompression is applied.
	/// </summary>
	/// <param name="data">The data.</param>
	public static byte[] DecompressData(byte[] data) {
		return data;
	}
	
	static {
		// Each index is the type code stored with a value, and MapTypeToCode looks it up by
		// position, so existing entries must keep their slots. Unset slots and slots 9 and 13 stay
		// null.
		mk_TypeTable = new Class<?>[32];
		mk_TypeTable[0] = String[].class;
		mk_TypeTable[1] = byte[].class;
		mk_TypeTable[2] = Byte.class;
		mk_TypeTable[3] = Boolean.class;
		// A null slot makes DeserializeValue call the untyped Deserialize(data).
		mk_TypeTable[9] = null;
		mk_TypeTable[6] = DateTime.class;
		mk_TypeTable[17] = Duration.class;
		mk_TypeTable[7] = Float.class;
		mk_TypeTable[8] = Double.class;
		mk_TypeTable[10] = Short.class;
		mk_TypeTable[11] = Integer.class;
		mk_TypeTable[12] = Long.class;
		// Slot 13 equals mc_ObjectType, the code for any class not listed, so it must stay null
		// for those values to read back untyped.
		mk_TypeTable[13] = null;
		mk_TypeTable[16] = String.class;
		mk_TypeTable[21] = boolean[].class;
		mk_TypeTable[22] = short[].class;
		mk_TypeTable[23] = int[].class;
		mk_TypeTable[24] = long[].class;
		mk_TypeTable[25] = float[].class;
		mk_TypeTable[26] = double[].class;
		mk_TypeTable[30] = DateTime[].class;
		mk_TypeTable[31] = Duration[].class;
	}

	/// <summary>
	/// Determines whether the specified string is *.
	/// </summary>
	/// <param name="str">The string.</param>
	/// <returns></returns>
	protected static boolean IsStar(String str) {
		// The string must be non-null. Only the exact one-character string "*" counts.
		return ((str.length() == 1) && (str.charAt(0) == WildcardChars[0]));
	}

	/// <summary>
	/// Maps the type of a value to its TypeCode.
	/// </summary>
	/// <param name="value">The value.</param>
	/// <returns></returns>
	protected static byte MapTypeToCode(Object value) {
		if (value == null)
			return mc_NullObjectType;
		
		Class<?> type = value.getClass();
		// The match is by exact class, because Class equality does not cover subclasses. Integer
		// gives 11 and String[] gives 0, while an ArrayList is not listed and gets 13. Null slots
		// never match a non-null class.
		int index = Arrays.asList(mk_TypeTable).indexOf(type);
		if (index == -1)
			index = mc_ObjectType;
		return (byte)index;
	}

	protected final String keyPrefix;

	/// <summary>
	/// Gets the db helper.
	/// </summary>
	/// <value>
	/// The db helper.
	/// </value>
	protected final SQLiteOpenHelper dbHelper;
	
	/// <summary>
	/// Gets the serializer factory.
	/// </summary>
	/// <value>
	/// The serializer factory.
	/// </value>
	protected final ISerializerFactory serializerFactory;

	public BlackboardBase(SQLiteOpenHelper helper, String keyPrefix, ISerializerFactory serializerFactory) {
		if (helper == null)
			throw new IllegalArgumentException("helper is null");
		if (serializerFactory == null)
			throw new IllegalArgumentException("ak_SerializerFactory");

		dbHelper = helper;
		this.serializerFactory = serializerFactory;
		// An empty prefix is stored as null, so every prefix check only needs to test for null.
		if ((keyPrefix == null) || keyPrefix.isEmpty())
			this.keyPrefix = null;
		else
			this.keyPrefix = keyPrefix;
	}

	/// <summary>
	/// Converts the search pattern.
	/// </summary>
	/// <param name="pattern">The pattern.</param>
	/// <param name="hasWilcard">Receives whether the pattern has a wildcard.</param>
	/// <param name="retIsStar">Receives whether the pattern is *.</param>
	/// <returns></returns>
	protected String ConvertSearchPattern(String pattern, Ref<Boolean> hasWilcard, Ref<Boolean> retIsStar) {
		String retPattern;
		// This is a reference comparison. The branch runs when pattern is the same object as
		// keyPrefix, or when both are null.
		if ((keyPrefix == pattern)) {
			retIsStar.set(false);
			hasWilcard.set(false);
			if (keyPrefix == null)
				retPattern = null;
			else {
				// Matching the bare prefix is a LIKE on prefix plus "%", so it reports a wildcard
				// even though the caller passed none.
				hasWilcard.set(true);
				retPattern = keyPrefix + "%";
			}
		} else {
			retIsStar.set(false);
			hasWilcard.set((pattern != null) && (StringUtils.indexOfAny(pattern, WildcardChars) != -1));
			if (hasWilcard.get()) {
				retIsStar.set(IsStar(pattern));
				// A lone "*" is returned unconverted so the caller can detect it through retIsStar
				// rather than matching on the pattern.
				if (!retIsStar.get()) {
					retPattern = pattern;

					// escape LIKE specials with '/', transform *(WildcardChars[0]) and ?(WildcardChars[1]) into % and _
					retPattern = StringUtils.replace(retPattern, "/", "//");
					retPattern = StringUtils.replace(retPattern, "%", "/%");
					retPattern = StringUtils.replace(retPattern, "_", "/_");
					retPattern = StringUtils.replace(retPattern, "[", "/[");
					// WildcardChars[0] and [1] are addressed by position, so that array's order
					// must stay '*' then '?'.
					retPattern = StringUtils.replaceChars(retPattern, WildcardChars[0], '%');
					retPattern = StringUtils.replaceChars(retPattern, WildcardChars[1], '_');
				} else
					retPattern = pattern;
			}
			else
				retPattern = pattern;
		}

		return retPattern;
	}
	
	/// <summary>
	/// Gets the connection.
	/// </summary>
	/// <value>
	/// The connection.
	/// </value>
	protected DbSession Connect() {
		return new DbSession(this);
	}

	/// <summary>
	/// Opens the connection.
	/// </summary>
	/// <returns></returns>
	protected SQLiteDatabase OpenConnection() {
		return dbHelper.getWritableDatabase();
	}

	/// <summary>
	/// Removes the value and date specified by the key.
	/// </summary>
	/// <param name="key">The key.</param>
	/// <param name="makeAbsolute">if set to <c>true</c> the key prefix is prepended to the key.</param>
	public void Remove(String key, boolean makeAbsolute) {
		if (makeAbsolute)
			key = ToAbsoluteKey(key);
		if (key == null)
			throw new IllegalArgumentException("key");
		DbSession session = Connect();
		try {
			session.getConnection().execSQL(CreateDeleteCommand(key));
		} finally {
			session.Close();
		}
	}

	/// <summary>
	/// Converts a key to the absolute key.
	/// </summary>
	/// <param name="key">The key.</param>
	/// <returns></returns>
	private String ToAbsoluteKey(String key) {
		// A null key with a prefix yields the prefix alone, so FindAll(null) and RemoveAll(null)
		// cover the whole prefix instead of throwing.
		if (keyPrefix != null)
			if (key == null)
				return keyPrefix;
			else
				return keyPrefix + key;
		return key;
	}

	/// <summary>
	/// Converts a key to the relative key.
	/// </summary>
	/// <param name="key">The key.</param>
	/// <returns></returns>
	private String ToRelativeKey(String key) {
		// The key must start with keyPrefix, because the first keyPrefix.length() characters are
		// cut without checking them.
		if (keyPrefix != null)
			return key.substring(keyPrefix.length());
		return key;
	}

	/// <summary>
	/// Tries to get the value and date specified with key.
	/// </summary>
	/// <param name="key">The key.</param>
	/// <param name="makeAbsolute">if set to <c>true</c> the key prefix is prepended to the key.</param>
	/// <param name="outVal">Receives the item.</param>
	/// <returns></returns>
	private boolean TryGet(String key, boolean makeAbsolute, Ref<Expirable> outVal) {
		boolean found;
		if (makeAbsolute)
			key = ToAbsoluteKey(key);
		if (key == null)
			throw new IllegalArgumentException("key");

		IBinarySerializer serializer = serializerFactory.Create();
		try {
			DbSession session = Connect();
			try {
				Cursor reader;

				String cmd = CreateSelectValueCommand(key);

				// An empty command from the subclass means the lookup is impossible, which is
				// reported as not found rather than as an error.
				if (!StringUtils.isEmpty(cmd)) {
					reader = session.getConnection().rawQuery(cmd, null);

					try {
						if (reader.moveToFirst()) {
							found = true;
							outVal.set(GetItemFromReader(reader, serializer));
						} else {
							found = false;
							outVal.set(null);
						}
					} finally {
						reader.close();
					}
				} else {
					found = false;
					outVal.set(null);
				}
			} finally {
				session.Close();
			}
		} catch (Throwable ex) {
			// Any failure is reported as "not found"
			found = false;
			outVal.set(null);
		}
		return found;
	}

	/// <summary>
	/// Serialize value
	/// </summary>
	/// <param name="keyType">Binary type code. Null value holds type code 255.</param>
	/// <param name="value">Actual object to write</param>
	/// <param name="serializer">Serializer</param>
	/// <returns></returns>
	@SneakyThrows
	protected byte[] SerializeValue(Ref<Byte> keyType, Object value,
			IBinarySerializer serializer) {
		byte[] binValue;

		keyType.set(MapTypeToCode(value));
		if (keyType.get() == mc_NullObjectType) {
			binValue = null;
		} else {
			try {
				// Listed types are serialized with their class so they can be read back by type
				// code. Code 13 uses the untyped call.
				if (keyType.get() != mc_ObjectType)
					binValue = serializer.Serialize(value.getClass(), value);
				else
					binValue = serializer.Serialize(value);
			} catch (Exception e) {
				throw new BlackboardException(
						"Could not serialize this value: " + e.getMessage(), e);
			}
		}

		return binValue;
	}

	/// <summary>
	/// Deserializes a value.
	/// </summary>
	/// <param name="typeCode">The type code.</param>
	/// <param name="data">The data.</param>
	/// <param name="serializer">The serializer.</param>
	/// <returns></returns>
	protected Object DeserializeValue(byte typeCode, byte[] data,
			IBinarySerializer serializer) throws BlackboardException {
		byte itypeCode;
		// Codes greater than the table length (32) fall back to slot 13, so they are read untyped.
		if (typeCode > mk_TypeTable.length)
			itypeCode = 13;
		else
			itypeCode = (byte) typeCode;
		Class<?> type = mk_TypeTable[itypeCode];
		try {
			if (type != null)
				return serializer.Deserialize(type, data);
			else
				return serializer.Deserialize(data);
		} catch (Exception e) {
			throw new BlackboardException("Could not deserialize a value: "
					+ e.getMessage(), e);
		}
	}

	/// <summary>
	/// Gets the key from reader.
	/// </summary>
	/// <param name="cursor">The reader.</param>
	/// <returns></returns>
	protected String GetKeyFromReader(Cursor cursor) {
		return ToRelativeKey(cursor.getString(0));
	}

	/// <summary>
	/// Gets the item from reader.
	/// </summary>
	/// <param name="reader">The reader.</param>
	/// <param name="serializer">The serializer.</param>
	/// <returns></returns>
	protected Expirable GetItemFromReader(Cursor reader,
			IBinarySerializer serializer) throws BlackboardException {
		// Expected column layout: 0 key, 1 data blob, 2 type code, 3 expiration in epoch
		// milliseconds. TryGetChanges also reads 4, the row version.
		byte typeCode = (byte) reader.getInt((2));

		DateTime expirationTime = new DateTime(reader.getLong((3)));
		Expirable item;
		// For null values the blob column is never read.
		if (typeCode == mc_NullObjectType) {
			item = new Expirable(null, expirationTime);
		} else {
			Object value = DeserializeValue(typeCode, reader.getBlob((1)), serializer);
			item = new Expirable(value, expirationTime);
		}

		return item;
	}

	/// <summary>
	/// Gets the pair from reader.
	/// </summary>
	/// <param name="reader">The reader.</param>
	/// <param name="serializer">The serializer.</param>
	/// <returns></returns>
	protected BlackboardPair GetPairFromReader(Cursor reader,
			IBinarySerializer serializer) throws BlackboardException {
		return new BlackboardPair(GetKeyFromReader(reader), GetItemFromReader(
				reader, serializer));
	}

	/// <summary>
	/// Actual code to run when InsertOrUpdate fails
	/// </summary>
	/// <param name="key">Key to write</param>
	/// <param name="data">Value to persist</param>
	/// <param name="typeCode">Type code of the value</param>
	/// <param name="expiration">Storage expiration time, will be persisted.</param>
	/// <param name="originalEx">The exception raised by InsertOrUpdate</param>
	@SneakyThrows
	protected void OnInsertFailed(String key, byte[] data, byte typeCode,
			DateTime expiration, Exception originalEx) {
		// By default the exception is always rethrown, unwrapped if it is already a
		// BlackboardException. @SneakyThrows lets it pass without a throws clause.
		throw (originalEx instanceof BlackboardException) ? ((BlackboardException) originalEx)
				: new BlackboardException(originalEx.getMessage(), originalEx);
	}

	@Override
	public boolean TryGetAppliedVersion(Ref<Long> appliedVersion) {
		Ref<Expirable> item = new Ref<Expirable>(null);
		// Each prefix has its own version row. It lives outside the prefix, which is why
		// makeAbsolute is false. A null prefix makes the key end in "null" through string
		// concatenation.
		String key = SyncVersionKeyBase + keyPrefix;
		if (!TryGet(key, false, item)) {
			// -1 means no version has been applied yet.
			appliedVersion.set((long) -1);
			return false;
		} else {
			appliedVersion.set((Long) item.get().Value);
			return true;
		}
	}

	@Override
	public void RemoveAppliedVersion() {
		String key = SyncVersionKeyBase + keyPrefix;
		this.Remove(key, false);
	}

	public boolean TryGetChanges(Long appliedVersion, Ref<Long> actualVersion,
			Ref<Collection<BlackboardPair>> changes) {
		actualVersion.set((long) -1);

		IBinarySerializer serializer = this.serializerFactory.Create();
		DbSession session = Connect();
		List<BlackboardPair> changesLocal = new ArrayList<BlackboardPair>();
		try {
			BlackboardPair bpEntry;

			String cmd = CreateSelectChangesCommand(this.keyPrefix, appliedVersion);
			Cursor reader = session.getConnection().rawQuery(cmd, null);

			try {
				if (reader.moveToFirst()) {
					do {
						try {
							bpEntry = GetPairFromReader(reader, serializer);
							changesLocal.add(bpEntry);

							// actualVersion becomes the highest version among rows that were read
							// successfully. A row that fails to deserialize is logged and skipped,
							// and it does not raise the version.
							long rowVersion = reader.getLong(4);
							if (rowVersion > actualVersion.get())
								actualVersion.set(rowVersion);
						} catch (Exception deserializationEx) {
							android.util.Log.d("SiteRemote Client",
									"Blackboard: Exception in TryGetChanges: "
											+ deserializationEx.getMessage());
						}
					} while (reader.moveToNext());
				}
			} finally {
				reader.close();
			}
			// With no changes, the current maximum version is still reported so the caller can
			// move forward. It stays -1 if that query returns no row.
			if (changesLocal.size() == 0) {
				String sCmd = CreateMaxVersionCommand(this.keyPrefix);
				reader = session.getConnection().rawQuery(sCmd, null);
				try {
					if (reader.moveToFirst())
						actualVersion.set(reader.getLong(0));
				} finally {
					reader.close();
				}
			}
		} finally {
			session.Close();
		}
		changes.set(changesLocal);
		// True only when at least one pair was read.
		return changesLocal.size() != 0 ? true : false;
	}

	@Override
	public void ApplyChanges(long appliedVersion, Iterable<BlackboardPair> changes)
			throws BlackboardException {
		IBinarySerializer serializer = this.serializerFactory.Create();

		String key;
		Expirable itemValue;
		DbSession session = Connect();

		try {
			// The changes and the new applied version are written in one transaction.
			// endTransaction, which marks success, is reached only when nothing escapes the block
			// below.
			session.beginTransaction();
			// Apply all changes inside the transaction
			try {
				for (BlackboardPair change : changes) {
					key = ToAbsoluteKey(change.Key);
					itemValue = change.Value;
					
					
					try {
						// A null value in a change means deletion.
						if (itemValue.Value == null)
							session.getConnection().execSQL(CreateDeleteCommand(key));
						else
							InsertOrUpdate(session.getConnection(), key, itemValue.Value,
									itemValue.ExpirationTime, serializer);
					} catch (Exception ex) {
						Log.e("SiteRemote Client", "Blackboard: Failed to apply some value (" +  itemValue.Value.getClass() + "): " + ex.getMessage());
					}
				}

				// The version row is written last, with an expiration that never passes, under the
				// same key TryGetAppliedVersion reads.
				key = SyncVersionKeyBase + keyPrefix;
				InsertOrUpdate(session.getConnection(), key, appliedVersion, Expirable.NeverExpiredTime, serializer);
				
			} catch (Exception ex) {
				session.getConnection().endTransaction();
				throw new BlackboardException("Could not apply changes", ex);
			}

			session.endTransaction();
		} finally {
			session.Close();
		}
	}

	/// <summary>
	/// Inserts or updates the entry.
	/// </summary>
	/// <param name="sqlConnection">The SQL connection.</param>
	/// <param name="key">The key.</param>
	/// <param name="value">The value.</param>
	/// <param name="expirationTime">The expiration.</param>
	/// <param name="serializer">The serializer.</param>
	private void InsertOrUpdate(SQLiteDatabase sqlConnection, String key,
			Object value, DateTime expirationTime, IBinarySerializer serializer) {
		byte[] byValue;
		Ref<Byte> refKeyType = new Ref<Byte>((byte) 0);
		byValue = SerializeValue(refKeyType, value, serializer);
		InsertOrUpdate(sqlConnection, key, refKeyType.get(), byValue,
				expirationTime);
	}

	/// <summary>
	/// Inserts or updates the entry.
	/// </summary>
	/// <param name="sqlConnection">The SQL connection.</param>
	/// <param name="key">The key.</param>
	/// <param name="valueType">Binary type code. Null value holds type code 255.</param>
	/// <param name="value">Actual data to write</param>
	/// <param name="expirationTime">The expiration.</param>
	@SneakyThrows
	private void InsertOrUpdate(SQLiteDatabase sqlConnection, String key,
			byte valueType, byte[] value, DateTime expirationTime) {
		ContentValues fields = GetInsertUpdateValues(key, value,
				valueType, expirationTime);

		// Update first and insert only when no row matched. SQLiteDatabase.insert returns -1 on
		// failure, which becomes a BlackboardException.
		if (sqlConnection.update(GetTableName(), fields, GetWhereClause(key),
				GetWhereClauseArgs(key)) <= 0) {
			if (sqlConnection.insert(GetTableName(), null, fields) <= 0)
				throw new BlackboardException(
						"Could not insert key " + key + " into blackboard");
		}
	}

	/// <summary>
	/// Removes the values already deleted in blackboard beyond the specified version
	/// </summary>
	/// <param name="minVersion">Min version</param>
	/// <returns>The number of removed deletion</returns>
	public int RemoveDeletionChanges(Long minVersion) {
		DbSession session = Connect();
		try {
			session.beginTransaction();
			int nRes = 0;


			// The rows removed are the ones the subclass where clause selects for minVersion. The
			// count comes from SQLiteDatabase.delete.
			String where = CreateDeleteNullsWhereClause(minVersion);
			try {
				nRes = session.getConnection()
						.delete(GetTableName(), where, null);
			} catch (RuntimeException ex) {
				session.getConnection().endTransaction();
				throw ex;
			}
			session.endTransaction();
			return nRes;
		} finally {
			session.Close();
		}
	}

	/// <summary>
	/// Finds all values and keys matching the keySearchPattern.
	/// </summary>
	/// <param name="keySearchPattern">The key search pattern.</param>
	/// <returns></returns>
	public Iterable<BlackboardPair> FindAll(String keySearchPattern) {
		keySearchPattern = ToAbsoluteKey(keySearchPattern);
		if (keySearchPattern == null)
			throw new IllegalArgumentException("as_KeySearchPattern");

		IBinarySerializer serializer = serializerFactory.Create();

		List<BlackboardPair> results = new ArrayList<BlackboardPair>();

		DbSession session = Connect();

		try {
			Cursor reader;

			String cmd = CreateSelectAllCommand(keySearchPattern);

			reader = session.getConnection().rawQuery(cmd, null);

			try {

				// Unreadable rows are logged and left out, so FindAll returns what it could read.
				// FindExpired instead fails as a whole.
				if (reader.moveToFirst()) {
					do {
						try {
							results.add(GetPairFromReader(reader,
									serializer));
						} catch (Exception ex) {
							Log.w("SiteRemote Client",
									"Balckboard: failed to read a value. Ex: "
											+ ex.getMessage(), ex);
						}
					} while (reader.moveToNext());
				}
			} finally {
				reader.close();
			}
		} finally {
			session.Close();
		}
		return results;
	}

	/**
	 * Removes all values and keys matching the keySearchPattern.
	 * 
	 * @param keySearchPattern
	 *            The key search pattern.
	 */
	public void RemoveAll(String keySearchPattern) {
		keySearchPattern = ToAbsoluteKey(keySearchPattern);
		if (keySearchPattern == null)
			throw new IllegalArgumentException("keySearchPattern");

		DbSession session = Connect();
		try {
			session.beginTransaction();
			try {
				session.getConnection().execSQL(CreateDeleteAllCommand(keySearchPattern));
			} catch (RuntimeException ex) {
				session.getConnection().endTransaction();
				throw ex;
			}
			session.endTransaction();
		} finally {
			session.Close();
		}
	}

	/// <summary>
	/// Finds all expired items.
	/// </summary>
	/// <returns></returns>
	public Iterable<BlackboardPair> FindExpired() throws BlackboardException {
		// "*" is appended unconverted, so the subclass command receives the pattern in wildcard
		// form. Without a prefix it receives null.
		String as_Pattern;
		if (this.keyPrefix == null)
			as_Pattern = null;
		else
			as_Pattern = this.keyPrefix + "*";

		IBinarySerializer serializer = this.serializerFactory.Create();
		List<BlackboardPair> results = new ArrayList<BlackboardPair>();
		DbSession session = Connect();

		try {
			Cursor reader;

			String cmd = CreateSelectExpiredCommand(as_Pattern);

			reader = session.getConnection().rawQuery(cmd, null);

			try {
				if (reader.moveToFirst()) {
					do {
						results.add(GetPairFromReader(reader, serializer));
					} while (reader.moveToNext());
				}
			} catch (Exception e) {
				throw new BlackboardException("Failed to read values: "
						+ e.getMessage(), e);
			} finally {
				reader.close();
			}
		} finally {
			session.Close();
		}
		return results;
	}

	/**
	 * Removes all expired items.
	 */
	public void RemoveExpired() {
		String as_Pattern;
		if (this.keyPrefix == null)
			as_Pattern = null;
		else
			as_Pattern = this.keyPrefix + "*";

		DbSession session = Connect();
		try {
			String cmd = CreateDeleteExpiredCommand(as_Pattern);

			// The transaction begins on the raw connection but is ended through the session, which
			// marks it successful.
			session.getConnection().beginTransaction();
			try {
				session.getConnection().execSQL(cmd);
			} catch (RuntimeException ex) {
				session.getConnection().endTransaction();
				throw ex;
			}
			session.endTransaction();
		} finally {
			session.Close();
		}
	}

	/**
	 * Adds the specified value and expiration time. If the key already
	 * exists, an expired entry is overwritten; otherwise an
	 * IllegalArgumentException is thrown.
	 * 
	 * @param key
	 *            The key.
	 * @param item
	 *            The item.
	 */
	public void Add(String key, Expirable item) {
		key = ToAbsoluteKey(key);
		if (key == null)
			throw new IllegalArgumentException("as_Key");

		byte[] byValue = null;
		Ref<Byte> refKeyType = new Ref<Byte>(null);
		IBinarySerializer serializer = this.serializerFactory.Create();

		byValue = SerializeValue(refKeyType, item.Value, serializer);

		DbSession session = Connect();
		try {
			ContentValues fields = GetInsertUpdateValues(key, byValue, refKeyType.get(), item.ExpirationTime);

			// An insert on an existing key returns -1. The row is then overwritten only when it is
			// expired and exactly one row is updated.
			if (session.getConnection().insert(GetTableName(),
					null, fields) <= 0) {
				boolean isExisting = true;
				Cursor readerExists;

				// The absolute key itself is passed where the command expects a prefix or pattern.
				String cmdCheckExpired = CreateSelectExpiredCommand(key);
				readerExists = session.getConnection()
						.rawQuery(cmdCheckExpired, null);

				try {
					if (readerExists.moveToFirst()) {
						isExisting = session.getConnection().update(GetTableName(),
								fields, GetWhereClause(key), GetWhereClauseArgs(key)) == 1;
					} else {
						isExisting = false;
					}
				} finally {
					readerExists.close();
				}
				// A live existing key, or an update that did not hit exactly one row, is reported
				// as a duplicate.
				if (isExisting == false)
					throw new IllegalArgumentException("Duplicate keyas_Key");
			}
		} finally {
			session.Close();
		}
	}

	/// <summary>
	/// Determines whether the blackboard contains an element with the specified key.
	/// </summary>
	/// <param name="key">The key.</param>
	/// <returns></returns>
	public boolean ContainsKey(String key) {
		key = ToAbsoluteKey(key);
		if (key == null)
			throw new IllegalArgumentException("key");
		boolean isActive = false;
		DbSession session = Connect();
		try {
			String cmdCheckExpired = CreateContainsKeyCommand(key);
			Cursor readerIsActive = session.getConnection().rawQuery(
					cmdCheckExpired, null);

			try {
				readerIsActive.moveToFirst();
				// The command must return a single row whose first column is a count. Any value
				// above 0 counts as present.
				isActive = readerIsActive.getInt(0) > 0 ? true : false;
			} finally {
				readerIsActive.close();
			}

		} finally {
			session.Close();
		}
		return isActive;
	}

	/**
	 * Gets the keys of the blackboard.
	 */
	public Collection<String> Keys() {
		DbSession session = Connect();
		try {
			String str;
			List<String> keys = new ArrayList<String>();

			String cmdSelectAll = CreateSelectKeysCommand();
			Cursor readerAll = session.getConnection().rawQuery(cmdSelectAll,
					null);
			try {
				if (readerAll.moveToFirst()) {
					do {
						str = GetKeyFromReader(readerAll);
						keys.add(str);
					} while (readerAll.moveToNext());
				}
			} finally {
				readerAll.close();
			}
			return keys;
		} finally {
			session.Close();
		}
	}

	/**
	 * Removes an item with the specified key
	 * @param key The key.
	 */
	public void Remove(String key) {
		this.Remove(key, true);
	}

	public boolean TryGet(String key, Ref<Expirable> item) {
		if (item == null)
			throw new IllegalArgumentException("outItem should not be null.");

		return this.TryGet(key, true, item);
	}

	@SuppressWarnings("unused")
	public void Add(BlackboardPair pair) {
		this.Set(pair.Key, pair.Value);
	}

	
	public void clear() {

		// Should erase all items with matching prefix
		RemoveAll("*");
	}

	public int size() {
		DbSession session = Connect();
		try {
			String cmdCount = CreateSelectCountCommand();
			Cursor readerCount = session.getConnection().rawQuery(cmdCount,
					null);
			try {
				// The count command must return exactly one row.
				readerCount.moveToFirst();
				return readerCount.getInt(0);
			} finally {
				readerCount.close();
			}
		} finally {
			session.Close();
		}
	}

	@Override
	public Collection<Expirable> Values() throws BlackboardException {
		IBinarySerializer serializer = this.serializerFactory.Create();
		List<Expirable> values = new ArrayList<Expirable>();
		DbSession session = Connect();
		try {
			Cursor readerAll;
			String cmdSelectAll = CreateSelectValuesCommand();
			readerAll = session.getConnection().rawQuery(cmdSelectAll, null);
			try {
				if (readerAll.moveToFirst()) {
					do {
						values.add(GetItemFromReader(readerAll, serializer));
					} while (readerAll.moveToNext());
				}
			} finally {
				readerAll.close();
			}
			return values;
		} finally {
			session.Close();
		}
	}
	
	@Override
	public <T> boolean TryGetValue(String key, Ref<T> value) {
		if (value == null)
			throw new IllegalArgumentException("outValue should not be null.");

		Ref<Expirable> item = new Ref<Expirable>();
		if (TryGet(key, item))
			try {
				@SuppressWarnings("unchecked")
				T v = (T)(item.get().Value);
				value.set(v);
				return true;
			} catch (Exception ex) {}
		return false;

	}
	/**
	 * Gets the value with the specified key. Returns null if the key is unknown.
	 * @param key The key.
	 */
	@SuppressWarnings("unchecked")
	public <T> T GetNValue(String key) {
		Ref<Expirable> item = new Ref<Expirable>();
		if (TryGet(key, item))
			try {
				// Same as TryGetValue: a type mismatch surfaces in the caller, not in this catch.
				return (T)(item.get().Value);
			} catch (Exception ex) {}
		return null;

	}
	
	/**
	 * Gets the item with the specified key. Returns null if the key is unknown.
	 * @param key The key.
	 */
	public Expirable GetN(String key) {
		Ref<Expirable> item = new Ref<Expirable>();
		if (!TryGet(key, item))
			item.set(null);
		return item.get();
	}
	
	@Override
	public boolean CmpNSetValue(String key, Object value) {
		Ref<Object> current = new Ref<Object>();
		boolean result;

		// false is returned only when the stored value is non-null and equals the new non-null
		// value. A null value is always written and gives true.
		if (TryGetValue(key, current) && (value != null) && (current.get() != null) && current.get().equals(value))
			result = false;
		else {
			SetValue(key, value);
			result = true;
		}
		return result;
	}
	
	@Override
	public void Set(String key, Object value, Duration duration) {
		// The expiration is the current time plus the duration. For example, 90 seconds from now
		// gives now plus 90000 ms.
		Set(key, new Expirable(value, DateTime.now().plus(duration.getMillis())));
	}

	@Override
	public void SetValue(String key, Object value) {
		Set(key, new Expirable(value, Expirable.NeverExpiredTime));
	}
	
	@Override
	public void Set(String key, Expirable item) {
		key = ToAbsoluteKey(key);
		if (key == null)
			throw new IllegalArgumentException("key");
		IBinarySerializer serializer = this.serializerFactory.Create();
		Ref<Byte> refKeyType = new Ref<Byte>(null);
		// Serialization errors are thrown here, before any connection is opened.
		byte[] byValue = SerializeValue(refKeyType, item.Value, serializer);
		Exception originalEx = null;
		DbSession session = Connect();
		try {
			// The failure is kept so the session is closed before OnInsertFailed runs. Subclasses
			// can override OnInsertFailed to recover instead of rethrowing.
			InsertOrUpdate(session.getConnection(), key, refKeyType.get(), byValue, item.ExpirationTime);
		} catch (Exception ex) {
			originalEx = ex;
		} finally {
			session.Close();
		}
		if (originalEx != null)
			OnInsertFailed(key, byValue, refKeyType.get(), item.ExpirationTime, new BlackboardException(
					"Failed to set blackboard key '" + key + "'.\n'" + originalEx.getMessage(), originalEx));
	}	
	
	protected abstract ContentValues GetInsertUpdateValues(String key, byte[] data, byte keyType, DateTime expiration);

	protected abstract String CreateMaxVersionCommand(String prefix);
	protected abstract String CreateSelectChangesCommand(String appliedBy, Long minVersion);

	protected abstract String GetTableName();
	protected abstract String[] GetWhereClauseArgs(String key);
	protected abstract String GetWhereClause(String key);

	protected abstract String CreateDeleteNullsWhereClause(Long minVersion);

	protected abstract String CreateDeleteAllCommand(String prefix);

	protected abstract String CreateSelectAllCommand(String prefix);

	protected abstract String CreateDeleteCommand(String key);

	protected abstract String CreateSelectExpiredCommand(String prefix);

	protected abstract String CreateContainsKeyCommand(String key);

	protected abstract String CreateSelectValueCommand(String key);
	
	protected abstract String CreateSelectCountCommand();

	protected abstract String CreateSelectValuesCommand();

	protected abstract String CreateSelectKeysCommand();

	protected abstract String CreateDeleteExpiredCommand(String pattern);

	/// <summary>
	/// A session holds an underlying resource during a given period of time.
	/// </summary>
	public class DbSession {

		/// <summary>
		/// The underlying resource.
		/// </summary>
		public final SQLiteDatabase Connection;

		/// <summary>
		/// Gets a value indicating whether this instance is shared.
		/// </summary>
		/// <value>
		/// <c>true</c> if this instance is shared; otherwise, <c>false</c>.
		/// </value>
		public final boolean IsShared;

		/// <summary>
		/// Initializes a new instance of the <see cref="DbSession"/> class with a connection it owns.
		/// </summary>
		/// <param name="ar_Connection">The blackboard that opens the connection.</param>
		public DbSession(BlackboardBase ar_Connection) {
			this.Connection = ar_Connection.OpenConnection();
			this.IsShared = false;
		}

		/// <summary>
		/// Initializes a new instance of the <see cref="DbSession"/> class with a shared connection.
		/// </summary>
		/// <param name="ak_SqlConnection">The SQL connection.</param>
		public DbSession(SQLiteDatabase ak_SqlConnection) {
			// A shared connection belongs to someone else and is left open by Close.
			this.Connection = ak_SqlConnection;
			this.IsShared = true;
		}

		/// <summary>
		/// Begins a transaction.
		/// </summary>
		public void beginTransaction() {
			Connection.beginTransaction();
		}

		/// <summary>
		/// Marks the transaction as successful and ends it.
		/// </summary>
		public void endTransaction() {
			// Ending through this method always commits. A transaction abandoned without it is not
			// marked successful.
			Connection.setTransactionSuccessful();
			Connection.endTransaction();
		}

		/// <summary>
		/// Gets Internal Database Connection
		/// </summary>
		public SQLiteDatabase getConnection() {
			return Connection;
		}

		/// <summary>
		/// Closes the session releasing the underlying resource.
		/// </summary>
		public void Close() {
			// Only a connection this session opened is closed.
			if (!IsShared){
				Connection.close();
			}
		}
	}
}
