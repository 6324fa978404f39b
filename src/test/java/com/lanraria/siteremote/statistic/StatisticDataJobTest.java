package com.lanraria.siteremote.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanraria.siteremote.SiteRemoteServerFixture;
import com.lanraria.siteremote.jobs.ExecutionState;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobCreators;
import com.lanraria.stubs.siteremote.SiteRemoteServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The StatsData job, as the StatisticComponent registers it, against the SiteRemote stand-in:
 * the samples written through the StatisticManager go out as streams in packets of at most 40
 * samples, and what was sent is removed.
 */
public class StatisticDataJobTest extends SiteRemoteServerFixture {

    @Test
    public void storedSamplesAreSentAsStreamsAndRemoved() throws Exception {
        JobCreators creators = new JobCreators();
        StatisticComponent component = new StatisticComponent(RuntimeEnvironment.getApplication(), creators);
        StatisticManager manager = component.getManager();
        DateTime start = new DateTime().minusHours(1);
        List<StatisticSample> running = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            running.add(new StatisticSample(start.plusSeconds(i), i % 2 == 0));
        }
        manager.AddData(StatisticStreamNames.GetAppRunning("LanraRia Android"), running);
        for (int i = 0; i < 25; i++) {
            manager.AddData(StatisticStreamNames.GetAppNavigations("LanraRia Android"), new StatisticSample(start.plusSeconds(i), i));
        }
        try {
            manager.AddData("No.Such.Stream", new StatisticSample(start, 1));
            throw new AssertionError("an unknown stream is refused");
        } catch (IllegalArgumentException expected) {
        }

        Job job = creators.create(StatisticDataJob.Name);
        job.setArguments(new HashMap<String, String>());
        job.setConnection(connectMachine());
        job.Run(null);
        assertEquals(ExecutionState.Completed, job.getState());

        List<SiteRemoteServer.Call> calls = server.getCalls("sendStatisticData");
        assertEquals(2, calls.size());
        int[] counts = new int[2];
        int navigations = 0;
        for (int c = 0; c < 2; c++) {
            JSONArray streams = calls.get(c).params.getJSONArray(0);
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                counts[c] += stream.getJSONArray("Data").length();
                if (stream.getJSONObject("StreamDefinition").getString("Name").contains("Navigations")) {
                    navigations += stream.getJSONArray("Data").length();
                }
            }
        }
        assertEquals(40, counts[0]);
        assertEquals(15, counts[1]);
        assertEquals(25, navigations);
        for (StreamData stream : manager.GetData()) {
            assertEquals(0, stream.Data.length);
        }
        component.close();
    }
}
