/*
 * Stores a keyed blackboard in an SQLite table whose rows hold a key, the value bytes, a value
 * type, an expiration time in epoch milliseconds and a version number. The overrides give
 * BlackboardBase the SQL text, where clauses and ContentValues for each operation. Each write
 * takes the next version from an AtomicLong counter. From time to time that counter is saved to a
 * companion table named tableName plus Version, so a new instance can go on from the saved value.
 * Rows with ValueType 255 are left out of every read except the changes query.
 */
package com.lanraria.siteremote.blackboard;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class SqLiteBlackboard extends BlackboardBase {

	public static final String DefaultTableName = "tblBlackboard";

	protected SQLiteDatabase db;
	public final String tableName;
	/**
	 * Counter for row versions; instances given the same AtomicLong draw from one sequence.
	 */
	protected final AtomicLong maxVersion;
	/**
	 * True when db came from the caller; Close then saves the counter but leaves the connection
	 * open.
	 */
	protected final boolean isConnectionShared;

	/**
	 * Opens its own connection through the helper and takes the given counter as it stands; a null
	 * or empty table name is rejected.
	 */
	public SqLiteBlackboard(SQLiteOpenHelper dbOpenHelper, String tableName,
			String keyPrefix, AtomicLong sharedMaxVersion,
			SerializerFactoryInterface serializerFactory) {
		super(dbOpenHelper, keyPrefix, serializerFactory);
		if (StringUtils.isEmpty(tableName))
			throw new IllegalArgumentException(tableName);
		this.tableName = tableName;
		this.maxVersion = sharedMaxVersion;
		this.db = super.OpenConnection();
		this.isConnectionShared = false;
	}

	public SqLiteBlackboard(SQLiteOpenHelper dbOpenHelper, String tableName,
			String keyPrefix) {
		this(dbOpenHelper, tableName, keyPrefix, new AtomicLong(0),
				new SerializerFactory());
		// Goes on from the table's stored counter, so new versions follow the rows already there.
		this.maxVersion.set(IncrementMaxVersion(this.db, tableName));
	}

	/**
	 * Reuses a connection owned by the caller, which Close will not close.
	 */
	public SqLiteBlackboard(SQLiteOpenHelper dbOpenHelper,
			SQLiteDatabase sharedDb, String tableName,
			String keyPrefix, AtomicLong sharedMaxVersion,
			SerializerFactoryInterface serializerFactory) {
		super(dbOpenHelper, keyPrefix, serializerFactory);
		this.tableName = tableName;
		this.maxVersion = sharedMaxVersion;
		this.db = sharedDb;
		this.isConnectionShared = true;
	}

	@Override
	protected DbSession Connect() {
		return new DbSession(db);
	}

	/**
	 * Hands out the next row version. The counter is written to the Version table only when the
	 * new value is a multiple of 4 (4, 8, 12 …); between those writes the stored value lags the
	 * in-memory one until Close or CreateMaxVersionCommand saves it.
	 */
	protected long IncrementMaxVersion() {
		long newVersion = maxVersion.incrementAndGet();

		if ((newVersion & 0x3) == 0) {
			// Let's update version cursor every 4th time
			SaveMaxVersion(db, tableName, this.maxVersion.get());
		}
		return newVersion;
	}

	@Override
	protected String CreateSelectValueCommand(String key) {
		// Looks up a live row by its exact key; LIMIT 1 is appended after the key clause.
		return String
				.format("SELECT [Key], [Value], ValueType, ExpirationDate FROM %s WHERE %s",
						tableName, getWhereClauseNotExpired(key, false)
								+ " LIMIT 1");
	}

	@Override
	protected String CreateSelectKeysCommand() {
		return CreateSelectAllColumnsCommand(keyPrefix, "[Key]");
	}

	/**
	 * The key pattern goes through the search-pattern conversion, so it may become an equality
	 * test, a LIKE test or no key filter at all.
	 */
	protected String CreateSelectAllColumnsCommand(String keyPattern,
			String columnSpec) {
		return String.format("SELECT %s FROM %s WHERE %s", columnSpec,
				tableName, getWhereClauseNotExpired(keyPattern, true));
	}

	@Override
	protected String CreateSelectValuesCommand() {
		return CreateSelectAllColumnsCommand(keyPrefix,
				"[Key], [Value], ValueType, ExpirationDate");
	}

	@Override
	protected String CreateSelectCountCommand() {
		return CreateSelectAllColumnsCommand(keyPrefix, "COUNT(*)");
	}

	@Override
	protected String CreateContainsKeyCommand(String key) {
		return CreateSelectAllColumnsCommand(key, "COUNT(*)");
	}

	@Override
	protected String CreateSelectAllCommand(String keyPattern) {
		return CreateSelectAllColumnsCommand(keyPattern,
				"[Key], [Value], ValueType, ExpirationDate");
	}

	@Override
	protected String CreateSelectChangesCommand(String keyPattern,
			Long version) {

		// Unlike the other selects, this one does not exclude ValueType 255, so tombstone rows
		// come back as changes. The version bound is inclusive: version 10 yields rows at 10 and
		// above.
		String result = String
				.format("SELECT [Key], [Value], ValueType, ExpirationDate, Version FROM %s WHERE ExpirationDate >= %d",
						tableName, new DateTime().getMillis())
						+ getWhereClauseAndKeySearchPattern(keyPattern);

		if (version != null)
			result += String.format(" AND Version >= %d", version);

		return result;
	}

	@Override
	protected String CreateMaxVersionCommand(String keyPattern) {
		// Saves the in-memory counter first, so the stored value is current whenever the max
		// version is requested.
		SaveMaxVersion(db, tableName, this.maxVersion.get());
		return String
				.format("SELECT CAST(MAX(Version) AS bigint) FROM %s WHERE ExpirationDate >= %d",
						tableName, new DateTime().getMillis())
				+ getWhereClauseAndKeySearchPattern(keyPattern);
	}

	@Override
	protected String GetTableName() {
		return tableName;
	}

	@Override
	protected ContentValues GetInsertUpdateValues(String key, byte[] value,
			byte valueType, DateTime expDate) {
		ContentValues values = new ContentValues();
		values.put("Key", key);
		values.put("Value", value);
		values.put("ValueType", valueType);
		values.put("ExpirationDate", expDate.getMillis());
		// Each call bumps the shared counter once, and OnInsertFailed uses this single version for
		// both its update and its insert.
		values.put("Version", IncrementMaxVersion());
		return values;
	}

	@Override
	protected String GetWhereClause(String key) {
		// Parameterized form used by update calls; it matches any row with the key, including
		// expired rows and ValueType 255 rows.
		return "[Key] = ?";
	}

	@Override
	protected String[] GetWhereClauseArgs(String key) {
		return new String[] { key };
	}

	@Override
	protected String CreateDeleteCommand(String key) {
		return "DELETE FROM " + tableName + " WHERE "
				+ getWhereClauseNotExpired(key, false);
	}

	protected String getWhereClauseNotExpired(String key,
			boolean allowSearchPattern) {

		// A row counts as live while ExpirationDate >= now in epoch milliseconds, so a row
		// expiring at exactly this instant is still live.
		DateTime utcNow = new DateTime();

		StringBuilder result = new StringBuilder();

		result.append(" ValueType <> 255 AND ExpirationDate >= ").append(
				utcNow.getMillis());

		if (allowSearchPattern)
			result.append(getWhereClauseAndKeySearchPattern(key));
		else
			result.append(getWhereClauseAndKey(key));

		return result.toString();
	}

	/**
	 * Mirror of the live clause with ExpirationDate < now. Tombstones are excluded here too, so
	 * they are never selected or deleted as expired.
	 */
	protected String getWhereClauseExpired(String key,
			boolean allowSearchPattern) {

		DateTime utcNow = new DateTime();
		StringBuilder result = new StringBuilder();

		result.append(" ValueType <> 255 AND ExpirationDate < ").append(
				utcNow.getMillis());

		if (allowSearchPattern)
			result.append(getWhereClauseAndKeySearchPattern(key));
		else
			result.append(getWhereClauseAndKey(key));

		return result.toString();
	}

	protected String getWhereClauseAndKey(String key) {
		// Quotes are doubled so the key stays a single SQL string literal
		return " AND [Key] = '" + (key != null ? key.replace("'", "''") : key) + "'";
	}

	/**
	 * Asks ConvertSearchPattern for the SQL pattern plus two flags returned through Ref holders. A
	 * null pattern or a set skip flag gives an empty string, which leaves the query unfiltered by
	 * key. LIKE patterns use / as the escape character.
	 */
	protected String getWhereClauseAndKeySearchPattern(String keyPattern) {
		String result = "";
		Ref<Boolean> isLikeOperator = new Ref<Boolean>(null);
		Ref<Boolean> skipTest = new Ref<Boolean>(null);
		String searchPattern = ConvertSearchPattern(keyPattern,
				isLikeOperator, skipTest);
		if (searchPattern != null && !skipTest.get()) {

			String format = isLikeOperator.get() ? " AND [Key] LIKE '%s' ESCAPE '/'"
					: " AND [Key] = '%s'";
			result = String.format(format, searchPattern.replace("'", "''"));
		}
		return result;
	}

	@Override
	protected String CreateDeleteAllCommand(String keyPattern) {
		String whereClause = getWhereClauseNotExpired(keyPattern, true);
		return "DELETE FROM " + tableName + " WHERE " + whereClause;
	}

	@Override
	protected String CreateSelectExpiredCommand(String keyPattern) {
		String result = "SELECT [Key], [Value], ValueType, ExpirationDate FROM "
				+ tableName + " WHERE ";
		result += getWhereClauseExpired(keyPattern, true);
		return result;
	}

	@Override
	protected String CreateDeleteExpiredCommand(String keyPattern) {
		String result = "DELETE FROM " + tableName + " WHERE ";
		result += getWhereClauseExpired(keyPattern, true);
		return result;
	}

	@Override
	protected String CreateDeleteNullsWhereClause(Long joinedKeysMaxVersion) {
		// Matches tombstones; when a version is given, only strictly older ones match, so 50 keeps
		// tombstones at version 50 and above.
		String result = "ValueType = 255";
		if (joinedKeysMaxVersion != null)
			result += String.format(" AND Version < %d",
					joinedKeysMaxVersion.longValue());
		return result;
	}

	@Override
	protected void OnInsertFailed(String key, byte[] value, byte valueType,
			DateTime expDate, Exception ex) throws BlackboardException {
		if (ex == null)
			throw new IllegalArgumentException("ex");
		// Tries an update by key first and falls back to an insert. Update returns the number of
		// rows changed and insert returns the row id or -1, so any value above zero means success.
		long rowsUpdated = 0;
		DbSession session = Connect();
		try {
			ContentValues values = GetInsertUpdateValues(key, value, valueType,
					expDate);
			rowsUpdated = session.Connection.update(GetTableName(), values,
					GetWhereClause(key), GetWhereClauseArgs(key));
			if (rowsUpdated <= 0) {
				rowsUpdated = session.Connection.insert(GetTableName(), null,
						values);
			}
		} finally {
			session.Close();
		}
		// The session is already closed at this point; the original failure is attached as the
		// cause.
		if (rowsUpdated <= 0) {
			throw new BlackboardException("Failed to insert a value", ex);
		}
	}

	@Override
	public void Close() {
		// Saves the counter only while the connection is open. db is then set to null, so a second
		// Close does nothing.
		if (db != null) {
			if (db.isOpen()) {
				SaveMaxVersion(db, tableName, this.maxVersion.get());
			}
			if (!isConnectionShared)
				db.close();
			db = null;
		}
	}

	/**
	 * Increments the stored counter in place and reads it back, so the result is one above the
	 * last saved version. The Version table must already hold a row: with none, moveToFirst fails
	 * and getLong throws.
	 */
	protected static long IncrementMaxVersion(SQLiteDatabase db, String tableName) {
		db.execSQL("UPDATE " + tableName + "Version SET Version = Version + 1;");
		Cursor rows = db.rawQuery("SELECT Version FROM " + tableName
				+ "Version LIMIT 1", null);
		try {
			rows.moveToFirst();
			return rows.getLong(0);
		} finally {
			rows.close();
		}
	}

	protected static void SaveMaxVersion(SQLiteDatabase db, String tableName,
			long maxVersion) {
		// Writes the given counter value over every row of the Version table.
		db.execSQL(String.format("UPDATE  %sVersion SET Version = %d",
				tableName, maxVersion));
	}

}
