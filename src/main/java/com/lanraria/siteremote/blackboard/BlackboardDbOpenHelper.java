/*
 * Creates the SQLite database "Blackboard.db" at schema version 1, holding the entry table and a
 * one-row table with the blackboard's data version, and reads that data version in a transaction.
 * onUpgrade has an empty body.
 */
package com.lanraria.siteremote.blackboard;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BlackboardDbOpenHelper extends SQLiteOpenHelper
{
    public BlackboardDbOpenHelper (Context context)
    {
        super (context, "Blackboard.db", null, 1);
    }

    public static final String TABLE_NAME = "tblBlackboard";

    /**
     * Reads the version row and the largest Version in tblBlackboard together; a missing row is
     * inserted as 1, and a row below the table maximum is raised to it, e.g. stored 3 and maximum
     * 7 writes and returns 7, while stored 7 and maximum 3 returns 7 unchanged.
     */
    public long getVersion (SQLiteDatabase db)
    {
        if (db == null)
            throw new IllegalArgumentException ("db is null");

        db.beginTransaction ();
        try
        {
            Long ln_Version = SqLiteDatabaseUtils.execScalarLong (db, "SELECT Version FROM tblBlackboardVersion LIMIT 1");
            Long ln_Max = SqLiteDatabaseUtils.execScalarLong (db, "SELECT MAX(Version) FROM tblBlackboard");
            if (ln_Version == null)
            {
                ln_Version = 1L;
                ContentValues ln_Values = new ContentValues ();
                ln_Values.put ("Version", ln_Version);
                db.insert ("tblBlackboardVersion", null, ln_Values);
            }
            else if (ln_Max != null && ln_Max > ln_Version)
            {
                ln_Version = ln_Max;
                ContentValues ln_Values = new ContentValues ();
                ln_Values.put ("Version", ln_Version);

                db.update ("tblBlackboardVersion", ln_Values, null, null);
            }

            // Without this mark endTransaction rolls back, undoing the insert or update above.
            db.setTransactionSuccessful ();
            return ln_Version;
        }
        finally
        {
            db.endTransaction ();
        }
    }

    @Override public void onCreate (SQLiteDatabase ak_Db)
    {
        // Key is the primary key, so the table holds one row per key; ExpirationDate and Version
        // may not be null.
        ak_Db.execSQL (
                "CREATE TABLE " + TABLE_NAME + " ([Key] [varchar(512)] PRIMARY KEY NOT NULL, " +
                "[Value] [image] NULL, [ValueType] [tinyint] NOT NULL DEFAULT 13," +
                "[ExpirationDate] [bigint] NOT NULL," +
                "[Version] [bigint] NOT NULL)");

        ak_Db.execSQL ("CREATE TABLE tblBlackboardVersion (Version [bigint] NOT NULL)");
        // Seeds the row, so getVersion takes its insert branch only when the row is missing.
        ak_Db.execSQL ("INSERT INTO tblBlackboardVersion VALUES(1)");
    }

    @Override public void onUpgrade (SQLiteDatabase ak_Db, int an_OldVersion, int an_NewVersion)
    {
    }
}
