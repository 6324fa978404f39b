/*
 * Defines the SQLite schema for stored log entries in logs.db at version 1. The log table holds an
 * auto-increment id, timestamp, type, level, text and facility. The param table holds key/value
 * pairs per entry, keyed by entry id and key, so each key occurs once per entry.
 */
package com.lanraria.siteremote;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDbOpenHelper extends SQLiteOpenHelper
{
    public LogDbOpenHelper(Context context)
    {
        super(context, "logs.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE log (" +
                "logid INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "time [bigint] NOT NULL, " +
                "type INTEGER NOT NULL, " +
                "level INTEGER NOT NULL, " +
                "text TEXT NOT NULL, " +
                "facility TEXT NOT NULL" +
                ")"
        );
        db.execSQL("CREATE TABLE param (" +
                "logid INTEGER NOT NULL, " +
                "key TEXT NOT NULL, " +
                "value TEXT NOT NULL, " +
                "PRIMARY KEY (logid, key), " +
                "FOREIGN KEY(logid) REFERENCES log(logid) ON DELETE CASCADE" +
                ")"
        );
    }

    /**
     * With no upgrade steps here, raising the version would leave existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }
}
