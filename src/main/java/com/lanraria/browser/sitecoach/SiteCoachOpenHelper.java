package com.lanraria.browser.sitecoach;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the SiteCoach database, creating it on first use from the asset sitecoach/sitecoach.sql
 * (classifications, domains, keywords and the full-text table sites).
 */
public class SiteCoachOpenHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "sitecoach.db";
	private static final int DATABASE_VERSION = 1;
	private final Context context;

	public SiteCoachOpenHelper(SiteCoachDb owner, Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	public SQLiteDatabase openDatabase() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String script;
		try (InputStream in = context.getAssets().open("sitecoach/sitecoach.sql")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			script = out.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException("SiteCoach database script missing", e);
		}
		for (String statement : script.split(";\\s*\\n")) {
			if (!statement.trim().isEmpty())
				db.execSQL(statement);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
