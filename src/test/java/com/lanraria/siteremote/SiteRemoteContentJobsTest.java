package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lanraria.siteremote.blackboard.BlackboardDbOpenHelper;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.SqLiteBlackboardManager;
import com.lanraria.siteremote.jobs.Result;
import com.lanraria.siteremote.jobs.WebDavDownloadJob;
import com.lanraria.siteremote.webdav.TeamShare;
import com.lanraria.siteremote.webdav.WebDavHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The content jobs from the program's SiteRemote service, as the server pushes them: an inventory
 * query, and a WebDAV download from the team share once the team root is on the blackboard; a
 * download that waits for its window runs on in one copy after a restart of the service.
 */
public class SiteRemoteContentJobsTest extends SiteRemoteServerFixture {

    @Test
    public void theServiceRunsInventoryAndWebDavJobs() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceController<SiteRemoteService> controller = startRegisteredService();
        String guid = RuntimeEnvironment.getApplication().getSharedPreferences("SiteRemote", android.content.Context.MODE_PRIVATE).getString("guid", null);

        server.addJob("WMIQuery", "41", new JSONObject().put("query", "SELECT Version FROM Win32_BIOS"));
        server.pushHaveJob(guid);
        waitFor(() -> !server.getCalls("sendWmiData").isEmpty());
        assertEquals("41", server.getCalls("sendWmiData").get(0).params.getJSONObject(0).getString("jobIdx"));

        // The server's side of the file share: the team root and the machine's account on it.
        BlackboardManagerInterface blackboard = new SqLiteBlackboardManager(new BlackboardDbOpenHelper(app), "CtS.");
        TeamShare share = new TeamShare(guid + ":Guid", (String) blackboard.GetNValue(WebDavHelper.PeerIdKey), true);
        try {
            share.put("media/clip.txt", "a clip".getBytes(StandardCharsets.UTF_8));
            blackboard.Set(WebDavHelper.TeamAppRootKey, share.url());
            File target = new File(app.getFilesDir(), "clips");
            server.addJob("WebDavDownload", "42", new JSONObject().put("location", target.getPath())
                    .put("basesourcefolder", "media").put("filenames", "clip.txt"));
            server.pushHaveJob(guid);
            // The job runs on and reports again when it completes.
            JSONArray result = completedResult("42");
            assertEquals(result.toString(), Result.Ok.toInteger(), result.getInt(2));
            assertEquals("a clip", new String(Files.readAllBytes(new File(target, "clip.txt").toPath()), StandardCharsets.UTF_8));

            // A download that waits for the day's window is running on its thread when the service restarts.
            int now = DateTime.now().getMinuteOfDay();
            blackboard.Set(WebDavHelper.DownloadStartTimeKey, now + 120);
            blackboard.Set(WebDavHelper.DownloadEndTimeKey, now + 180);
            Set<Thread> others = Thread.getAllStackTraces().keySet();
            Supplier<Set<Thread>> copies = () -> Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().equals(WebDavDownloadJob.Name) && !others.contains(t)).collect(Collectors.toSet());
            server.addJob("WebDavDownload", "43", new JSONObject().put("location", new File(app.getFilesDir(), "later").getPath())
                    .put("basesourcefolder", "media").put("filenames", "clip.txt"));
            server.pushHaveJob(guid);
            waitFor(() -> copies.get().size() == 1);
            controller = restartService(controller);
            // The resumed copy reports again, and runs alone.
            waitFor(() -> server.getCalls("sendJobResult").stream().filter(c -> c.params.optString(0).equals("43") && c.params.optString(4).equals("Running")).count() == 2);
            assertEquals(1, copies.get().size());
        } finally {
            share.stop();
            controller.destroy();
        }
    }
}
