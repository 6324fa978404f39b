/*
 * Keeps statistic samples in a local SQLite table keyed by a numeric stream index and a timestamp.
 * Five stream definitions are built in memory at construction and looked up by name. AddData
 * inserts rows, GetData reads them back per stream in time order, and ClearData deletes by stream,
 * by time or both. Reads, inserts and ClearData deletes all synchronize on the definitions map,
 * which serves as the store's lock.
 */
package com.lanraria.siteremote.statistic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class StatisticManager {
	private static final String ms_DataTableName = "tblStatsData";
	/**
	 * Maps stream name to definition; it is filled only in LoadStreamDefinitions and is also the
	 * lock object.
	 */
	private Map<String, StreamDefinition> mk_StreamDefinitions;
	/**
	 * Read only by close, to check the shared preferences.
	 */
	private Context context;

	/**
	 * Reads every row for the stream's Idx, oldest first, and converts the Value column according
	 * to the stream's ValueType; a Boolean is stored as an integer, so any non-zero value reads as
	 * true.
	 */
	private StreamData GetStreamData(StreamDefinition streamDefinition) {
		List<StatisticSample> data = new ArrayList<StatisticSample>();
		synchronized (mk_StreamDefinitions) {
			final Cursor cursor = writableDb
					.rawQuery(
							"SELECT TimeStamp, Value FROM tblStatsData WHERE Idx = ? ORDER BY TimeStamp ASC",
							new String[] { Long.toString(streamDefinition.Idx) });
			try {
				// moveToFirst returns false on an empty result, which yields a StreamData with a
				// zero-length array.
				if (cursor.moveToFirst()) {
					do {
						switch (streamDefinition.ValueType) {
						case Boolean:
							data.add(new StatisticSample(new DateTime(cursor.getLong(0)), cursor.getInt(1) != 0));
							break;
						case Float:
							data.add(new StatisticSample(new DateTime(cursor.getLong(0)), cursor.getDouble(1)));
							break;
						case Double:
							data.add(new StatisticSample(new DateTime(cursor.getLong(0)), cursor.getFloat(1)));
							break;
						case Int32:
							data.add(new StatisticSample(new DateTime(cursor.getLong(0)), cursor.getInt(1)));
							break;
						case Int64:
							data.add(new StatisticSample(new DateTime(cursor.getLong(0)), cursor.getLong(1)));
							break;
						}
					} while (cursor.moveToNext());
				}
			} finally {
				// Closed in finally so the cursor is released even when a conversion throws.
				cursor.close();
			}
		}

		StatisticSample[] arrays = new StatisticSample[data.size()];
		data.toArray(arrays);

		return new StreamData(streamDefinition, arrays);
	}

	public class DbOpenHelper extends SQLiteOpenHelper {
		public DbOpenHelper(Context context) {
			super(context, "statistic.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Idx holds StreamDefinition.Idx and TimeStamp holds epoch milliseconds from
			// getMillis; with no key, duplicate samples are kept as separate rows.
			db.execSQL("CREATE TABLE tblStatsData (Idx INTEGER, TimeStamp INTEGER NOT NULL, Value BLOB NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private SQLiteDatabase writableDb;

	public StatisticManager(Context context) {
		final DbOpenHelper dboh = new DbOpenHelper(context);
		// The database is opened before definitions load; getWritableDatabase runs onCreate when
		// the file is first created.
		writableDb = dboh.getWritableDatabase();

		LoadStreamDefinitions();

		this.context = context;
	}

	/**
	 * Initializes all stream definitions.
	 */
	private void LoadStreamDefinitions() {
		// The new map must exist before it can serve as the lock, so the clear that follows acts
		// on an empty map.
		mk_StreamDefinitions = new Hashtable<String, StreamDefinition>();
		synchronized (mk_StreamDefinitions) {
			mk_StreamDefinitions.clear();

			// Stored rows are matched to a stream by this number alone, so changing an Idx leaves
			// that stream's existing rows unread.
			final StreamDefinition appRunningDef = new StreamDefinition(1,
					StatisticStreamNames.GetAppRunning("LanraRia Android"),
					StatisticValueType.Boolean);
			mk_StreamDefinitions.put(appRunningDef.Name, appRunningDef);

			final StreamDefinition appUsageDef = new StreamDefinition(2,
					StatisticStreamNames.GetAppUsage("LanraRia Android"),
					StatisticValueType.Boolean);
			mk_StreamDefinitions.put(appUsageDef.Name, appUsageDef);

			final StreamDefinition appNavigationsDef = new StreamDefinition(3,
					StatisticStreamNames
							.GetAppNavigations("LanraRia Android"),
					StatisticValueType.Int32);
			mk_StreamDefinitions.put(appNavigationsDef.Name, appNavigationsDef);

			final StreamDefinition appSessionsDef = new StreamDefinition(4,
					StatisticStreamNames.GetAppSessions("LanraRia Android"),
					StatisticValueType.Int32);
			mk_StreamDefinitions.put(appSessionsDef.Name, appSessionsDef);

			final StreamDefinition systemRunningDef = new StreamDefinition(5,
					StatisticStreamNames.SystemRunning,
					StatisticValueType.Boolean);
			mk_StreamDefinitions.put(systemRunningDef.Name, systemRunningDef);
		}
	}

	public void AddData(String streamName, StatisticSample sample) {
		synchronized (mk_StreamDefinitions) {
			StreamDefinition definition = mk_StreamDefinitions.get(streamName);
			if (definition == null) {
				throw new IllegalArgumentException(
						"streamName - Unknown stream name.");
			}

			AddData(definition, sample);
		}
	}

	public void ClearData(StreamDefinition streamDefinition, DateTime maxTime) {
		StringBuilder sb = new StringBuilder();
		// Builds the WHERE condition from the non-null arguments; Idx 3 with a time of 1000 ms
		// gives "Idx = 3 AND  TimeStamp <= 1000", and with both null it stays empty.
		if (streamDefinition != null || maxTime != null) {
			if (streamDefinition != null) {
				sb.append("Idx = ");
				sb.append(streamDefinition.Idx);
			}

			if (maxTime != null) {
				if (streamDefinition != null) {
					sb.append(" AND ");
				}
				sb.append(" TimeStamp <= ");
				sb.append(maxTime.getMillis());
			}
		}
		synchronized (mk_StreamDefinitions) {
			writableDb.delete(ms_DataTableName, sb.toString(), null);
		}
	}

	public void AddData(String streamName,
			Collection<StatisticSample> statisticSamples) {
		// The whole collection is inserted under one lock, but a failure partway through leaves
		// the earlier samples already written.
		synchronized (mk_StreamDefinitions) {
			StreamDefinition definition = mk_StreamDefinitions.get(streamName);
			if (definition == null) {
				throw new IllegalArgumentException(
						"streamName - Unknown stream name.");
			}
			for (StatisticSample sample : statisticSamples) {
				AddData(definition, sample);
			}
		}
	}

	public void ClearData() {
		ClearData((StreamDefinition) null, (DateTime) null);
	}

	public void ClearData(DateTime date) {
		ClearData((StreamDefinition) null, date);
	}

	public void ClearData(String streamName) {
		ClearData(streamName, null);
	}

	public void ClearData(String streamName, DateTime maxTime) {
		// Resolving the name first makes an unknown stream throw instead of deleting with only the
		// time condition.
		StreamDefinition definition = GetDefinition(streamName);
		if (definition == null) {
			throw new IllegalArgumentException(
					"streamName - Unknown stream name.");
		}

		ClearData(definition, maxTime);
	}

	public Boolean ContainsDefinition(String streamName) {
		synchronized (mk_StreamDefinitions) {
			return mk_StreamDefinitions.containsKey(streamName);
		}
	}

	public StreamData GetData(String streamName) {
		StreamDefinition definition = GetDefinition(streamName);
		if (definition == null) {
			throw new IllegalArgumentException(
					"streamName - Unknown stream name.");
		}

		return GetStreamData(definition);
	}

	/**
	 * Returns all stream data.
	 * 
	 * @return Returns all stream data.
	 */
	public StreamData[] GetData() {
		// Streams without stored samples are left out, so the array can be shorter than the
		// definitions, or empty.
		synchronized (mk_StreamDefinitions) {
			List<StreamData> result = new ArrayList<StreamData>();
			for (StreamDefinition streamDefinition : mk_StreamDefinitions
					.values()) {
				StreamData streamData = GetStreamData(streamDefinition);
				if (streamData.Data.length > 0) {
					result.add(streamData);
				}
			}

			StreamData[] results = new StreamData[result.size()];
			result.toArray(results);
			return results;
		}
	}

	/**
	 * Returns the stream definition of the stream.
	 */
	public StreamDefinition GetDefinition(String streamName) {
		synchronized (mk_StreamDefinitions) {
			return mk_StreamDefinitions.get(streamName);
		}
	}

	/**
	 * Returns all stream definitions
	 */
	public Collection<StreamDefinition> GetDefinitions() {
		synchronized (mk_StreamDefinitions) {
			// Returns a view backed by the map rather than a copy, and the lock covers only
			// fetching it.
			return mk_StreamDefinitions.values();
		}
	}

	public void close() {
		// When the SiteRemote preferences have no guid entry, every stored sample is deleted;
		// otherwise they stay for a later upload.
		if (!context.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE).contains("guid")) {
			writableDb.delete(ms_DataTableName, null, null);
		}

	}

	private void AddData(StreamDefinition streamDefinition,
			StatisticSample sample) {
		if (streamDefinition == null) {
			throw new IllegalArgumentException(
					"streamName - Unknown stream name.");
		}
		synchronized (mk_StreamDefinitions) {
			ContentValues values = new ContentValues();
			values.put("idx", streamDefinition.Idx);
			values.put("TimeStamp", sample.TimeStamp.getMillis());
			// Value is cast to the boxed type matching ValueType, so a sample holding another type
			// throws ClassCastException before the insert.
			switch (streamDefinition.ValueType) {
			case Boolean:
				values.put("Value", (Boolean) sample.Value);
				break;
			case Float:
				values.put("Value", (Float) sample.Value);
				break;
			case Double:
				values.put("Value", (Double) sample.Value);
				break;
			case Int32:
				values.put("Value", (Integer) sample.Value);
				break;
			case Int64:
				values.put("Value", (Long) sample.Value);
				break;
			default:
				throw new IllegalArgumentException(
						"streamDefinition - unsupported value type");
			}

			writableDb.insert(ms_DataTableName, null, values);
		}
	}
}
