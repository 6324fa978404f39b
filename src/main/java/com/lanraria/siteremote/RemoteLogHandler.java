/*
 * Stores incoming log messages in a local SQLite database, dropping those matched by configured
 * "DisabledMessages" filters, and lets callers read them back in batches and trim the oldest rows.
 * The constructor opens the database, counts the existing rows into messageCount and asks the
 * ConfigManager to load settings, whose callback builds the list of LogMessageCondition filters.
 * Add and onLogEvent write one row in "log" plus key/value rows in "param" linked by logid.
 * getMessages reads rows in ascending logid order, and deleteMessages and limitMessagesTo remove
 * inclusive logid ranges. messageCount is adjusted on each successful insert and delete, so
 * limitMessagesTo can decide without a COUNT query.
 */
package com.lanraria.siteremote;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.settings.Configuration2;
import app.settings.ConfigManager;

import com.lanraria.events.Subscribe;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.siteremote.jobs.ICommandConnection;
import com.lanraria.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RemoteLogHandler {
    public class LogMessage {

        public String facility;

        public int level;

        public Map<String, String> parameters;

        public String text;

        public DateTime time;

        public int type;

    }

    /**
     * One disabled-message rule. Each attribute that is set adds its CompareMask bit, and
     * IsMatched rejects only on a set bit whose field differs, so a rule with no attributes
     * matches every message.
     */
    private static class LogMessageCondition {

        private static enum CompareMask {
            None,
            Level,
            Type,
            Facility,
            Text
        }

        public final short DefaultType = -1;
        public final byte DefaultLevel = -1;

        /**
         * Not static, so each condition gets its own EnumSet, which ChangeMask then mutates in
         * place; None is always present and never tested.
         */
        private final EnumSet<CompareMask> DefaultMask = EnumSet.of(CompareMask.None);

        private String facility;
        private String text;
        private short type;
        private byte level;
        private EnumSet<CompareMask> mask = DefaultMask;

        private LogMessageCondition() {
            this.type = DefaultType;
            this.level = DefaultLevel;
        }

        private void ChangeMask(CompareMask changedPart, boolean set) {
            if (set) {
                mask.add(changedPart);
            } else {
                mask.remove(changedPart);
            }
        }

        public String getFacility() {
            return this.facility;
        }

        public byte getLevel() {
            return this.level;
        }

        public String getText() {
            return this.text;
        }

        public short getType() {
            return this.type;
        }

        /**
         * A null text or facility, or a type or level equal to its -1 default, removes the bit
         * again, so that field is ignored when matching.
         */
        public void setFacility(String value) {
            this.facility = value;
            ChangeMask(CompareMask.Facility, value != null);
        }

        private void setLevel(byte value) {
            this.level = value;
            ChangeMask(CompareMask.Level, value != DefaultLevel);
        }

        public void setText(String value) {
            this.text = value;
            ChangeMask(CompareMask.Text, value != null);
        }

        public void setType(short value) {
            this.type = value;
            ChangeMask(CompareMask.Type, value != DefaultType);
        }

        /**
         * Only fields whose bit is in the mask are tested. Facility needs exact equality, and text
         * uses String.matches, so the rule text is a regular expression that must match the whole
         * message text. For level, a rule level of 30 accepts messages of level 30 or 40 but
         * rejects 25, while a rule level of 20 accepts only 20, because 40 fails the this.level <
         * 30 test.
         */
        public boolean IsMatched(int type, String facility, int level, String text) {
            if (mask.contains(CompareMask.Level)) {
                // Levels of 30 and above also match every higher level
                if (level != this.level && (this.level < 30 || level < this.level)) {
                    return false;
                }
            }
            if (mask.contains(CompareMask.Type)) {
                if (type != this.type) {
                    return false;
                }
            }
            if (mask.contains(CompareMask.Facility)) {
                if (facility.equals(this.facility) == false) {
                    return false;
                }
            }
            if (mask.contains(CompareMask.Text)) {
                if (text.matches(this.text) == false) {
                    return false;
                }
            }
            return true;
        }

    }

    public interface Predicate {

        boolean call(LogMessage logMessage);

    }

    private static Logger logger = Logger.getLogger("SiteRemote Client:LogMessageHandler");

    private Context context;

    private final SQLiteDatabase readableDb;

    private final SQLiteDatabase writableDb;
    private ArrayList<LogMessageCondition> filters;

    /**
     * Number of rows in the log table, loaded by RecalculateMessageCount and kept in step by Add
     * and deleteMessages; the same object is the syncRoot lock.
     */
    private AtomicInteger messageCount = new AtomicInteger();

    private final Object syncRoot = messageCount;

    /**
     * Filters stay null, so no message is dropped, until onLoaded runs; the count is taken from
     * the table before any message is added.
     */
    public RemoteLogHandler(Context context, ICommandConnection connection, ConfigManager configurations) {
        SQLiteOpenHelper dbOpenHelper = new LogDbOpenHelper(context);
        writableDb = dbOpenHelper.getWritableDatabase();
        readableDb = dbOpenHelper.getReadableDatabase();
        RecalculateMessageCount();
        this.context = context;
        readConfigurationAndSetLocationListener(configurations);
    }

    /**
     * Collects every key/value row linked to one log row, and returns null rather than an empty
     * map when there are none, so LogMessage.parameters may be null.
     */
    private Map<String, String> ReadParameters(long logId) {
        Map<String, String> ret = new HashMap<String, String>();
        Cursor cursor = readableDb.query("param", new String[] {
                "key",
        "value" }, "logid = ?", new String[] {
                Long.toString(logId)
        }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    ret.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return ret.size() == 0 ? null : ret;
    }

    /**
     * Resets messageCount from the table itself; called once while the handler is built.
     */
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
     * Deletes the messagesToRemove oldest rows by finding the logids at offsets 0 and
     * messagesToRemove - 1 and removing that inclusive range. If the table holds fewer rows than
     * that, the second lookup yields -1 and deleteMessages removes nothing. A successful cut is
     * reported through the app Log with code 6000, along with the time span of the removed rows.
     */
    private int deleteOldMessages(int messagesToRemove) {
        Ref<DateTime> firstMessageTime = new Ref<DateTime>();
        Ref<DateTime> lastMessageTime = new Ref<DateTime>();
        long firstId;
        long lastId;
        synchronized (syncRoot) {
            firstId = getMessageInfo(0, firstMessageTime);
            lastId = getMessageInfo(messagesToRemove - 1, lastMessageTime);
        }

        int deletedMessages = deleteMessages(firstId, lastId);
        if (deletedMessages > 0) {
            String errorMessage =
                    "Overflow in LogManager, deleted " + deletedMessages + " messages from the time between "
                            + firstMessageTime.get().toString() + " and "
                            + lastMessageTime.get().toString() + ".";
            Log.getInstance().error(Log.AppNames.siteRemoteClient, 6000, errorMessage);
        }
        return deletedMessages;
    }

    /**
     * Returns the logid of the row at zero-based position i in ascending logid order and stores
     * its time, read as epoch milliseconds, in the Ref. When there is no such row it returns -1
     * and leaves the Ref untouched.
     */
    private long getMessageInfo(int i, Ref<DateTime> time) {
        Cursor cursor =
                readableDb.rawQuery("SELECT logid, time FROM log ORDER BY logid ASC LIMIT 1 OFFSET ?", new String[] {
                    Integer.valueOf(i).toString()
                });
        try {
            if (cursor.moveToFirst()) {
                time.set(new DateTime(cursor.getLong(1)));
                return cursor.getLong(0);
            } else {
                return -1;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Registers a callback with the ConfigManager; each onLoaded call replaces the whole filter
     * list.
     */
    private void readConfigurationAndSetLocationListener(ConfigManager configurations) {
        configurations.loadSettings(new ConfigManager.LoadCallback() {

            @Override
            public void onError(Exception ex) {
                logger.warn("Failed to read configuration. Exception: " + ex.getMessage(), ex);
            }

            @Override
            public void onLoaded(Configuration2 settings2) {
                // A missing or empty DisabledMessages node leaves filters null, which turns
                // filtering off.
                String xmlString = settings2.getXmlNode("RemoteMonitoring/LogManager/DisabledMessages");
                filters = null;
                if (StringUtils.isNotEmpty(xmlString)) {
                    filters = new ArrayList<LogMessageCondition>();

                    try {
                        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                        Document doc = docBuilder.parse(new InputSource(new StringReader(xmlString)));
                        NodeList conditions = doc.getElementsByTagName("Message");
                        // Each Message element becomes one condition, and empty attributes stay
                        // unset. A Type or Level that does not parse as a short or byte (for
                        // example Level="200", outside the byte range) throws, which skips only
                        // that element and logs it with its 1-based position.
                        for (int i = 0; i < conditions.getLength(); i++) {
                            try {
                                Element message = (Element) conditions.item(i);
                                String type = message.getAttribute("Type");
                                String text = message.getAttribute("Text");
                                String facility = message.getAttribute("Facility");
                                String level = message.getAttribute("Level");

                                LogMessageCondition condition = new LogMessageCondition();
                                if (StringUtils.isNotEmpty(type)) {
                                    condition.setType(Short.parseShort(type));
                                }
                                if (StringUtils.isNotEmpty(text)) {
                                    condition.setText(text);
                                }
                                if (StringUtils.isNotEmpty(facility)) {
                                    condition.setFacility(facility);
                                }
                                if (StringUtils.isNotEmpty(level)) {
                                    condition.setLevel(Byte.parseByte(level));
                                }
                                filters.add(condition);
                            } catch (Exception ex2) {
                                logger.info("Failed to read log message filter " + (i + 1) + ".", ex2);
                            }

                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Drops the message if any filter matches; otherwise it writes the log row and its parameter
     * rows in one transaction, with time stored as epoch milliseconds. If the log insert returns
     * -1, the method returns without marking success, so endTransaction rolls back and the count
     * is unchanged. Any exception is logged, and the message is not stored.
     */
    public void Add(DateTime time, int type, String facility, int level, String text, Map<String, String> parameters) {
        logger.debug(String.format("Added server log message: %s", text));
        try {
            if (filters != null) {
                for (int i = 0; i < filters.size(); i++) {
                    if (filters.get(i).IsMatched(type, facility, level, text)) {
                        return;
                    }
                }
            }
            writableDb.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("type", type);
                cv.put("level", level);
                cv.put("text", text);
                cv.put("facility", facility);
                cv.put("time", time.getMillis());
                long rowId = writableDb.insert("log", null, cv);
                if (rowId == -1) {
                    return;
                }

                if (parameters != null) {
                    for (Map.Entry<String, String> param : parameters.entrySet()) {
                        cv = new ContentValues();
                        cv.put("logid", rowId);
                        cv.put("key", param.getKey());
                        cv.put("value", param.getValue());
                        writableDb.insert("param", null, cv);
                    }
                }
                writableDb.setTransactionSuccessful();
                // Counted only after the transaction has been marked successful.
                messageCount.addAndGet(1);
            } finally {
                writableDb.endTransaction();
            }
        } catch (Exception ex) {
            logger.warn("Failed to add log message. Exception: " + ex.getMessage(), ex);
        }
    }

    public void close() {
        SharedPreferences settings = context.getSharedPreferences("SiteRemote", 0);
        // Without a stored guid all log messages are deleted
        boolean applicationUninstalled = !settings.contains("guid");

        if (applicationUninstalled) {
            writableDb.delete("log", null, null);
        }

    }

    /**
     * Deletes log rows with logid from IdBegin through IdEnd inclusive. A -1 for either bound, as
     * getMessageInfo or getMessages give for a missing row, deletes nothing and returns 0. It
     * returns -1 if the delete throws, and only a positive result is subtracted from messageCount.
     */
    public int deleteMessages(long IdBegin, long IdEnd) {

        if ((IdBegin == -1) || (IdEnd == -1))
            return 0;

        int ret = -1;
        writableDb.beginTransaction();
        try {
            ret = writableDb.delete("log", "logid BETWEEN ? AND ?", new String[] {
                    Long.toString(IdBegin),
                    Long.toString(IdEnd)
            });

            logger.debug("deleted " + ret + " log rows");

            writableDb.setTransactionSuccessful();
        } catch (Exception e) {
            logger.error("Failed to delete old log rows: " + e.getMessage(), e);
        } finally {
            writableDb.endTransaction();
        }
        if (ret > 0) {
            messageCount.addAndGet(-ret);
        }
        return ret;
    }

    /**
     * Reads up to limit * 3 rows in ascending logid order (30 for a limit of 10). It builds a
     * LogMessage with parameters for each row and keeps those the predicate accepts, stopping once
     * limit are kept. messageBeginId receives the first row read and messageEndId the last row
     * read, whether or not they passed the filter, so the pair covers exactly the scanned span;
     * both stay -1 when the table is empty.
     */
    public List<LogMessage> getMessages(int limit, Predicate filter, Ref<Long> messageBeginId, Ref<Long> messageEndId) {

        if (limit <= 0) {
            throw new IllegalArgumentException("limit must be > than 0");
        }

        Cursor cursor =
                readableDb.query("log", new String[] {
                        "logid",
                        "type",
                        "level",
                        "text",
                        "facility",
                "time" }, null, null, null, null, "logid ASC", Integer.toString(limit * 3));
        List<LogMessage> messages = new ArrayList<LogMessage>(limit);
        messageEndId.set((long) -1);
        messageBeginId.set((long) -1);
        try {
            long rowId = -1;
            if (cursor.moveToFirst()) {
                do {
                    rowId = cursor.getLong(0);
                    if (messageBeginId.get() == -1)
                        messageBeginId.set(rowId);

                    LogMessage lm = new LogMessage();
                    lm.type = cursor.getInt(1);
                    lm.level = cursor.getInt(2);
                    lm.text = cursor.getString(3);
                    lm.facility = cursor.getString(4);
                    lm.time = new DateTime((cursor.getLong(5)));
                    lm.parameters = ReadParameters(rowId);
                    if (filter.call(lm)) {
                        messages.add(lm);
                        if (messages.size() == limit) {
                            break;
                        }
                    }
                } while (cursor.moveToNext());
                messageEndId.set(rowId);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    /**
     * Trims the table when messageCount exceeds maxCountToSave, cutting at least minCutSize rows.
     * Example: a count of 1050 with a maximum of 1000 and a minCutSize of 100 gives cutSize
     * max(100, 51) = 100, so the 100 oldest rows go; a count of 1000 returns 0 at once. Any
     * Throwable gives -1.
     */
    public int limitMessagesTo(int maxCountToSave, int minCutSize) {
        try {
            int count = messageCount.get();
            if (count <= maxCountToSave) {
                return 0;
            }
            int cutSize = Math.max(minCutSize, count - maxCountToSave + 1);
            return deleteOldMessages(cutSize);
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Event-bus entry point: it maps the event's tag to facility and its priority to level before
     * calling Add.
     */
    @Subscribe
    public void onLogEvent(Log.LogEvent logEvent) {
        Add(new DateTime(logEvent.getDate()),
                logEvent.getType(),
                logEvent.getTag(),
                logEvent.getPriority(),
                logEvent.getMessage(),
        logEvent.getParams());
    }

}
