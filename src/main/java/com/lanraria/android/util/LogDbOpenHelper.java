/*
 * Creates the "logs.db" SQLite schema at version 1. The log table holds one row per entry with an
 * autoincrement logid. The param table holds key/value pairs per log row, keyed by (logid, key)
 * and cascading on delete. onUpgrade does nothing.
 */
package com.lanraria.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDbOpenHelper extends SQLiteOpenHelper {

	public LogDbOpenHelper(Context context) {
		super(context, "logs.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE log (logid INTEGER PRIMARY KEY AUTOINCREMENT, time [bigint] NOT NULL, type INTEGER NOT NULL, "
				+ "level INTEGER NOT NULL, text TEXT NOT NULL, facility TEXT NOT NULL)";
		db.execSQL(sql);

		// SQLite enforces this foreign key and its cascade only when foreign key support is
		// enabled on the connection.
		sql = "CREATE TABLE param (logid INTEGER NOT NULL, key TEXT NOT NULL, value TEXT NOT NULL, PRIMARY KEY (logid, key), "
				+ "FOREIGN KEY(logid) REFERENCES log(logid) ON DELETE CASCADE)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
	}

}
