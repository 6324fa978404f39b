package com.lanraria.siteremote.wmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.lanraria.siteremote.SiteRemoteServerFixture;
import com.lanraria.siteremote.jobs.ExecutionState;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobCreators;
import com.lanraria.siteremote.jobs.RpcCommandConnection;
import com.lanraria.siteremote.jobs.Result;
import com.lanraria.siteremote.webdav.TeamShareFixture;
import com.lanraria.stubs.siteremote.SiteRemoteServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The inventory jobs (WMIQuery, WMIQueryExtension), as the WmiComponent registers them, against
 * the SiteRemote stand-in: each plugin answers its class with the asked columns, limit cuts the
 * instances, and a bad query or an unknown class gives InvalidQuery.
 */
public class WmiJobTest extends SiteRemoteServerFixture {
    private JobCreators creators;
    private RpcCommandConnection connection;

    @Before
    public void startComponent() throws Exception {
        for (String name : new String[] { "org.example.viewer", "org.example.player" }) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionName = "1.0";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.publicSourceDir = "/data/app/" + name + "/base.apk";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // The player starts at boot.
        ResolveInfo boot = new ResolveInfo();
        boot.activityInfo = new ActivityInfo();
        boot.activityInfo.packageName = "org.example.player";
        boot.activityInfo.name = "org.example.player.Boot";
        boot.activityInfo.applicationInfo = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("org.example.player").applicationInfo;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED), boot);
        creators = new JobCreators();
        new WmiComponent(RuntimeEnvironment.getApplication(), creators, TeamShareFixture.newEnvironment(RuntimeEnvironment.getApplication()));
        connection = connectMachine();
    }

    private Job run(String name, Map<String, String> arguments) {
        Job job = creators.create(name);
        job.setArguments(arguments);
        job.setConnection(connection);
        job.setJobIdx("7");
        job.Run(null);
        return job;
    }

    private JSONObject query(String query, String limit) throws Exception {
        Map<String, String> arguments = new HashMap<>();
        arguments.put("query", query);
        if (limit != null) arguments.put("limit", limit);
        Job job = run("WMIQuery", arguments);
        assertEquals(query + ": " + job.getErrorMessage(), ExecutionState.Completed, job.getState());
        List<SiteRemoteServer.Call> calls = server.getCalls("sendWmiData");
        return calls.get(calls.size() - 1).params.getJSONObject(0);
    }

    private static boolean hasProperty(JSONObject result, String name) throws Exception {
        JSONArray instances = result.getJSONArray("instances");
        for (int i = 0; i < instances.length(); i++) {
            JSONArray properties = instances.getJSONObject(i).getJSONArray("properties");
            for (int p = 0; p < properties.length(); p++) {
                if (properties.getJSONObject(p).getString("name").equals(name)) return true;
            }
        }
        return false;
    }

    @Test
    public void eachPluginAnswersItsClass() throws Exception {
        String[][] queries = {
            { "Win32_NetworkAdapter", "MACAddress" },
            { "Win32_NetworkAdapterConfiguration", "Description" },
            { "Win32_DiskDrive", "Size" },
            { "Win32_LogicalDisk", "FreeSpace" },
            { "Win32_ComputerSystem", "Manufacturer" },
            { "Win32_Processor", "NumberOfCores" },
            { "Win32_BIOS", "Version" },
            { "DisplayConfiguration", "HorizontalResolution" },
            { "Win32_VideoController", "CurrentVerticalResolution" },
            { "InstalledSoftware", "DisplayName" },
            { "Win32_StartupCommand", "Command" },
        };
        for (String[] q : queries) {
            JSONObject result = query("SELECT " + q[1] + ", Unknown FROM " + q[0] + " WHERE x = 1", null);
            assertEquals(q[0], result.getString("name"));
            assertEquals("7", result.getString("jobIdx"));
            assertTrue(q[0] + " " + result, hasProperty(result, q[1]));
            assertFalse(hasProperty(result, "Unknown"));
        }
        assertTrue(query("SELECT Command FROM Win32_StartupCommand", null).toString().contains("base.apk"));
    }

    @Test
    public void theExtensionFormAndTheLimit() throws Exception {
        Map<String, String> arguments = new HashMap<>();
        arguments.put("extension", "true");
        arguments.put("wellknownname", "InstalledSoftware");
        arguments.put("query", "DisplayName; DisplayVersion");
        run("WMIQueryExtension", arguments);
        List<SiteRemoteServer.Call> calls = server.getCalls("sendWmiData");
        JSONObject all = calls.get(calls.size() - 1).params.getJSONObject(0);
        assertTrue(hasProperty(all, "DisplayVersion"));
        assertTrue(all.getJSONArray("instances").length() > 1);
        assertEquals(1, query("SELECT DisplayName FROM InstalledSoftware", "1").getJSONArray("instances").length());
    }

    @Test
    public void aBadQueryOrAnUnknownClassIsAnInvalidQuery() throws Exception {
        for (String bad : new String[] { "SELECT Name Win32_BIOS", "SELECT Name FROM Win32_Fan" }) {
            Map<String, String> arguments = new HashMap<>();
            arguments.put("query", bad);
            Job job = run("WMIQuery", arguments);
            assertEquals(Result.InvalidQuery, job.getResult());
        }
        Job missing = run("WMIQuery", new HashMap<String, String>());
        assertEquals(Result.IncompleteJobInfo, missing.getResult());
        assertTrue(server.getCalls("sendWmiData").isEmpty());
    }
}
