/*
 * Runs a query and returns the first column of its first row as a Long, or null when there are no
 * rows or reading fails; failures are logged and the cursor is closed.
 */
package com.lanraria.siteremote.blackboard;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SqLiteDatabaseUtils {
	public static Long execScalarLong(SQLiteDatabase db, String sql) {
		Cursor cursor = db.rawQuery(sql, null);
		try {
			Long result = null;
			if( cursor.moveToFirst() )
				result = cursor.getLong(0);
			return result;
		} catch( Exception e ) {
			Log.w("SiteRemote Client", "execScalarLong failed - " + e.getMessage());
			return null;
		} finally {
			cursor.close();
		}
	}
}
