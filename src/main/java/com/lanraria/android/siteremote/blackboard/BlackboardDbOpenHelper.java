/*
 * Creates the SQLite database that holds blackboard entries, plus a one-row table with a version
 * counter. getVersion runs in one transaction. It reads the stored counter and the highest entry
 * version and returns the larger, writing that value back when the entries have moved past the
 * counter. If the counter row is missing, it inserts 1 instead.
 */
package com.lanraria.android.siteremote.blackboard;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BlackboardDbOpenHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "tblBlackboard";

    public BlackboardDbOpenHelper(Context context) {
        super(context, "Blackboard.db", null, 1);
    }

    public long getVersion(SQLiteDatabase db) {
        if (db == null) {
            throw new IllegalArgumentException("db is null");
        }

        long selectVersion = 0;
        db.beginTransaction();
        try {
            Long tableVersion = SqLiteDatabaseUtils.execScalarLong(db, "SELECT Version FROM tblBlackboardVersion LIMIT 1");
            Long tblVersion = SqLiteDatabaseUtils.execScalarLong(db, "SELECT MAX(Version) FROM tblBlackboard");

            if (tableVersion == null) {
                ContentValues values = new ContentValues();
                values.put("Version", 1L);
                db.insert("tblBlackboardVersion", null, values);
                selectVersion = 1L;
            } else {
                selectVersion = tableVersion;

                // Example: a stored counter of 4 with a highest entry version of 7 returns 7 and
                // writes 7 back. A highest version of 3, or an empty table (null), leaves the
                // result at 4.
                if ((tblVersion != null) && (tblVersion.longValue() > selectVersion)) {
                    selectVersion = tblVersion.longValue();

                    ContentValues values = new ContentValues();
                    values.put("Version", tblVersion);
                    db.update("tblBlackboardVersion", values, null, null);
                }

            }

            // Without this mark, endTransaction rolls back the insert or update.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return selectVersion;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Key is the primary key, so each key has exactly one row. ValueType defaults to 13 when
        // no value is given.
        db.execSQL("CREATE TABLE tblBlackboard ([Key] [varchar(512)] PRIMARY KEY NOT NULL, [Value] [image] NULL, [ValueType] [tinyint] NOT NULL DEFAULT 13,[ExpirationDate] [bigint] NOT NULL,[Version] [bigint] NOT NULL)");
        db.execSQL("CREATE TABLE tblBlackboardVersion (Version [bigint] NOT NULL)");
        db.execSQL("INSERT INTO tblBlackboardVersion VALUES(1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
