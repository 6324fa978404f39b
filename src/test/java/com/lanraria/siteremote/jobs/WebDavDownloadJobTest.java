package com.lanraria.siteremote.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanraria.siteremote.webdav.TeamShareFixture;
import com.lanraria.siteremote.webdav.WebDavHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * The WebDavDownload job against the team share (Jetty, Digest authentication): several files,
 * the resume of a partial file, 404 and other errors, the download window and the timeout.
 */
public class WebDavDownloadJobTest extends TeamShareFixture {
    private final File target = new File(System.getProperty("java.io.tmpdir"), "webdavjob-" + System.nanoTime());

    private WebDavDownloadJob run(Map<String, String> arguments) throws Exception {
        set(WebDavHelper.TeamAppRootKey, share.url());
        WebDavDownloadJob job = new WebDavDownloadJob(app, environment, webDav);
        arguments.put("location", target.getPath());
        job.setArguments(arguments);
        job.Run(null);
        return job;
    }

    private static Map<String, String> files(String names) {
        Map<String, String> arguments = new HashMap<>();
        arguments.put("basesourcefolder", "docs");
        arguments.put("filenames", names);
        return arguments;
    }

    private static byte[] content(int size, int seed) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + seed);
        return bytes;
    }

    @Test
    public void downloadsSeveralFilesWithDigestAuthentication() throws Exception {
        byte[] a = content(10000, 1), b = content(300, 2);
        share.put("docs/a.bin", a);
        share.put("docs/sub/b.bin", b);
        WebDavDownloadJob job = run(files("a.bin;;sub\\b.bin;"));
        waitFor(() -> job.getState() == ExecutionState.Completed, 20);
        assertEquals(job.getErrorMessage(), Result.Ok, job.getResult());
        assertArrayEquals(a, Files.readAllBytes(new File(target, "a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(target, "b.bin").toPath()));
    }

    @Test
    public void resumesAPartialFileWithARangeRequest() throws Exception {
        byte[] a = content(20000, 3);
        share.put("docs/a.bin", a);
        target.mkdirs();
        Files.write(new File(target, "a.bin").toPath(), Arrays.copyOf(a, 5000));
        Map<String, String> arguments = files("a.bin");
        arguments.put("downloadedfileindex", "0");
        WebDavDownloadJob job = run(arguments);
        waitFor(() -> job.getState() == ExecutionState.Completed, 20);
        assertEquals(job.getErrorMessage(), Result.Ok, job.getResult());
        assertArrayEquals(a, Files.readAllBytes(new File(target, "a.bin").toPath()));
        assertTrue(share.requests.toString(), share.requests.contains("/docs/a.bin bytes=5000-"));
    }

    @Test
    public void aMissingFileEndsTheJobWithItsError() throws Exception {
        WebDavDownloadJob job = run(files("missing.bin"));
        waitFor(() -> job.getState() == ExecutionState.Completed, 20);
        assertEquals(Result.JobException, job.getResult());
        assertTrue(job.getErrorMessage(), job.getErrorMessage().contains("not found"));
        assertFalse(new File(target, "missing.bin").exists());
    }

    @Test
    public void aServerErrorIsRetriedAndTheStoppedJobResumesLater() throws Exception {
        share.put("docs/a.bin", content(100, 4));
        share.put("docs/b.bin", content(100, 5));
        share.failing.add("/docs/b.bin");
        WebDavDownloadJob job = run(files("a.bin;b.bin"));
        waitFor(() -> share.requests.stream().anyMatch(r -> r.startsWith("/docs/b.bin")), 20);
        Thread.sleep(500);
        assertEquals(ExecutionState.Running, job.getState());
        job.close();
        assertEquals(ExecutionState.Running, job.getState());
        assertEquals("0", job.getArguments().get("downloadedfileindex"));

        // A job that the service loaded and stops again before it ran keeps its arguments.
        WebDavDownloadJob loaded = new WebDavDownloadJob(app, environment, webDav);
        loaded.setArguments(files("a.bin;b.bin"));
        loaded.close();
        assertEquals(files("a.bin;b.bin"), loaded.getArguments());

        share.failing.clear();
        WebDavDownloadJob resumed = run(job.getArguments());
        waitFor(() -> resumed.getState() == ExecutionState.Completed, 20);
        assertEquals(resumed.getErrorMessage(), Result.Ok, resumed.getResult());
        assertTrue(new File(target, "b.bin").exists());
    }

    @Test
    public void waitsForTheDownloadWindowUnlessTold() throws Exception {
        share.put("docs/a.bin", content(100, 6));
        int now = DateTime.now().getMinuteOfDay();
        set(WebDavHelper.DownloadStartTimeKey, now + 120);
        set(WebDavHelper.DownloadEndTimeKey, now + 180);
        WebDavDownloadJob waiting = run(files("a.bin"));
        Thread.sleep(1500);
        assertEquals(ExecutionState.Running, waiting.getState());
        assertTrue(share.requests.isEmpty());
        waiting.close();

        Map<String, String> arguments = files("a.bin");
        arguments.put("ignoretimewindow", "true");
        arguments.put("overwrite", "true");
        WebDavDownloadJob ignoring = run(arguments);
        waitFor(() -> ignoring.getState() == ExecutionState.Completed, 20);
        assertEquals(ignoring.getErrorMessage(), Result.Ok, ignoring.getResult());

        set(WebDavHelper.DownloadEndTimeKey, now + 125);
        arguments.remove("ignoretimewindow");
        WebDavDownloadJob tooShort = run(arguments);
        waitFor(() -> tooShort.getState() == ExecutionState.Completed, 20);
        assertTrue(tooShort.getErrorMessage(), tooShort.getErrorMessage().contains("download time is too short"));
    }

    @Test
    public void theTimeoutSpentBeforeARestartCounts() throws Exception {
        share.put("docs/a.bin", content(100, 7));
        Map<String, String> arguments = files("a.bin");
        arguments.put("TimeoutInSec", "60");
        arguments.put("timeoutpasttime", "120");
        WebDavDownloadJob job = run(arguments);
        waitFor(() -> job.getState() == ExecutionState.Completed, 20);
        assertEquals(Result.JobException, job.getResult());
        assertTrue(job.getErrorMessage(), job.getErrorMessage().contains("timeout"));
    }
}
