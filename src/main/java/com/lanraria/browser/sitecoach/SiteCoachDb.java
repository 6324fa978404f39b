/*
 * Holds a SQLite database of domains, keywords and classifications, and answers which of them
 * match a web page or a host. A page is judged by inserting it as the only row of the sites table,
 * running MATCH queries of every keyword against the fields its parse flags select, and deleting
 * the row again, all inside one transaction. A host is judged by looking up the host itself and
 * each of its parent domains. Both lookups return KeywordMatch rows whose policy comes from the
 * classification's allowed column, which the constructor and replaceAllowedCategories rewrite.
 */
package com.lanraria.browser.sitecoach;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SiteCoachDb {
	
	Context context;
	
	SQLiteDatabase database;
	
	SQLiteStatement insertStatement;
	SQLiteStatement deleteStatement;
	
	SiteCoachOpenHelper openHelper;
	
	public SiteCoachDb(Context context, Set<String> categories) {
		super();
		this.context = context;
		this.openHelper = new SiteCoachOpenHelper(this, context);
		this.database = openHelper.openDatabase();
		// Both statements are compiled once and reused by every queryPage call. The delete has no
		// WHERE clause, so sites holds at most the one page being judged.
		this.insertStatement = database.compileStatement("INSERT INTO sites(domain, url, title, meta_keys, body) VALUES(?, ?, ?, ?, ?)");
		this.deleteStatement = database.compileStatement("DELETE FROM sites");
		
		// The allowed column is rewritten from the given categories each time this is constructed.
		replaceAllowedCategories(categories);
	}

	public void close() {
		openHelper.close();
		database.close();
	}
	
	/**
	 * Both queries must return columns in this order: source, keyword or domain, classification
	 * name, allowed, complaints flag. An allowed value of 1 maps to Forbid, so the categories
	 * passed to replaceAllowedCategories are the ones that block.
	 */
	private Collection<KeywordMatch> readKeywords(Cursor cursor) {
		ArrayList<KeywordMatch> matches = new ArrayList<KeywordMatch>(cursor.getCount());
		
		if (cursor.moveToFirst()) {
			do {
				String source = cursor.getString(0);
				String keyword = cursor.getString(1);
				String content = cursor.getString(2);
				AccessPolicy policy;
				switch (cursor.getInt(3)) {
					case 0: policy = AccessPolicy.Allow; break;
					case 1: policy = AccessPolicy.Forbid; break;
					default: policy = AccessPolicy.Neutral; break;
				}
				// Only exactly 1 allows complaints; 0, NULL or any other value does not.
				boolean complaintsAllowed = cursor.getLong(4) == 1;
				KeywordMatch match = new KeywordMatch(source, keyword, content, policy, complaintsAllowed);
				matches.add(match);
			} while (cursor.moveToNext());
		}

		cursor.close();
		
		return matches;
	}
	
	public Collection<KeywordMatch> queryPage(PageInfo pageInfo) {
		Collection<KeywordMatch> results;
		database.beginTransaction();
		try {
			deleteStatement.execute();
			
			this.insertStatement.bindString(1, pageInfo.getDomain());
			this.insertStatement.bindString(2, pageInfo.getUrl());
			this.insertStatement.bindString(3, pageInfo.getTitle());
			this.insertStatement.bindString(4, pageInfo.getMetaKeys());
			this.insertStatement.bindString(5, pageInfo.getBody());
			this.insertStatement.executeInsert();
			
			// Each branch tests one page field against the keywords whose parse flag for that
			// field is 1. UNION drops duplicate rows, but a keyword found in both url and title
			// still gives two rows that differ in source.
			String rawQuery = "SELECT source, keyword, c.name, c.allowed, complaints_allowed FROM (\n" + 
			"  SELECT 'url' AS source, keyword, classification_id, complaints_allowed FROM keywords\n" +
			"    INNER JOIN sites ON url MATCH match_expression WHERE parse_url == 1\n" +
			"  UNION\n" +
			"  SELECT 'title' AS source, keyword, classification_id, complaints_allowed FROM keywords\n" +
			"    INNER JOIN sites ON title MATCH match_expression WHERE parse_title == 1\n" +
			"  UNION\n" +
			"  SELECT 'body' AS source, keyword, classification_id, complaints_allowed FROM keywords\n" +
			"    INNER JOIN sites ON body MATCH match_expression WHERE parse_body == 1\n" +
			"  UNION\n" +
			"  SELECT 'meta-keys' AS source, keyword, classification_id, complaints_allowed FROM keywords\n" +
			"    INNER JOIN sites ON meta_keys MATCH match_expression WHERE parse_meta_keys == 1\n" +
			")\n" +
			"  INNER JOIN classifications AS c ON c.id == classification_id";

			Cursor cursor = database.rawQuery(rawQuery, new String[] {});
			results = readKeywords(cursor);

			deleteStatement.execute();
			database.setTransactionSuccessful();
		} catch (Exception e) {
			results = new ArrayList<KeywordMatch>(0);
		} finally {
			database.endTransaction();
		}
		return results;
	}

	public Collection<KeywordMatch> queryDomain(String domain) {
		Collection<KeywordMatch> matches;
		if (domain.length() == 0) {
			matches = new ArrayList<KeywordMatch>(0);
		} else {
			String[] elements = domain.split("\\.");
			String[] queryElements = new String[elements.length];
			for (int i = 0; i < elements.length; i++) {
				StringBuilder builder = new StringBuilder();
				for (int j = i; j < elements.length; j++) {
					if (j > i) {
						builder.append(".");
					}
					builder.append(elements[j]);
				}
				queryElements[i] = builder.toString();
			}
			String rawQuery = 
				"SELECT 'domain', d.name, c.name, c.allowed, d.complaints_allowed\n" + 
				"  FROM domains AS d\n" +
				"  INNER JOIN classifications AS c ON c.id == d.classification_id\n" +
				buildPlaceholders(queryElements.length);
			Cursor cursor = database.rawQuery(rawQuery, queryElements);
			matches = readKeywords(cursor);
		}
		return matches;
	}
	
	/**
	 * buildPlaceholders(3) gives "  WHERE d.name == ? OR d.name == ? OR d.name == ?". A length of
	 * 0 gives no WHERE clause at all, which happens for a domain made only of dots, since split
	 * then returns no elements.
	 */
	private String buildPlaceholders(int length) {
		StringBuilder result = new StringBuilder();
		if (length > 0) {
			result.append("  WHERE d.name == ?");
		}
		for (int i = length - 1; i > 0; i--) {
			result.append(" OR d.name == ?");
		}
		return result.toString();
	}

	/**
	 * The ids of the classifications whose allowed column is 1.
	 */
	public Set<String> getAllowedCategories() {
		Set<String> categories = new HashSet<String>();
		Cursor cursor = database.rawQuery("SELECT id FROM classifications WHERE allowed = ?", new String[] { "1" });
		while (cursor.moveToNext()) {
			categories.add(cursor.getString(0));
		}
		cursor.close();
		return categories;
	}

	public void replaceAllowedCategories(Set<String> categories) {
		SQLiteStatement updateStatement = database.compileStatement("UPDATE classifications SET allowed = ? WHERE id = ?");
		SQLiteStatement zeroAllStatement = database.compileStatement("UPDATE classifications SET allowed = 0");
		database.beginTransaction();
		try {
			//Reset every classification to 0, which is read back as Allow
			zeroAllStatement.execute();
			//Classification 18 gets 255, which is read back as Neutral
			updateStatement.bindLong(1, 255);
			updateStatement.bindLong(2, 18);
			updateStatement.execute();
			for (String category : categories) {
				updateStatement.bindLong(1, 1);
				// A non-numeric category makes parseInt throw, and endTransaction then rolls back
				// everything, the reset included. A category "18" ends up at 1, because this loop
				// runs after the 255 update.
				updateStatement.bindLong(2, Integer.parseInt(category));
				updateStatement.execute();
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
}
