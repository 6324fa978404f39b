/*
 * Appends log events to one text file per calendar day in logDir, named prefix-date.txt.
 * onLogEvent receives each event from the event bus, formats it into one line and passes it to
 * write. write is synchronized and gets its stream from getStreamForDate. That method shares
 * stream and lastDate with close. It reuses the open stream while events fall on lastDate's day,
 * and replaces it when the day changes.
 */
package com.lanraria.android.util;

import com.lanraria.android.events.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocalLogHandler {
	/**
	 * SimpleDateFormat is not thread-safe, so these shared instances are only used inside the
	 * static synchronized formatDate and formatTime.
	 */
	final static SimpleDateFormat dateFormat = createDateFormat();
	final static SimpleDateFormat timeFormat = createTimeFormat();

	File logDir;
	String prefix;

	Date lastDate;
	FileOutputStream stream = null;

	public static SimpleDateFormat createDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	}

	public static SimpleDateFormat createTimeFormat() {
		return new SimpleDateFormat("HH:mm:ss Z", Locale.US);
	}

	static synchronized String formatDate(Date d) {
		String dateString = dateFormat.format(d);
		// "yyyy-MM-dd" gives exactly 10 characters for a four-digit year. Any other length is
		// logged here and later rejected by getStreamForDate.
		if(dateString.length() != 10)
			android.util.Log.e("LocalLogHandler", "invalid date to log");
		return dateString;
	}

	static synchronized String formatTime(Date d) {
		return timeFormat.format(d);
	}

	public LocalLogHandler(File logDir, String prefix) {
		this.logDir = logDir;
		this.prefix = prefix;
	}

	public void close() {
		if (stream != null) {
			try {
				stream.flush();
				stream.close();
			} catch (java.io.IOException e) {
				Log.wtf(LogTags.DEFAULT, 0, "Could not close log file.", e);
				stream = null;
				lastDate = null;
			}
		}
	}

	FileOutputStream getStreamForDate(Date d) throws IOException {
		// The day match uses Date's year, month and day getters, which read the default time zone,
		// so the file rolls over at local midnight.
		if (lastDate != null && isSameDay(d, lastDate))
			return stream;

		String dateString = formatDate(d);
		if (dateString.length() != 10)
			throw new java.io.IOException("Invalid date string");

		File logFile = new File(logDir, String.format("%s-%s.txt", prefix, dateString));
		if (!logDir.exists()) {
			if (!logDir.mkdirs()) {
				throw new java.io.IOException("Log directory does not exist. Could not create it.");
			}
		}

		if (!logFile.exists()) {
			if (!logFile.createNewFile()) {
				throw new java.io.IOException("Log file does not exist. Cannot create new file.");
			}
		}

		// Reached only after the new day's file exists. The previous day's stream is flushed and
		// closed before the new file is opened.
		if (stream != null) {
			stream.flush();
			stream.close();
			stream = null;
			lastDate = null;
		}

		try {
			// Append mode (true) keeps lines already written to that day's file, including lines
			// from earlier runs.
			stream = new FileOutputStream(logFile, true);
			lastDate = d;
		} catch (java.io.FileNotFoundException e) {
			throw new java.io.IOException("Could not open file output stream.");
		}

		return stream;
	}

	@Subscribe
	public void onLogEvent(Log.LogEvent ev) {
		Date d = ev.getDate();
		// Fields are left-aligned with minimum widths: level 2, type 4, date 10, time 14. The
		// facility is bracketed and each line ends in CRLF.
		String message = String.format(Locale.US, "%-2s %-4s %-10s %-14s [%s] %s\r\n",
			Integer.toString(ev.getLevel()), ev.getType(), formatDate(d),
			formatTime(d), ev.getFacility(), ev.getText());

		write(d, message);
	}

	boolean isSameDay(Date d1, Date d2) {
		return d1.getYear() == d2.getYear() && d1.getMonth() == d2.getMonth()
				&& d1.getDate() == d2.getDate();
	}

	synchronized void write(Date d, String message) {
		try {
			FileOutputStream stream = getStreamForDate(d);
			// getBytes uses the platform default charset. Flushing after every line keeps the file
			// current without close. Any IOException drops this line and is reported through
			// android.util.Log.wtf.
			stream.write(message.getBytes());
			stream.flush();
		} catch (java.io.IOException e) {
			android.util.Log.wtf("LocalLogHandler", e.getMessage(), e);
		}
	}
}
