/*
 * Hands out SQLite blackboards that all share one writable connection and one version counter,
 * both set up in the constructor. The convenience methods each get a blackboard, do a single read,
 * write or removal, and close it in a finally block; that Close leaves the shared connection open.
 * The manager's own Close saves the counter to the version table and closes the connection, so it
 * must come after every blackboard it created is done.
 */
package com.lanraria.siteremote.blackboard;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class SqLiteBlackboardManager extends BlackboardManagerBase {
	
	protected SQLiteDatabase writableDb;
	protected AtomicLong maxVersion;
	
	public SqLiteBlackboardManager(
			BlackboardDbOpenHelper dbOpenHelper, 
			String tableName,
			SerializerFactoryInterface serializerFactory, 
			String blackboardName) 
	{
		super(dbOpenHelper, tableName, serializerFactory, blackboardName);
		writableDb = dbHelper.getWritableDatabase();
		// The counter starts from the value read from the open database. It is shared by every
		// blackboard this manager creates, so their versions never collide.
		maxVersion = new AtomicLong(dbHelper.getVersion(writableDb));
	}
	public SqLiteBlackboardManager(BlackboardDbOpenHelper dbOpenHelper, String blackboardName) {
		this(dbOpenHelper, SqLiteBlackboard.DefaultTableName, new SerializerFactory(), blackboardName);
	}
	@Override
	protected BlackboardInterface Create(String keyPrefix) {
		// Blackboards get the manager's connection and do not close it; only the manager's Close
		// does.
		return new SqLiteBlackboard(dbHelper, writableDb, tableName, keyPrefix, maxVersion, serializerFactory);
	}
	@Override
	protected TrackedBlackboardInterface CreateTracked(String keyPrefix) {
		// A null or empty prefix is refused, so a tracked blackboard always works under a named
		// prefix.
		if( StringUtils.isEmpty(keyPrefix) )
			throw new IllegalArgumentException("Unable to track changes for root blackboard, specify non-trivial prefix");
		return new TrackedSqLiteBlackboard(dbHelper, writableDb, tableName, keyPrefix, maxVersion, serializerFactory);		
	}
	@Override
	public <T> T GetNValue(String key) {
		// The blackboard comes from Get(key) and is then read with a null key.
		BlackboardInterface blackboard = Get(key);
		try {
			return blackboard.GetNValue(null);
		} finally {
			blackboard.Close();
		}
	}
	@Override
	public <T> void Set(String key, T value) throws BlackboardException {
		BlackboardInterface blackboard = Get(null);
		try {
			// Values stored through this method never expire.
			blackboard.Set(key, new Expirable(value, Expirable.NeverExpiredTime));
		} finally {
			blackboard.Close();
		}
	}
	@Override
	public void Remove(String key) {
		BlackboardInterface blackboard = Get(key);
		try {
			blackboard.Remove(null);
		} finally {
			blackboard.Close();
		}
	}
	@Override
	public <T> void CmpNSetItem(String key, T value, Duration lifetime,	Duration timeToBearUpdate) throws BlackboardException {
		BlackboardInterface blackboard = Get(null);
        try
        {
			Expirable expirable = blackboard.GetN(key);
			// The value is rewritten when there is no entry, when it differs, or when it expires
			// before now plus timeToBearUpdate. For example, with lifetime 10 min and
			// timeToBearUpdate 2 min, an equal entry expiring in 1 min is rewritten to expire 10
			// min from now, while one expiring in 5 min is left alone.
			if (expirable == null || expirable.ExpirationTime.getMillis() < DateTime.now().plus(timeToBearUpdate).getMillis()
					|| !expirable.Value.equals(value) ) 
			{
				blackboard.Set(key, new Expirable(value, DateTime.now().plus(lifetime)));
			}
        }
        finally
        {
        	blackboard.Close();
        }

	}
	@Override
	public void Close() {
		if( writableDb != null )
		{
			if( writableDb.isOpen() ) {
				try {
					// Errors are swallowed so the connection below is still closed.
					SqLiteBlackboard.SaveMaxVersion(writableDb, tableName, maxVersion.get());
				} catch (Exception ex) {
					// Saving the version on close is best effort
				}
			}
			writableDb.close();
			// Nulling the field makes a second Close do nothing; a blackboard created after this
			// would be handed a null connection.
			writableDb = null;
		}
	}

}
