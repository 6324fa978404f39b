package com.lanraria.siteremote.filesync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.events.EventBus;
import com.lanraria.events.Subscribe;
import com.lanraria.objectmodel.Page;
import com.lanraria.siteremote.SiteRemoteService;
import com.lanraria.siteremote.blackboard.Expirable;
import com.lanraria.siteremote.webdav.TeamShareFixture;
import com.lanraria.siteremote.webdav.WebDavHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/**
 * File sync: a SyncTask that the server writes under StC.ContentManagement.FolderSync. is
 * downloaded from the team share (Jetty, Digest), checked by MD5, copied to its destination and
 * reported under CtS.*, and SyncTaskCompletedEvent reaches the root app's page; a wrong MD5 and low free space stop
 * it as the component says.
 */
public class FileSyncComponentTest extends TeamShareFixture {
    private final File destination = new File(System.getProperty("java.io.tmpdir"), "filesync-" + System.nanoTime());
    private final List<SyncTaskCompletedEvent> completed = new CopyOnWriteArrayList<>();
    private FileSyncComponent component;
    private ServiceController<SiteRemoteService> service;

    @Subscribe
    public void onCompleted(SyncTaskCompletedEvent event) {
        completed.add(event);
    }

    @After
    public void stopComponent() {
        EventBus.unregister(this);
        if (component != null) component.close();
        if (service != null) service.destroy();
    }

