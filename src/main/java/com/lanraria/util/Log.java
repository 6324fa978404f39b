/*
 * Provides logging through one shared instance: each level method maps to a fixed priority (trace
 * 0, verbose 10, info 20, warn 30, error 40, fatal 50) and ends in dispatch. dispatch wraps the
 * call in a LogEvent, posts it on the asynchronous event bus, where a subscriber such as
 * LocalLogHandler can receive it, and prints it to the Android log. WebView console messages are
 * formatted here and either printed straight to the Android log or sent through the same path.
 */
package com.lanraria.util;

import android.webkit.ConsoleMessage;

import com.lanraria.events.EventBus;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

public class Log {


    private static final Log instance = new Log();

    /**
     * Keeps only the throwable's message, not its stack trace: "Could not close log file." with
     * message "disk full" becomes "Could not close log file. (disk full)".
     */
    private String appendThrowable(String message, Throwable throwable) {
        return String.format("%s (%s)", message, throwable.getMessage());
    }

    public static Log getInstance() {
        return instance;
    }

    /**
     * LOG and DEBUG share info priority 20, while TIP and unknown levels fall to 0, which
     * LocalLogHandler's default level of 20 filters out.
     */
    private int priorityOf(ConsoleMessage.MessageLevel messageLevel) {
        switch (messageLevel) {
            case WARNING: return 30;
            case ERROR: return 40;
            case LOG:
            case DEBUG: return 20;
            case TIP:
            default: return 0;
        }
    }

    /**
     * A null message becomes empty before the event is built. The LogEvent constructor throws
     * IllegalArgumentException for an out-of-range type or priority, before anything is posted or
     * printed.
     */
    private int dispatch(int priority, String tag, int type, String message, Map<String, String> messageParams, Date date) {
        if (message == null) {
            message = "";
        }

        LogEvent event = new LogEvent(date, priority, tag, type, message, messageParams);
        EventBus.getAsyncBus().post(event);

        int len = 0;


        // Each line of the message becomes its own Android log entry under the tag prefixed with
        // "SK-"; LF and CRLF both split. The result is the sum of println's return values.
        String[] lines = message.split("\\r?\\n");
        for (String line : lines) {
            len += android.util.Log.println(event.getAndroidPriority(), "SK-" + tag, line);
        }

        return len;
    }

    public int verbose(String tag, int type, String message) {
        return log(10, tag, type, message);
    }

    public int verboseWithThrowable(String tag, int type, String message, Throwable throwable) {
        return verbose(tag, type, appendThrowable(message, throwable));
    }

    public int error(String tag, int type, String message) {
        return log(40, tag, type, message);
    }

    public int errorWithThrowable(String tag, int type, String message, Throwable throwable) {
        return error(tag, type, appendThrowable(message, throwable));
    }

    public void logConsoleMessage(String jsType, int type, ConsoleMessage consoleMessage, boolean includeInSiteRemoteLogs) {


        String shortLog;


        if (consoleMessage.sourceId() != null) {
            String[] id = consoleMessage.sourceId().split("/");
            shortLog = String.format("%s; l %s: \"%s\";", id[id.length-1], consoleMessage.lineNumber(),  consoleMessage.message());
        }
        else {
            shortLog = String.format("l %s: \"%s\";", consoleMessage.lineNumber(), consoleMessage.message());
        }

        String message;
        // When includeInSiteRemoteLogs is false, the message goes straight to the matching Android
        // log call under jsType and is not posted. When it is true, this call is skipped because
        // dispatch prints the message itself.
        switch (consoleMessage.messageLevel()) {
            case DEBUG:
                message = String.format("Script Debug: %s", shortLog);
                if (!includeInSiteRemoteLogs) {
                    android.util.Log.d(jsType, message);
                }
                break;
            case ERROR:
                message = String.format("Script Error: %s", shortLog);
                if (!includeInSiteRemoteLogs) {
                    android.util.Log.e(jsType, message);
                }
                break;

            case LOG:
                message = String.format("Script Log: %s", shortLog);
                if (!includeInSiteRemoteLogs) {
                    android.util.Log.i(jsType, message);
                }
                break;
            case TIP:
                message = String.format("Script Tip: %s", shortLog);
                if (!includeInSiteRemoteLogs) {
                    android.util.Log.v(jsType, message);
                }
                break;

            case WARNING:
                message = String.format("Script Warning: %s", shortLog);
                 if (!includeInSiteRemoteLogs) {
                    android.util.Log.w(jsType, message);
                }
                break;

            default:
                message = String.format("Script Tip: %s", shortLog);
                if (!includeInSiteRemoteLogs) {
                    android.util.Log.v(jsType, message);
                }
            break;
        }

        if (includeInSiteRemoteLogs) {
            int p = priorityOf(consoleMessage.messageLevel());
            log(p, jsType, 1013, message);
        }
    }

