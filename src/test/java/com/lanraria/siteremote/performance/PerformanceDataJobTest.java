package com.lanraria.siteremote.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import com.lanraria.siteremote.AppTracker;
import com.lanraria.siteremote.ExecutorApplication;
import com.lanraria.siteremote.SiteRemoteServerFixture;
import com.lanraria.siteremote.jobs.ExecutionState;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobCreators;
import com.lanraria.siteremote.jobs.RpcCommandConnection;
import com.lanraria.stubs.siteremote.SiteRemoteServer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The PerformanceDataV2 job, as the PerformanceComponent registers it, against the SiteRemote
 * stand-in: the counters of the job's XML are sampled at their interval and sent in packets of
 * at most 40 samples; an unknown counter gives no data; a counter left out of a later job is no
 * longer sampled.
 */
@Config(application = ExecutorApplication.class)
public class PerformanceDataJobTest extends SiteRemoteServerFixture {
    private HandlerThread looper;
    private ScheduledThreadPoolExecutor scheduler;
    private JobCreators creators;
    private PerformanceComponent component;

    /** The PerformanceComponent as the service builds it, with its own looper and scheduler. */
    private void startComponent() {
        looper = new HandlerThread("counters");
        looper.start();
        scheduler = new ScheduledThreadPoolExecutor(2);
        creators = new JobCreators();
        component = new PerformanceComponent(RuntimeEnvironment.getApplication(), creators, scheduler,
                new Handler(looper.getLooper()), new AppTracker());
    }

    @After
    public void stopComponent() {
        if (component != null) {
            component.close();
            scheduler.shutdownNow();
            looper.quit();
        }
    }

    private static int samples(SiteRemoteServer.Call call) throws Exception {
        JSONArray series = call.params.getJSONArray(0);
        int count = 0;
        for (int i = 0; i < series.length(); i++) {
            count += series.getJSONObject(i).getJSONArray("Data").length();
        }
        return count;
    }

    @Test
    public void sampledCountersAreSentInPacketsOfAtMost40() throws Exception {
        RpcCommandConnection connection = connectMachine();
        startComponent();
        Map<String, String> arguments = new HashMap<>();
        arguments.put("counters", "<Counters>"
                + "<Counter Category=\"System\" Counter=\"Uptime\" Instance=\"\" IntervalInMs=\"40\"/>"
                + "<Counter Category=\"Memory\" Counter=\"Available Bytes\" Instance=\"\" IntervalInMs=\"100\"/>"
                + "<Counter Category=\"Disk\" Counter=\"Temperature\" Instance=\"\" IntervalInMs=\"40\"/>"
                + "</Counters>");
        Job first = creators.create("PerformanceDataV2");
        first.setArguments(arguments);
        first.setConnection(connection);
        first.Run(null);
        assertEquals(ExecutionState.Completed, first.getState());
        Thread.sleep(3000);

        int sentBefore = server.getCalls("sendPerformanceData").size();
        Job second = creators.create("PerformanceDataV2");
        second.setArguments(new HashMap<String, String>());
        second.setConnection(connection);
        second.Run(null);
        int total = 0;
        Set<String> counters = new HashSet<>();
        java.util.List<SiteRemoteServer.Call> calls = server.getCalls("sendPerformanceData");
        for (SiteRemoteServer.Call call : calls.subList(sentBefore, calls.size())) {
            assertTrue(samples(call) <= PerformanceDataJob.MAX_COUNT);
            total += samples(call);
            JSONArray series = call.params.getJSONArray(0);
            for (int i = 0; i < series.length(); i++) {
                counters.add(series.getJSONObject(i).getJSONObject("CounterDefinition").getString("CounterName"));
            }
        }
        assertTrue("samples: " + total, total > 2 * PerformanceDataJob.MAX_COUNT);
        assertEquals(new HashSet<>(java.util.Arrays.asList("Uptime", "Available Bytes")), counters);
    }

    @Test
    public void aCounterLeftOutOfTheNextJobIsNoLongerSampled() throws Exception {
        RpcCommandConnection connection = connectMachine();
        startComponent();
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("performence.db", 0, null);
        try {
            for (String counter : new String[] { "System\" Counter=\"Uptime", "Memory\" Counter=\"Available Bytes" }) {
                Map<String, String> arguments = new HashMap<>();
                arguments.put("counters", "<Counters><Counter Category=\"" + counter + "\" Instance=\"\" IntervalInMs=\"40\"/></Counters>");
                Job job = creators.create("PerformanceDataV2");
                job.setArguments(arguments);
                job.setConnection(connection);
                job.Run(null);
            }
            // The second job drops Uptime with its definition; no more of its samples are stored.
            Thread.sleep(500);
            String orphans = "SELECT COUNT(*) FROM tblCounterData WHERE Idx NOT IN (SELECT Idx FROM tblCounterDefinition)";
            long before = DatabaseUtils.longForQuery(db, orphans, null);
            Thread.sleep(1000);
            assertEquals(before, DatabaseUtils.longForQuery(db, orphans, null));
        } finally {
            db.close();
        }
    }

    @Test
    public void theCpuCountersReadTheSystemTimes() throws Exception {
        TotalCpuTimeCounter total = new TotalCpuTimeCounter(new CounterDefinition(1, "Processor", "% Processor Time", "_Total"));
        assertTrue(total.canReadUsage);
        assertEquals(0f, total.nextValue(), 0f);
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            Math.sqrt(Math.random());
        }
        float busy = total.nextValue();
        assertTrue("busy " + busy, busy > 0 && busy <= 100);
    }
}
