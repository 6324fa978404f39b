/*
 * Turns every delete into an update that leaves a tombstone: Value becomes NULL, ValueType becomes
 * 255, ExpirationDate is set to Expirable.NeverExpiredTime and the row gets a fresh version.
 * Normal reads skip these rows through the ValueType 255 test. The changes query in
 * SqLiteBlackboard still returns them, so deletions can be followed by version.
 */
package com.lanraria.siteremote.blackboard;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicLong;

public class TrackedSqLiteBlackboard extends SqLiteBlackboard implements
		BlackboardInterface, TrackedBlackboardInterface {

	public TrackedSqLiteBlackboard(SQLiteOpenHelper dbOpenHelper,
			String tableName, String keyPrefix, AtomicLong sharedMaxVersion,
			SerializerFactoryInterface serializerFactory) {
		super(dbOpenHelper, tableName, keyPrefix, sharedMaxVersion, serializerFactory);
	}

	public TrackedSqLiteBlackboard(SQLiteOpenHelper dbOpenHelper, String tableName,
			String keyPrefix) {
		super(dbOpenHelper, tableName, keyPrefix);
	}

	public TrackedSqLiteBlackboard(SQLiteOpenHelper dbOpenHelper,
			SQLiteDatabase sharedDb, String tableName, String keyPrefix,
			AtomicLong sharedMaxVersion, SerializerFactoryInterface serializerFactory) {
		super(dbOpenHelper, sharedDb, tableName, keyPrefix, sharedMaxVersion, serializerFactory);
	}

	@Override
	protected String CreateDeleteCommand(String key) {
		// The version is drawn while the command text is built, once per call. All matched rows
		// share it, and the counter advances even when no row matches.
		return String.format(
				"UPDATE %s SET Value = NULL, ValueType = 255, ExpirationDate = %d, Version = %d WHERE %s",
				tableName, Expirable.NeverExpiredTime.getMillis(), this.IncrementMaxVersion(), getWhereClauseNotExpired(key, false));
	}

	@Override
	protected String CreateDeleteAllCommand(String keyPattern) 
	{
		// The key pattern can match many live rows, and each of them becomes a tombstone with the
		// same version.
		return String.format("UPDATE %s SET Value = NULL, ValueType = 255, ExpirationDate = %d, Version = %d WHERE %s", 
				tableName, Expirable.NeverExpiredTime.getMillis(), this.IncrementMaxVersion(), getWhereClauseNotExpired(keyPattern, true));
	}

	@Override
	protected String CreateDeleteExpiredCommand(String keyPattern) {
		// Expired live rows become tombstones, so each expiry is recorded as a change with a new
		// version.
		return String.format(
				"UPDATE %s SET Value = NULL, ValueType = 255, ExpirationDate = %d, Version = %d WHERE %s",
				tableName, Expirable.NeverExpiredTime.getMillis(), this.IncrementMaxVersion(), 
				getWhereClauseExpired(keyPattern, true));
	}

}
