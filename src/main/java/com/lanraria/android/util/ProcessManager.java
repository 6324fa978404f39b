/*
 * Lists processes by running ps and parsing each output line, and kills processes by pid.
 * getProcessName resolves the current process's name and caches it in processName. It tries the ps
 * listing first, then ActivityManager's running app processes, both matched against
 * android.os.Process.myPid(). If neither matches, it returns the package name. killProcessesNamed
 * kills every listed process with an exact name match, except the current one.
 */
package com.lanraria.android.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper for obtaining process info with ps and killing processes
 */
public class ProcessManager {
	String processName;
	/**
	 * Expects exactly nine whitespace-separated columns: user, pid, ppid, vsize, rss, wchan, pc,
	 * state, name. matches() must cover the whole line. So the header row and lines with extra
	 * columns, such as names containing spaces, are skipped.
	 */
	Pattern psLinePattern = Pattern
			.compile("(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)");
	Context context;

	public ProcessManager(Context context) {
		this.context = context;
	}

	public String getProcessName() {
		if (processName != null)
			return processName;

		// The package-name fallback is not cached, so every later call repeats the lookup.
		if (!loadProcessName()) {
			android.util.Log.w("ProcessManager",
					"could not determine processName, falling back to packageName");
			return context.getPackageName();
		}

		return processName;
	}

	private boolean loadProcessName() {
		try {
			for (ProcessInfo pi : listProcesses()) {
				if (android.os.Process.myPid() == pi.pid) {
					processName = pi.name;
					return true;
				}
			}
		} catch (IOException e) {
		}
		// Reached when ps fails or lists no matching pid; the IOException from listProcesses is
		// dropped.
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo pi : manager
				.getRunningAppProcesses()) {
			if (android.os.Process.myPid() == pi.pid) {
				processName = pi.processName;
				return true;
			}
		}

		return false;
	}

	public void killProcessesNamed(String name) throws IOException {
		for (ProcessInfo pi : listProcesses()) {
			if (pi.getName().equals(name)) {
				killProcess(pi.getPid());
			}
		}
	}

	public void killProcess(int pid) {
		// The current process is never killed through this method.
		if (android.os.Process.myPid() != pid)
			android.os.Process.killProcess(pid);
	}

	public Iterable<ProcessInfo> listProcesses() throws IOException {
		InputStream stream = null;
		InputStreamReader streamReader = null;
		BufferedReader bufferedReader = null;
		Process ps = Runtime.getRuntime().exec("ps");
		List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
		try {
			stream = ps.getInputStream();
			streamReader = new InputStreamReader(stream);
			bufferedReader = new BufferedReader(streamReader);
			String lineBuffer;
			while ((lineBuffer = bufferedReader.readLine()) != null) {
				Matcher m = psLinePattern.matcher(lineBuffer);
				if (m.matches()) {
					try {
						ProcessInfo pi = new ProcessInfo(this);
						pi.user = m.group(1);
						pi.pid = Integer.parseInt(m.group(2));
						pi.ppid = Integer.parseInt(m.group(3));
						pi.vsize = Integer.parseInt(m.group(4));
						pi.rss = Integer.parseInt(m.group(5));
						// wchan and pc are hexadecimal, so they are parsed with radix 16. Any
						// NumberFormatException, such as a vsize beyond int range, drops that line
						// only.
						pi.wchan = Long.parseLong(m.group(6), 16);
						pi.pc = Long.parseLong(m.group(7), 16);
						pi.state = m.group(8);
						pi.name = m.group(9);

						processes.add(pi);
					} catch (NumberFormatException ex) {
					}
				}
			}
		} finally {
			// Readers are closed outermost first. Closing happens even when reading throws, and
			// the exception still propagates.
			if (bufferedReader != null)
				bufferedReader.close();
			if (streamReader != null)
				streamReader.close();
			if (stream != null)
				stream.close();
		}
		return processes;
	}
}
