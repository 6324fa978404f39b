package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanraria.events.SystemEvent;
import com.lanraria.siteremote.jobs.NextJobCommand;
import com.lanraria.siteremote.jobs.RpcCommandConnection;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The machine's session against the SiteRemote stand-in over a real XMPP server: login as
 * guid/token with resource "service", the directed presence, the reconnection after the server
 * went away, a haveJob push, the next job, and the statuses.
 */
public class SiteRemoteSessionTest extends SiteRemoteServerFixture {
    private XmppConnectionManager manager;

    @After
    public void stopSession() {
        if (manager != null) {
            manager.disconnect();
        }
    }

    @Test
    public void sessionLogsInTakesPushedJobsAndSendsStatuses() throws Exception {
        xmpp = newClient();
        XmppRpc rpc = new XmppRpc(xmpp);
        final CountDownLatch connected = new CountDownLatch(1);
        manager = new XmppConnectionManager(xmpp, machine, "token1", "service");
        manager.setOnConnected(new Runnable() {
            public void run() {
                connected.countDown();
            }
        });
        manager.connect();
        assertTrue(connected.await(40, TimeUnit.SECONDS));
        // The embedded server binds a resource of its own instead of "service".
        waitFor(() -> server.getPresences().contains(xmpp.getUser() + " available"));

        // The server goes away: the session comes back and logs in to the service again.
        final CountDownLatch reconnected = new CountDownLatch(1);
        manager.setOnConnected(reconnected::countDown);
        server.reset();
        server.shutDownSessions(machine);
        assertTrue(reconnected.await(40, TimeUnit.SECONDS));
        waitFor(() -> server.getPresences().contains(xmpp.getUser() + " available"));

        final CountDownLatch haveJob = new CountDownLatch(1);
        rpc.AddRequestListener("haveJob", new HaveJobHandler(rpc, haveJob::countDown));
        server.pushHaveJob(machine);
        assertTrue(haveJob.await(10, TimeUnit.SECONDS));

        RpcCommandConnection connection = new RpcCommandConnection(rpc);
        server.addJob("FileAction", "42", new JSONObject().put("Action", "mkdir"));
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
        NextJobCommand next = new NextJobCommand(RuntimeEnvironment.getApplication(), new String[] { "FileAction" },
                new ServerLoginManager(xmpp, scheduler));
        connection.sendCommand(next);
        assertEquals("FileAction", next.getJobDescription().Name);
        assertEquals("42", next.getJobDescription().JobIdx);
        assertEquals("mkdir", next.getJobDescription().Arguments.get("Action"));
        assertEquals("FileAction", server.getCalls("getNextJob", machine + "@").get(0).params.getJSONArray(0).getString(0));
        NextJobCommand none = new NextJobCommand(RuntimeEnvironment.getApplication(), null, null);
        connection.sendCommand(none);
        assertNull(none.getJobDescription());

        StatusHandler statuses = new StatusHandler(RuntimeEnvironment.getApplication(), connection);
        statuses.add(new SystemEvent(SystemEvent.EventType.Boot));
        statuses.add(new SystemEvent(SystemEvent.EventType.AppStarted, "LanraRia"));
        statuses.sendStatus();
        statuses.sendStatus();
        assertEquals(1, server.getCalls("sendStatus", machine + "@").size());
        JSONObject second = server.getCalls("sendStatus", machine + "@").get(0).params.getJSONArray(0).getJSONObject(1);
        assertEquals(SystemEvent.EventType.AppStarted.getCode(), second.getInt("type"));
        assertEquals("LanraRia", second.getString("source"));
        scheduler.shutdownNow();
    }

}
