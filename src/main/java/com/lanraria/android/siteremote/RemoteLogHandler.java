/*
 * Stores log events in a local SQLite database and hands them out in batches. Events arriving
 * through the subscribed handler are written to the log table, with their parameters in a param
 * table. getMessages reads the oldest rows and reports the id range it scanned, and callers pass
 * that range to deleteMessages. An in-memory counter mirrors the row count: it is seeded at
 * construction and adjusted by every insert and delete. limitMessagesTo uses that counter to trim
 * the oldest rows.
 */
package com.lanraria.android.siteremote;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanraria.android.events.Subscribe;
import com.lanraria.android.siteremote.blackboard.Ref;
import com.lanraria.android.siteremote.jobs.ICommandConnection;
import com.lanraria.android.util.Log.LogEvent;
import com.lanraria.android.util.LogDbOpenHelper;
import com.lanraria.android.util.LogTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

public class RemoteLogHandler {
	public class LogMessage {
		public int type;
		public int level;
		public String text;
		public String facility;
		public DateTime time;
		public Map<String, String> parameters;
	}

	private final SQLiteDatabase readableDb;
	private final SQLiteDatabase writableDb;
	private Context context;
	/**
	 * Mirrors the number of log rows so trimming can decide without a COUNT query; it is also the
	 * lock object held by syncRoot.
	 */
	private AtomicInteger messageCount = new AtomicInteger();

	public RemoteLogHandler(Context context, ICommandConnection channel) {
		LogDbOpenHelper dbHelper = new LogDbOpenHelper(context);
		writableDb = dbHelper.getWritableDatabase();
		readableDb = dbHelper.getReadableDatabase();

		// Seeds the counter from the rows already in the table, so stored entries count toward the
		// limit.
		RecalculateMessageCount();
		this.context = context;
	}

	/**
	 * Called for each posted LogEvent; converts its millisecond time to a DateTime and stores the
	 * event through Add.
	 */
	@Subscribe
	public void onLogEvent(LogEvent logEvent) {
		Add(new DateTime(logEvent.getTime()), logEvent.getType(), logEvent.getFacility(), logEvent.getLevel(),
				logEvent.getText(), logEvent.getParameters());
	}

