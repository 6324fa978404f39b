package com.lanraria.util;

import android.app.ActivityManager;
import android.content.Context;

import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides access to other process specific data.
 */
public class ProcessManager {


    Context context;


    String processName;
    Boolean mainProcessCache = null;

    /**
     * Matches exactly nine whitespace-separated ps columns: user pid ppid vsize rss wchan pc state
     * name. The header line fails because its pid column is not numeric. Names containing spaces
     * and rows with more or fewer columns are skipped.
     */
    Pattern psLinePattern = Pattern.compile("(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)");

    @Inject
    public ProcessManager(Context context) {
        this.context = context;
    }


    /**
     * Determines the process name of the current process and stores it in processName.
     *
     * @return True if the process name was found. False otherwise.
     */
    private boolean determineProcessName() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        // Returns false if no running entry carries this process's pid.
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            if (android.os.Process.myPid() == procInfo.pid) {
                processName = procInfo.processName;
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the process name of the current process.
     *
     * @return the process name or, if the determination failed, the package name.
     */
    public String getProcessName() {
        // The package-name fallback is not stored, so a failed lookup is retried on the next call.
        if (processName == null && !determineProcessName()) {
            android.util.Log.w("ProcessManager", "could not determine processName, falling back to packageName");
            return context.getPackageName();
        }

        return processName;
    }

    public Iterable<ProcessInfo> listProcesses() throws IOException {
        // Only stdout of ps is read; its exit code and stderr are ignored.
        Process ps = Runtime.getRuntime().exec("ps");
        List<ProcessInfo> processInfos = new ArrayList<ProcessInfo>();

        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = ps.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                Matcher psLineMatcher = psLinePattern.matcher(line);
                if (!psLineMatcher.matches()) {
                    continue;
                }

                try {
                    // user pid ppid vsize rssize wchan pc s name
                    ProcessInfo processInfo = new ProcessInfo();
                    processInfo.user = psLineMatcher.group(1);
                    processInfo.pid = Integer.parseInt(psLineMatcher.group(2));
                    processInfo.parentPid = Integer.parseInt(psLineMatcher.group(3));
                    processInfo.virtualSize = Integer.parseInt(psLineMatcher.group(4));
                    processInfo.residentSize = Integer.parseInt(psLineMatcher.group(5));
                    // wchan and pc are printed in hex. Values too large for int or long throw, and
                    // that row is dropped.
                    processInfo.waitChannel = Long.parseLong(psLineMatcher.group(6), 16);
                    processInfo.programCounter = Long.parseLong(psLineMatcher.group(7), 16);
                    processInfo.state = psLineMatcher.group(8);
                    processInfo.name = psLineMatcher.group(9);
                    processInfos.add(processInfo);
                } catch (NumberFormatException err) {
                    continue;
                }
            }


        } finally {
            // The ps output stream is closed even when reading throws.
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (inputStreamReader != null) {
                inputStreamReader.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return processInfos;
    }

    /**
     * Returns true if the current process is the main process, i.e. its process name
     * equals the package name. The result is cached.
     *
     * @return true if the process is the main process.
     */
    public synchronized boolean isMainProcess() {
        if (mainProcessCache == null) {
            // Computed once per instance; synchronized so concurrent first calls store one value.
            mainProcessCache = getProcessName().equals(context.getPackageName());
        }

        return mainProcessCache.booleanValue();
    }

    /**
     * Kills the process with the provided processId. The current process is never killed.
     *
     * @param processId a negative value or the processId of this process has no effect.
     * @return true if the process was killed.
     */
    public boolean killProcess(int processId) {
        // Guarding the own pid keeps killProcessesByName from ending this process when it carries
        // the searched name.
        if (processId < 0 || android.os.Process.myPid() == processId) {
            return false;
        }

        android.os.Process.killProcess(processId);
        return true;
    }

    /**
     * kills processes with the given process name.
     *
     * @param processName name of the process(es) to be killed.
     * @return true if at least one process was killed.
     */
    public boolean killProcessesByName(String processName) throws IOException {
        boolean killed = false;

        for (ProcessInfo processInfo : listProcesses()) {
            if (processInfo.getName().equals(processName)) {
                // Scanning continues after the first kill so every process with that name is
                // targeted; the result is true if any kill was requested.
                killed |= killProcess(processInfo.getPid());
            }
        }

        return killed;
    }


    public class ProcessInfo {

        private String user;
        private int pid;
        private int parentPid;
        private int virtualSize;
        private int residentSize;
        private long waitChannel;
        private long programCounter;
        private String state;
        private String name;

        public String getName() {
            return name;
        }

        public int getPid() {
            return pid;
        }
    }
}
