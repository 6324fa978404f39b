package com.lanraria.siteremote.blackboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanraria.siteremote.SiteRemoteServerFixture;
import com.lanraria.siteremote.jobs.ExecutionState;
import com.lanraria.siteremote.jobs.Result;
import com.lanraria.siteremote.jobs.RpcCommandConnection;
import com.lanraria.siteremote.jobs.SynchronizeBlackboardJob;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.Duration;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The blackboard: values set, read, expired, removed and purged in SQLite, and synchronised both
 * ways with the SiteRemote stand-in ("CtS." up, "StC." down).
 */
public class BlackboardSyncTest extends SiteRemoteServerFixture {

    private SqLiteBlackboardManager newManager() {
        return new SqLiteBlackboardManager(new BlackboardDbOpenHelper(RuntimeEnvironment.getApplication()), "CtS.");
    }

    @Test
    public void valuesAreSetReadExpiredRemovedAndPurged() throws Exception {
        SqLiteBlackboardManager manager = newManager();
        manager.Set("Local.count", 5);
        assertEquals(Integer.valueOf(5), manager.<Integer>GetNValue("Local.count"));
        manager.Remove("Local.count");
        assertNull(manager.GetNValue("Local.count"));

        BlackboardInterface board = manager.Get("Local.");
        try {
            board.Set("short", "gone", Duration.millis(1));
            board.Set("long", "kept", Duration.standardHours(1));
            Thread.sleep(20);
            assertNull(board.GetNValue("short"));
            assertEquals("kept", board.GetNValue("long"));
            board.RemoveExpired();
            assertFalse(board.Keys().contains("short"));
            assertTrue(board.Keys().contains("long"));
        } finally {
            board.Close();
        }
        // Change handlers see the key that the manager set.
        String[] changed = new String[1];
        manager.AddChangeHandler("Local.", EnumSet.of(BlackboardChangeType.AddOrModify), (source, type, key, old, value) -> changed[0] = key);
        manager.Set("Local.count", 6);
        assertEquals("Local.count", changed[0]);
        // also a value set with a lifetime
        BlackboardInterface root = manager.Get(null);
        try {
            root.Set("Local.later", 7, Duration.standardHours(1));
        } finally {
            root.Close();
        }
        assertEquals("Local.later", changed[0]);
    }

    @Test
    public void aBlackboardOfItsOwnGoesOnFromTheStoredVersion() throws Exception {
        SqLiteBlackboardManager manager = newManager();
        for (int i = 0; i < 9; i++)
            manager.Set("Local.count", i);
        manager.Close();
        BlackboardDbOpenHelper helper = new BlackboardDbOpenHelper(RuntimeEnvironment.getApplication());
        long stored = SqLiteDatabaseUtils.execScalarLong(helper.getReadableDatabase(), "SELECT Version FROM tblBlackboardVersion");

        SqLiteBlackboard board = new SqLiteBlackboard(helper, SqLiteBlackboard.DefaultTableName, "");
        board.SetValue("Local.other", 1);
        board.Close();
        assertTrue(SqLiteDatabaseUtils.execScalarLong(helper.getReadableDatabase(), "SELECT Version FROM tblBlackboardVersion") > stored);
    }

    @Test
    public void synchronizeBlackboardJobSendsAndReceivesChanges() throws Exception {
        RpcCommandConnection connection = connectMachine();
        SqLiteBlackboardManager manager = newManager();
        manager.Set("CtS.temperature", 21);
        // Keys travel relative to their prefix.
        server.setBlackboardValue("message", "string", "hello");

        SynchronizeBlackboardJob job = new SynchronizeBlackboardJob(manager);
        Map<String, String> arguments = new HashMap<String, String>();
        arguments.put("prefix", "CtS.");
        job.setArguments(arguments);
        job.setConnection(connection);
        job.Run(duration -> { });
        assertEquals(Result.Ok, job.getResult());
        assertEquals(ExecutionState.Completed, job.getState());

        JSONArray sent = server.getCalls("sendBlackboard").get(0).params;
        assertEquals("temperature", sent.getJSONArray(0).getJSONObject(0).getString("key"));
        assertEquals(21, sent.getJSONArray(0).getJSONObject(0).getInt("value"));
        assertEquals("hello", manager.GetNValue("StC.message"));
    }
}
