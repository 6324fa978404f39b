/*
 * Reads raw CPU time counters from the Linux proc filesystem, for one process and for the whole
 * system. Each call parses only the first line of its file into a plain holder object, and I/O or
 * parse errors are thrown to the caller.
 */
package device.stats;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ProcStatReader {

	public static ProcessCpuTimes readProcessCpuTimes(long processId) throws IOException {
		// /proc/[pid]/stat
		try (RandomAccessFile reader =  new RandomAccessFile("/proc/" + Long.toString(processId) + "/stat", "r")) {
			String line = reader.readLine();
			String[] items = line.split(" ");
			ProcessCpuTimes processCpuTimes = new ProcessCpuTimes();
			// Fields 14 and 15 of the stat line (zero-based 13 and 14) are the process's user and
			// kernel times in clock ticks, so their sum is its total CPU time.
			processCpuTimes.cpuTime = Long.parseLong(items[13]) + Long.parseLong(items[14]); // utime + stime
			return processCpuTimes;
		}
	}
	
	public static CpuTimes readCpuTimes() throws IOException {
		// /proc/stat
		try (RandomAccessFile reader =  new RandomAccessFile("/proc/stat", "r")) {
			// The first line is the 'default' 'cpu' row
			String line = reader.readLine();
			// The aggregate row starts with "cpu" followed by two spaces, so splitting on single
			// spaces leaves an empty item at index 1 and the counters begin at index 2.
			String[] items = line.split(" ");
			CpuTimes cpuTimes = new CpuTimes();
			cpuTimes.user = Long.parseLong(items[2]);
			cpuTimes.nice = Long.parseLong(items[3]);
			cpuTimes.system = Long.parseLong(items[4]);
			cpuTimes.idle = Long.parseLong(items[5]);
			cpuTimes.iowait = Long.parseLong(items[6]);
			cpuTimes.irq = Long.parseLong(items[7]);
			cpuTimes.softirq = Long.parseLong(items[8]);
			return cpuTimes;
		}
	}
	
	public static class ProcessCpuTimes {
		public long cpuTime;
	}
	
	public static class CpuTimes {
		public long user;
		public long nice;
		public long system;
		public long idle;
		public long iowait;
		public long irq;
		public long softirq;
	}
}
