/*
 * Stores statistic samples in a local SQLite table, one row per sample, tagged with the numeric
 * index of its stream. Five stream definitions are fixed at construction and looked up by name,
 * and the same map serves as the lock around every database call. AddData stores each value
 * according to the stream's value type, GetData reads each stream back in time order, and
 * ClearData deletes rows with an optional stream and upper time limit. close wipes all rows when
 * the SiteRemote preferences hold no guid.
 */
package com.lanraria.android.siteremote.statistic;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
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
	 * Keyed by stream name, this map is also the monitor for all database access, so it must exist
	 * before any other method runs.
	 */
	private Map<String, StreamDefinition> mk_StreamDefinitions;
	private SQLiteDatabase writableDb;
	private Context context;

	
	public StatisticManager(Context context) {
		  
		// The first getWritableDatabase call creates the table through DbOpenHelper.onCreate.
		DbOpenHelper helper = new DbOpenHelper(context);

		writableDb = helper.getWritableDatabase();
		
		LoadStreamDefinitions();
		// context is read only in close, so assigning it after the definitions load has no effect
		// on them.
		this.context = context;
	}


	
	private void LoadStreamDefinitions() {

		// The map is replaced before locking, so the clear below always runs on an empty map. The
		// indices 1 to 5 are what stored rows carry, so changing one detaches its existing rows
		// from the stream.
		this.mk_StreamDefinitions = new Hashtable<String, StreamDefinition>();

		synchronized(mk_StreamDefinitions) {

			mk_StreamDefinitions.clear();
			
			StreamDefinition d = new StreamDefinition(1, StatisticStreamNames.GetAppRunning( "LanraRia Android" ), StatisticValueType.Boolean);
			mk_StreamDefinitions.put(d.Name, d);
			
			d = new StreamDefinition(2, StatisticStreamNames.GetAppUsage( "LanraRia Android" ), StatisticValueType.Boolean);
			mk_StreamDefinitions.put(d.Name, d);
			
			d = new StreamDefinition(3, StatisticStreamNames.GetAppNavigations( "LanraRia Android" ), StatisticValueType.Int32);
			mk_StreamDefinitions.put(d.Name, d);
			
			d = new StreamDefinition(4, StatisticStreamNames.GetAppSessions( "LanraRia Android" ), StatisticValueType.Int32);
			mk_StreamDefinitions.put(d.Name, d);
			
			d = new StreamDefinition(5, StatisticStreamNames.SystemRunning, StatisticValueType.Boolean);
			mk_StreamDefinitions.put(d.Name, d);
		}
	}
	
	public void ClearData(StreamDefinition  streamDefinition, DateTime dateTime) {
		StringBuilder sql = new StringBuilder();

		// The WHERE clause is built from whichever filters are given. For example, stream 3 with
		// time t gives "Idx = 3 AND  TimeStamp <= t", with t in milliseconds. With both filters
		// null the clause stays empty and no row filter applies.
		if ( (streamDefinition != null) || (dateTime != null) ) {
			if (streamDefinition != null)
				sql.append( "Idx = ").append(streamDefinition.Idx );

			if (dateTime != null) {
				if  (streamDefinition != null)
					sql.append( " AND ");

				sql.append( " TimeStamp <= ").append( dateTime.getMillis() );
			}
		}
		synchronized(mk_StreamDefinitions) {
			writableDb.delete( ms_DataTableName, sql.toString(), null  );
		}
	}
	
	
	private StreamData GetStreamData( StreamDefinition streamDefinition ){
		List<StatisticSample> list = new ArrayList<StatisticSample>();

		synchronized(mk_StreamDefinitions) {

			// Rows come back oldest first, which StatisticDataJob relies on when it clears up to a
			// slice's last timestamp.
			Cursor cursor = writableDb.rawQuery("SELECT TimeStamp, Value FROM " + ms_DataTableName + " WHERE Idx = ? ORDER BY TimeStamp ASC", new String[]{ Long.toString(streamDefinition.Idx) });

			try {
				if (cursor.moveToFirst()) {
					do {
						StatisticSample sample = null;
						
						// The stream's value type picks the column reader, and a boolean is
						// rebuilt from a non-zero integer; a type without a case leaves sample
						// null, so the row is skipped.
						switch (streamDefinition.ValueType) {
						case Boolean:
							sample = new StatisticSample( new DateTime(cursor.getLong(0)), cursor.getInt(1) != 0 );
							break;

						case Float:
							sample = new StatisticSample( new DateTime(cursor.getLong(0)), cursor.getDouble(1) );
							break;

						case Double:
							sample = new StatisticSample( new DateTime(cursor.getLong(0)), cursor.getFloat(1) );
							break;

						case Int32:
							sample = new StatisticSample( new DateTime(cursor.getLong(0)), cursor.getInt(1) );
							break;

						case Int64:
							sample = new StatisticSample( new DateTime(cursor.getLong(0)), cursor.getLong(1) );
							break;
						}
						if (sample != null) {
							list.add(sample);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				// The finally block closes the cursor even when reading a row throws.
				cursor.close();
			}
		}

		StatisticSample[] array = new StatisticSample[list.size()];
		list.toArray(array);
		return new StreamData(streamDefinition, array);
	}
			
	/**
	 * An unknown name throws IllegalArgumentException before any row is written.
	 */
	public void AddData(String streamName, StatisticSample sample) {

		synchronized(mk_StreamDefinitions) {

			StreamDefinition streamDefinition = mk_StreamDefinitions.get(streamName);

			if (streamDefinition == null)
				throw new IllegalArgumentException("streamName - Unknown stream name.");

			AddData(streamDefinition, sample);
		} 
	}

	
	
	private void AddData(StreamDefinition streamDefinition, StatisticSample sample ){ 
		
		if (streamDefinition == null)
			throw new IllegalArgumentException("streamName - Unknown stream name.");
		
		// The lock is reentrant, so callers that already hold it can call in without blocking.
		synchronized(mk_StreamDefinitions) {

			ContentValues values = new ContentValues();

			// Timestamps are stored as epoch milliseconds, which matches the millisecond
			// comparison in ClearData and the DateTime rebuilt in GetStreamData.
			values.put("idx", streamDefinition.Idx );     
			values.put("TimeStamp", sample.TimeStamp.getMillis() );


			// the stream's value type decides how the sample value is stored
			switch (streamDefinition.ValueType) {
			case Boolean:
				// Each cast needs sample.Value to have the matching Java type, for example Integer
				// for Int32; a Long on an Int32 stream throws ClassCastException.
				values.put("Value", (Boolean ) sample.Value );
				break;

			case Float:
				values.put("Value",  (Float ) sample.Value);
				break;

			case Double:
				values.put("Value", (Double)sample.Value);
				break;

			case Int32:
				values.put("Value", (Integer ) sample.Value );
				break;

			case Int64:
				values.put("Value", (Long ) sample.Value );
				break;
			default:
				throw new IllegalArgumentException("streamDefinition - unsupported value type");
			}

			writableDb.insert( ms_DataTableName, null, values );
		}
	}
	
	/**
	 * Samples are inserted one at a time under one hold of the lock, so an exception partway
	 * through leaves the earlier rows inserted.
	 */
	public void AddData(String streamName, Collection<StatisticSample> samples) {
		synchronized(mk_StreamDefinitions) {

			StreamDefinition streamDefinition = mk_StreamDefinitions.get(streamName);

			if (streamDefinition == null)
				throw new IllegalArgumentException("streamName - Unknown stream name.");

			for (StatisticSample sample : samples) {
				AddData(streamDefinition, sample);
				
			}
		} 
	}
	
	/**
	 * With both filters null the delete has no condition and covers every stream.
	 */
	public void ClearData() {
		ClearData((StreamDefinition)null, null );
	}
	
	public void ClearData(DateTime dateTime) {
		ClearData( (StreamDefinition)null, dateTime );
	}
	
	public void ClearData(String streamName) {
		ClearData( streamName, null );
	}
	
	/**
	 * Unlike the overloads that take only a DateTime, the named-stream overloads reject an unknown
	 * name.
	 */
	public void ClearData(String streamName, DateTime dateTime) {
		StreamDefinition streamDefinition = GetDefinition( streamName );
		
		if (streamDefinition == null)
			throw new IllegalArgumentException("streamName - Unknown stream name.");
		
		ClearData( streamDefinition, dateTime );
	}
	
	
	public Boolean ContainsDefinition(String streamName) {
		synchronized(mk_StreamDefinitions) {
			return mk_StreamDefinitions.containsKey(streamName);
		}
	}

	
	/**
	 * Streams without samples are left out, so the array can be empty but never holds an empty
	 * StreamData. The order follows the Hashtable's iteration, not the stream index.
	 */
	public StreamData[] GetData() {
		synchronized(mk_StreamDefinitions) {
			List<StreamData> list = new ArrayList<StreamData>();
			for (StreamDefinition streamDefinition: mk_StreamDefinitions.values()) {
				StreamData streamData = GetStreamData( streamDefinition );
				
				if (streamData.Data.length > 0)
					list.add(streamData);
			}
			
			StreamData[] result = new StreamData[list.size()];
			list.toArray( result );
			
			return result;
		}
	}
	
	
	public StreamData GetData(String streamName) {
		StreamDefinition streamDefinition = GetDefinition( streamName ); 
		
		if (streamDefinition == null)
			throw new IllegalArgumentException("streamName - Unknown stream name.");
		
		return GetStreamData( streamDefinition );
	}

	
	public StreamDefinition GetDefinition(String streamName) {
		synchronized(mk_StreamDefinitions) {
			return mk_StreamDefinitions.get(streamName);
		}
	}

	
	/**
	 * Returns the map's live values view, not a copy; the lock covers only getting the view.
	 */
	public Collection<StreamDefinition> GetDefinitions() {
		synchronized(mk_StreamDefinitions) {
			return mk_StreamDefinitions.values();
		}
	}

	
	public void close() {
		// without a registration guid the collected statistics are dropped
		SharedPreferences preferences = context.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE);
		// Only whether the key is present matters, not its value.
		if (!preferences.contains("guid")) {
			writableDb.delete( ms_DataTableName, null, null );
		}
	}


	/**
	 * Opens statistic.db at schema version 1. The table has no primary key, so identical samples
	 * are stored as separate rows and deleted together.
	 */
	public class DbOpenHelper extends SQLiteOpenHelper {

		public DbOpenHelper( Context context) {
			super(context, "statistic.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + ms_DataTableName + " (" +
					"Idx INTEGER, " +
					"TimeStamp INTEGER NOT NULL, " +
					"Value BLOB NOT NULL" +
					")");

		}

		/**
		 * Raising the version passed to the constructor above makes this run with the old and new
		 * numbers; it currently changes nothing.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {

		}

	};

}