    private static String md5(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(content)) hex.append(String.format("%02X", x));
        return hex.toString();
    }

    /** The task as the server writes it: the torrent's files with their lengths and MD5s. */
    private void writeTask(String name, String hash, String[] paths, long[] lengths, String[] md5s) throws Exception {
        StringBuilder files = new StringBuilder();
        for (int i = 0; i < paths.length; i++) {
            files.append(i == 0 ? "" : ",").append("{\"Path\":\"").append(paths[i]).append("\",\"Length\":").append(lengths[i])
                    .append(",\"MD5\":").append(new Gson().toJson(md5s[i].getBytes(StandardCharsets.UTF_8))).append("}");
        }
        SyncTask task = new Gson().fromJson("{\"DestinationDir\":\"" + destination.getPath() + "\",\"TorrentInfoHash64\":\"" + hash
                + "\",\"TorrentTask\":{\"DownloadDir\":\"$(SyncRootFolder)/" + name + "\",\"IsRunning\":true,\"Overwrite\":true,\"Sync\":true,\"infoHash64\":\""
                + hash + "\",\"torrent\":{\"Name\":\"" + name + "\",\"Files\":[" + files + "]}}}", SyncTask.class);
        task.MinSyncTimeUtc = new DateTime().minusMinutes(1);
        manager.Get("StC.ContentManagement.FolderSync.").Set(name, new Expirable(task, Expirable.NeverExpiredTime));
    }

    private SyncTaskState state(String name) {
        return manager.GetNValue("CtS.ContentManagement.FolderSync." + name);
    }

    private void start(int freeMegabytes) throws Exception {
        component = new FileSyncComponent(manager, scheduler, webDav, environment);
        freeSpace(freeMegabytes);
        set(WebDavHelper.TeamAppRootKey, share.url());
    }

    /** The sync root's free space; from here on the test hears SyncTaskCompletedEvent. */
    private void freeSpace(int megabytes) {
        String root = manager.GetNValue("CtS.ContentManagement.SyncRootFolder");
        ShadowStatFs.registerStats(environment.expandPath(root), 1 << 20, megabytes * 256, megabytes * 256);
        EventBus.register(this);
    }

    /**
     * From the program's start: the Application's blackboard, the program's SiteRemote service of
     * machine1 (its server is away) and the root app's page, which writes the team root.
     */
    @Test
    @Config(application = LanraRiaApplication.class)
    public void aTaskIsDownloadedCheckedCopiedAndReported() throws Exception {
        manager = ((LanraRiaApplication) app).blackboardManager;
        byte[] a = "first file".getBytes(StandardCharsets.UTF_8), b = "second file, in a folder".getBytes(StandardCharsets.UTF_8);
        share.put("a.txt", a);
        share.put("docs/b.txt", b);
        writeTask("news", "HASH1", new String[] { "a.txt", "docs/b.txt" }, new long[] { a.length, b.length }, new String[] { md5(a), md5(b) });
        app.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE).edit().putString("guid", "machine1").commit();
        service = Robolectric.buildService(SiteRemoteService.class).create();
        // Page makes an injector of its own; the service has the Application's.
        Page page = new Page();
        page.bridge("createObjectModel");
        freeSpace(1024);
        page.result("siteRemote.blackboard.set", new JSONObject().put("key", WebDavHelper.TeamAppRootKey).put("value", share.url()));
        String event = "LanraRia.onSyncTaskCompleted(\"news\", " + JSONObject.quote(destination.getPath());
        waitFor(() -> page.lastUrl().contains(event), 30);
        assertEquals("news", completed.get(0).syncName);
        assertArrayEquals(a, Files.readAllBytes(new File(destination, "a.txt").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(destination, "docs/b.txt").toPath()));
        assertEquals(SyncStage.Synchronized, state("news").Stage);
        assertEquals(SyncErrors.None, state("news").LastError);
        assertEquals(Boolean.TRUE, manager.GetNValue("CtS.ContentManagement.Active"));
        assertNotNull(manager.GetNValue("CtS.TorrentManager.Torrents.HASH1"));
    }

    @Test
    public void aWrongMd5IsNotCopied() throws Exception {
        byte[] a = "changed on the share".getBytes(StandardCharsets.UTF_8);
        share.put("a.txt", a);
        writeTask("news", "HASH2", new String[] { "a.txt" }, new long[] { a.length }, new String[] { md5("the original".getBytes()) });
        start(1024);
        waitFor(() -> share.requests.stream().anyMatch(r -> r.startsWith("/a.txt")), 30);
        Thread.sleep(1500);
        assertTrue(completed.isEmpty());
        assertFalse(new File(destination, "a.txt").exists());
        assertEquals(SyncStage.Downloading, state("news").Stage);
    }

    @Test
    public void anEmptyFileIsSynchronized() throws Exception {
        share.put("empty.txt", new byte[0]);
        writeTask("news", "HASH4", new String[] { "empty.txt" }, new long[] { 0 }, new String[] { md5(new byte[0]) });
        start(1024);
        waitFor(() -> state("news") != null && state("news").Stage == SyncStage.Synchronized, 30);
        assertTrue(new File(destination, "empty.txt").exists());
    }

    @Test
    public void aFileAlreadyDownloadedIsKept() throws Exception {
        byte[] a = "first file".getBytes(StandardCharsets.UTF_8);
        share.put("a.txt", a);
        writeTask("news", "HASH5", new String[] { "a.txt" }, new long[] { a.length }, new String[] { md5(a) });
        component = new FileSyncComponent(manager, scheduler, webDav, environment);
        File downloaded = new File(environment.expandPath(manager.GetNValue("CtS.ContentManagement.SyncRootFolder")), "news/a.txt");
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), a);
        freeSpace(1024);
        set(WebDavHelper.TeamAppRootKey, share.url());
        waitFor(() -> state("news") != null && state("news").Stage == SyncStage.Synchronized, 30);
        assertFalse(share.requests.stream().anyMatch(r -> r.startsWith("/a.txt")));
    }

    @Test
    public void lowFreeSpaceStopsTheDownload() throws Exception {
        byte[] a = "a file".getBytes(StandardCharsets.UTF_8);
        share.put("a.txt", a);
        share.stalled.add("/a.txt");
        writeTask("news", "HASH3", new String[] { "a.txt" }, new long[] { a.length }, new String[] { md5(a) });
        start(50);
        waitFor(() -> state("news") != null && state("news").LastError == SyncErrors.NotEnoughDiskSpace, 30);
        assertTrue(completed.isEmpty());
        assertFalse(new File(destination, "a.txt").exists());
    }
}