	/**
	 * Inserts one log row and its parameter rows in a single transaction. The transaction is
	 * marked successful only when the log insert returned an id, so a failed insert commits
	 * nothing and leaves the counter unchanged. Exceptions are printed and swallowed, so callers
	 * get no failure signal.
	 */
	public void Add(DateTime time, int type, String facility, int level, String text, Map<String, String> parameters) {
		try {
			writableDb.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				values.put("type", type);
				values.put("level", level);
				values.put("text", text);
				values.put("facility", facility);
				values.put("time", time.getMillis());

				// insert returns -1 on failure; otherwise the new row id links each parameter row
				// to this entry.
				long logId = writableDb.insert("log", null, values);
				if (logId != -1) {
					if (parameters != null) {
						for (Map.Entry<String, String> entry : parameters.entrySet()) {
							ContentValues paramValues = new ContentValues();
							paramValues.put("logid", logId);
							paramValues.put("key", entry.getKey());
							paramValues.put("value", entry.getValue());
							writableDb.insert("param", null, paramValues);
						}
					}
					writableDb.setTransactionSuccessful();
					messageCount.addAndGet(1);
				}
			} finally {
				writableDb.endTransaction();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Scans up to three times count of the oldest rows in id order and keeps those the filter
	 * accepts until count are kept. startId is the first row scanned and endId the last, including
	 * rows the filter rejected, so the range covers every row scanned. Example: count 10 reads at
	 * most 30 rows; if the 12th row fills the list, endId is that row's id. With no rows both stay
	 * -1, which deleteMessages treats as nothing to delete.
	 */
	public List<LogMessage> getMessages(int count, Predicate filterCallback, Ref<Long> startId, Ref<Long> endId) {
		if (count <= 0) {
			throw new IllegalArgumentException("limit must be > than 0");
		}

		Cursor cursor = readableDb.query("log", new String[] { "logid", "type", "level", "text", "facility", "time" },
				null, null, null, null, "logid ASC", Integer.toString(count * 3));

		List<LogMessage> messages = new ArrayList<RemoteLogHandler.LogMessage>(count);

		endId.set(-1L);
		startId.set(-1L);
		try {
			if (cursor.moveToFirst()) {
				long logId;
				do {
					logId = cursor.getLong(0);

					if (startId.get() == -1L) {
						startId.set(logId);
					}

					LogMessage message = new LogMessage();
					message.type = cursor.getInt(1);
					message.level = cursor.getInt(2);
					message.text = cursor.getString(3);
					message.facility = cursor.getString(4);
					message.time = new DateTime(cursor.getLong(5));
					message.parameters = ReadParameters(logId);

					if (filterCallback.call(message)) {
						messages.add(message);
						if (messages.size() == count) {
							break;
						}
					}
				} while (cursor.moveToNext());

				endId.set(logId);
			}
		} finally {
			cursor.close();
		}
		return messages;
	}

	/**
	 * Returns null rather than an empty map when the row has no parameters, matching Add, which
	 * treats null as none.
	 */
	private Map<String, String> ReadParameters(long logId) {
		Map<String, String> parameters = new HashMap<String, String>();
		Cursor cursor = readableDb.query("param", new String[] { "key", "value" }, "logid = ?",
				new String[] { Long.toString(logId) }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					parameters.put(cursor.getString(0), cursor.getString(1));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return parameters.size() == 0 ? null : parameters;
	}

	public static interface Predicate {
		boolean call(LogMessage message);
	}

	/**
	 * Returns 0 when the counter is within messagesToKeep, the number deleted otherwise, and -1 if
	 * anything threw. It deletes one more than the excess, so the table ends below the limit, but
	 * never fewer than messagesToDeleteMin. Example: keep 1000, min 100 and count 1050 give
	 * max(100, 51) = 100 oldest rows deleted.
	 */
	public int limitMessagesTo(int messagesToKeep, int messagesToDeleteMin) {
		int messagesDeleted = -1;
		try {
			int mc = messageCount.get();

			if (mc <= messagesToKeep) {
				messagesDeleted = 0;
			} else {
				messagesDeleted = deleteOldMessages(Math.max(messagesToDeleteMin, mc - messagesToKeep + 1));
			}
		} catch (Throwable e) {
		}
		return messagesDeleted;
	}

	/**
	 * Deletes log rows whose ids lie in the inclusive range, as reported by getMessages; -1 for
	 * either bound means nothing was scanned.
	 */
	public int deleteMessages(long fromId, long toId) {

		if (fromId == -1L || toId == -1L) {
			return 0;
		}

		int messagesDeleted = -1;
		writableDb.beginTransaction();
		try {
			messagesDeleted = writableDb
					.delete("log", "logid BETWEEN ? AND ?", new String[] { Long.toString(fromId), Long.toString(toId) });

			Log.d("LanraRia", "deleted " + messagesDeleted + "log rows");
			writableDb.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("TAG", ex.getMessage(), ex);
		} finally {
			writableDb.endTransaction();
		}

		// The counter is lowered only after the transaction has ended, and not at all when the
		// delete threw and left -1.
		if (messagesDeleted > 0) {
			messageCount.addAndGet(-messagesDeleted);
		}
		return messagesDeleted;
	}

	/**
	 * Same object as messageCount; field initializers run in textual order, so that field is
	 * already set here.
	 */
	private final Object syncRoot = messageCount;

	private void RecalculateMessageCount() {
		synchronized (syncRoot) {
			Cursor cursor = readableDb.rawQuery("SELECT COUNT(*) FROM log", null);
			try {
				cursor.moveToFirst();
				messageCount.set(cursor.getInt(0));
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Finds the ids of the oldest row and of the row count-1 places after it, then deletes that
	 * inclusive range, which is the count oldest rows. If fewer than count rows exist, the second
	 * lookup yields -1 and nothing is deleted.
	 */
	private int deleteOldMessages(int count) {
		Ref<DateTime> minimumTime = new Ref<DateTime>();
		Ref<DateTime> maximumTime = new Ref<DateTime>();

		long firstId, lastId;
		// Holds the same lock as RecalculateMessageCount while both ids are read.
		synchronized (syncRoot) {
			firstId = getMessageInfo(0, minimumTime);
			lastId = getMessageInfo(count - 1, maximumTime);
		}
		int deletedMessagesCount = deleteMessages(firstId, lastId);

		// Both times were set by the lookups that produced valid ids, so get() is non-null here.
		if (deletedMessagesCount > 0) {
			String message = "Overflow in LogManager, deleted " + deletedMessagesCount
					+ " messages from the time between " + minimumTime.get().toString() + " and "
					+ maximumTime.get().toString() + ".";
			com.lanraria.android.util.Log.e(LogTags.LOG_MANAGER, 6000, message);
		}
		return deletedMessagesCount;
	}

	/**
	 * Returns the id of the row at zero-based position index in id order and stores its time, or
	 * -1 with time untouched when the offset is past the end.
	 */
	private long getMessageInfo(int index, Ref<DateTime> time) {
		Cursor cursor = readableDb.rawQuery("SELECT logid, time FROM log ORDER BY logid ASC LIMIT 1 OFFSET ?",
				new String[] { Integer.valueOf(index).toString() });
		try {
			if (cursor.moveToFirst()) {
				time.set(new DateTime(cursor.getLong(1)));
				return cursor.getLong(0);
			} else
				return -1L;
		} finally {
			cursor.close();
		}
	}

	public void close() {
		SharedPreferences settings = context.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE);
		if (!settings.contains("guid")) {
			// Without a stored guid the log is discarded.
			writableDb.delete("log", null, null);
		}
	}
}