    String stackTraceOf(Throwable exception) {
        return android.util.Log.getStackTraceString(exception);
    }

    public int info(String tag, int type, String message) {
        return log(20, tag, type, message);
    }

    /**
     * The parameter map travels on the event for subscribers; it is not printed to the Android
     * log.
     */
    public int logWithParams(int level, String tag, int type, String message, Map<String, String> parameters) {
        return logWithParamsNow(level, tag, type, message, parameters);
    }



    public int log(int priority, String tag, int type, String message) {
        return logWithParamsNow(priority, tag, type, message, null);
    }

    public int logWithParamsNow(int priority, String tag, int type, String message, Map<String, String> parameters) {
        Date date = Calendar.getInstance().getTime();
        return dispatch(priority, tag, type, message, parameters, date);
    }

    public int trace(String tag, int type, String message) {
        return log(0, tag, type, message);
    }

    public int warn(String tag, int type, String message) {
        return log(30, tag, type, message);
    }

    public int warnWithThrowable(String tag, int type, String message, Throwable throwable) {
        return warn(tag, type, appendThrowable(message, throwable));
    }

    public int fatal(String tag, int type, String message) {
        return log(50, tag, type, message);
    }

    public int logAtDate(String tag, int type, String message, Date date) {

        // Always dispatched at fatal priority 50, with the caller's date instead of the current
        // time.
        return dispatch(50, tag, type, message, null, date);
    }

    /**
     * kioskApp, mainApp and MAIN hold the same string as lanraRiaAndroid. The fields are not
     * final, and the aliases copied the value at class initialization, so reassigning one does not
     * change the others.
     */
    public static class AppNames {
        public static String lanraRiaAndroid = "LanraRia Android";
        public static String siteCoach = "SiteCoach";
        public static String siteRemoteClient = "SiteRemote Client";
        public static String watchDog = "WatchDog";
        // Other names of lanraRiaAndroid.
        public static String kioskApp = lanraRiaAndroid;
        public static String mainApp = lanraRiaAndroid;
        public static String MAIN = lanraRiaAndroid;

    }

    /** DEFAULT is AppNames.lanraRiaAndroid. */
    public static class Tags {
        public static final String DEFAULT = AppNames.lanraRiaAndroid;
    }

    /**
     * As an inner class, each event carries the Log instance as its EventObject source.
     */
    public class LogEvent extends EventObject {

        String tag;
        String message;
        int priority; // 0 - 99 how important is this log message?
        int type; // 4 digit hex string as identifier.
        Date date;

        Map<String, String> params;

        LogEvent(Date date, int priority, String tag, int type, String message, Map<String, String> params) {
            super(Log.this);

            if (type > 0xffff || type < 0) {
                throw new IllegalArgumentException("type");
            }
            if (priority > 99 || priority < 0) {
                throw new IllegalArgumentException("priority");
            }


            this.date = date;
            this.priority = priority;
            this.tag = tag;
            this.type = type;
            this.message = message;
            this.params = params;
        }

        /**
         * Steps of ten map onto Android levels: 0 gives 2 (VERBOSE), 20 gives 4 (INFO), 40 gives 6
         * (ERROR) and 50 gives 7 (ASSERT).
         */
        int getAndroidPriority() {
            return priority / 10 + 2;
        }

        public Date getDate() {
            return date;
        }

        /**
         * Left-pads the lowercase hex to four digits: 1013 gives "3f5", then "03f5"; 0 gives
         * "0000". The constructor's 0xffff bound keeps it within four digits.
         */
        String getTypeHex() {
            StringBuilder b = new StringBuilder();
            String hex = Integer.toHexString(type);
            int missingZeros = 4 - hex.length();
            for (int i = 0; i < missingZeros; i++) {
                b.append('0');
            }

            b.append(hex);
            return b.toString();
        }

        public String getMessage() {
            return message;
        }

        public Map<String, String> getParams() {
            return params;
        }

        public int getPriority() {
            return priority;
        }

        public String getTag() {
            return tag;
        }

        public int getType() {
            return type;
        }
    }


}
