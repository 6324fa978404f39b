package com.lanraria.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProcessFsComponentTest {
    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /** Starts a process whose parent exits at once, so that it is left to init; returns its pid. */
    private static long startParentlessProcess() throws Exception {
        Process shell = new ProcessBuilder("sh", "-c", "sleep 60 >/dev/null 2>&1 & echo $!").start();
        long pid = Long.parseLong(new BufferedReader(new InputStreamReader(shell.getInputStream())).readLine().trim());
        shell.waitFor();
        return pid;
    }

    private static boolean running(long pid) throws Exception {
        Path stat = Paths.get("/proc/" + pid + "/stat");
        for (int i = 0; i < 50 && Files.exists(stat); i++) {
            String line = new String(Files.readAllBytes(stat));
            if (line.substring(line.lastIndexOf(')') + 2).startsWith("Z"))
                return false;
            Thread.sleep(20);
        }
        return Files.exists(stat);
    }

    @Test
    public void killsParentlessProcessesBelowMarshmallowOnly() throws Exception {
        long pid = startParentlessProcess();
        try {
            ProcessFsComponent component = new ProcessFsComponent(RuntimeEnvironment.getApplication());
            component.run();
            assertTrue(running(pid));

            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
            component = new ProcessFsComponent(RuntimeEnvironment.getApplication());
            component.run();
            assertFalse(running(pid));
        } finally {
            new ProcessBuilder("kill", "-9", Long.toString(pid)).start().waitFor();
        }
    }

    @Test
    public void supportsNeonTellsThisProcessor() {
        String arch = System.getProperty("os.arch");
        assertEquals(arch.equals("aarch64") || arch.startsWith("arm"), new ForegroundHelper().supportsNeon());
    }
}
