/*
 * Appends log events to one text file per calendar day in a given directory. onLogEvent drops
 * events below the level threshold, formats the rest into one CRLF-terminated line and passes it
 * to the synchronized write. write asks openLogFile for a stream, which is reused while events
 * fall on the same day as lastDate; otherwise prefix-yyyy-MM-dd.txt is opened for appending. close
 * flushes and closes the current stream.
 */
package com.lanraria.util;

import com.lanraria.events.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocalLogHandler {

    /**
     * SimpleDateFormat instances are not thread-safe, so these shared formatters are used only
     * inside the static synchronized formatDate and formatTime.
     */
    static final SimpleDateFormat dateFormat = createDateFormat();
    static final SimpleDateFormat timeFormat = createTimeFormat();
    File directory;
    String prefix;
    FileOutputStream stream = null;
    Date lastDate;
    /**
     * Minimum priority written: the default 20 keeps info (20) and higher from Log and drops trace
     * (0) and verbose (10).
     */
    private int level = 20;

    public LocalLogHandler(File dir, String prefix) {
        this.directory = dir;
        this.prefix = prefix;
    }

    public static SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public static SimpleDateFormat createTimeFormat() {
        return new SimpleDateFormat("HH:mm:ss Z", Locale.US);
    }

    static synchronized String formatDate(Date date) {
        String result = dateFormat.format(date);
        // A yyyy-MM-dd result has exactly 10 characters; anything else is reported here, and
        // openLogFile refuses to open a file for it.
        if (result.length() != 10) {
            android.util.Log.e("LocalLogHandler", "invalid date to log");
        }
        return result;
    }

    static synchronized String formatTime(Date date) {
        return timeFormat.format(date);
    }

    public void close() {
        if (stream != null) {
            try {
                stream.flush();
                stream.close();
            } catch (IOException e) {
                Log.getInstance().verboseWithThrowable(Log.AppNames.lanraRiaAndroid, 0, "Could not close log file.", e);
                stream = null;
                lastDate = null;
            }
        }
    }

    FileOutputStream openLogFile(Date date) throws IOException {
        if (lastDate != null && isSameDay(date, lastDate)) {
            // stream is still valid.
            return stream;
        }
        String dateString = formatDate(date);
        if (dateString.length() != 10) {
            throw new IOException("Invalid date string");
        }
        File file = new File(directory, String.format("%s-%s.txt", prefix, dateString));
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                throw new IOException("Log directory does not exist. Could not create it.");
            }
        }
        if (!file.exists()) {
            if (!file.createNewFile()) {
                throw new IOException("Log file does not exist. Cannot create new file.");
            }
        }
        // The old stream is closed only after the new file exists, so a failure above leaves the
        // previous stream and lastDate in place.
        if (stream != null) {
            stream.flush();
            stream.close();
            stream = null;
            lastDate = null;
        }
        try {
            stream = new FileOutputStream(file, true);
            lastDate = date;
            return stream;
        } catch (FileNotFoundException e) {
            throw new IOException("Could not open file output stream.");
        }
    }

    /**
     * Compares year, month and day of month in the default time zone, ignoring the time of day.
     */
    boolean isSameDay(Date day1, Date day2) {
        return day1.getYear() == day2.getYear()
                && day1.getMonth() == day2.getMonth()
                && day1.getDate() == day2.getDate();
    }

    public void setLevel(int priority) {
        level = priority;
    }

    synchronized void write(Date date, String line) {
        // An IOException from opening or writing is caught here, and the line is discarded.
        try {
            FileOutputStream stream = openLogFile(date);
            stream.write(line.getBytes());
            stream.flush();
        } catch (IOException e) {

        }
    }

    @Subscribe
    public void onLogEvent(Log.LogEvent event) {
        if (event.priority < level) {
            // skip that
            return;
        }

        Date date = event.getDate();

        // Fields are left-aligned and padded; e.g. priority 40 with type 1013 starts the line "40
        // 03f5 ", then the date, the time with zone offset, the bracketed tag and the message.
        String logLine = String.format(
                Locale.US,
                "%-2s %-4s %-10s %-14s [%s] %s\r\n",
                Integer.toString(event.getPriority()),
                event.getTypeHex(),
                formatDate(date),
                formatTime(date),
                event.getTag(),
                event.getMessage()
        );

        write(date, logLine);
    }
}
