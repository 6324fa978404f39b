/*
 * Creates the "status.db" SQLite database at version 1 with one status table. Each row has an
 * autoincrement sid, a required time and type, and an optional source. onUpgrade does nothing.
 */
package com.lanraria.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatusDbOpenHelper extends SQLiteOpenHelper {

	public StatusDbOpenHelper(Context context) {
		super(context, "status.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE status (sid INTEGER PRIMARY KEY AUTOINCREMENT, time  [bigint] NOT NULL, type INTEGER NOT NULL, "
				+ "source TEXT)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
	}

}
