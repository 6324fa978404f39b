/*
 * Opens or creates "status.db" at schema version 1, with a status table of autoincrement sid,
 * bigint time, integer type and text source. onUpgrade does nothing, so raising the version leaves
 * the schema unchanged.
 */
package com.lanraria.siteremote;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatusDbOpenHelper extends SQLiteOpenHelper {

    public StatusDbOpenHelper(Context context) {
        super(context, "status.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE status (sid INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " time  [bigint] NOT NULL, type INTEGER NOT NULL, source TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
