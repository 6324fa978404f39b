package com.lanraria.siteremote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanraria.events.Subscribe;
import com.lanraria.events.SystemEvent;
import com.lanraria.siteremote.jobs.Command;
import com.lanraria.siteremote.jobs.CommandException;
import com.lanraria.siteremote.jobs.ICommandConnection;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the device's status events (boot, screen, user, app, maintenance) in status.db until the
 * server has taken them with "sendStatus": one array of {time, type, source}, oldest first.
 */
public class StatusHandler {
    private static Logger Log = Logger.getLogger("SiteRemote Client:Status");

    private final SQLiteDatabase db;
    private final ICommandConnection connection;

    public StatusHandler(Context context, ICommandConnection connection) {
        this.db = new StatusDbOpenHelper(context).getWritableDatabase();
        this.connection = connection;
    }

    @Subscribe
    public void onStatusEvent(SystemEvent event) {
        add(event);
    }

    public synchronized void add(SystemEvent event) {
        ContentValues values = new ContentValues();
        values.put("time", event.getAdjustedTime().getMillis());
        values.put("type", event.getType().getCode());
        values.put("source", event.getSource());
        db.insert("status", null, values);
    }

    /**
     * Sends the stored events when connected; they are deleted once the server answered.
     */
    public synchronized void sendStatus() {
        if (!connection.isOpen()) {
            return;
        }
        try {
            connection.sendCommand(new StatusCommand());
        } catch (CommandException e) {
            Log.debug("StatusHandler: sending failed: " + e.getMessage());
        }
    }

    public void close() {
        db.close();
    }

    private class StatusCommand extends Command {
        private long lastSid = -1;

        StatusCommand() {
            super("sendStatus", 1);
        }

        @Override
        public JSONArray getData() throws CommandException {
            JSONArray statuses = new JSONArray();
            Cursor cursor = db.query("status", new String[] { "sid", "time", "type", "source" }, null, null, null, null, "sid ASC");
            try {
                while (cursor.moveToNext()) {
                    lastSid = cursor.getLong(0);
                    JSONObject status = new JSONObject();
                    status.put("time", cursor.getLong(1));
                    status.put("type", cursor.getInt(2));
                    status.put("source", cursor.isNull(3) ? JSONObject.NULL : cursor.getString(3));
                    statuses.put(status);
                }
            } catch (JSONException e) {
                throw new CommandException(getName(), e.getMessage(), e);
            } finally {
                cursor.close();
            }
            // Nothing stored, nothing sent.
            return statuses.length() == 0 ? null : new JSONArray().put(statuses);
        }

        @Override
        public void complete(Object result, Object error) throws CommandException {
            super.complete(result, error);
            db.delete("status", "sid <= ?", new String[] { Long.toString(lastSid) });
        }
    }
}
