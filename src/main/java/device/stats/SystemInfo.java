/*
 * Collects device statistics by reading Linux kernel files under /proc and /sys: CPU frequency and
 * model details, system memory, and one process's memory. Each reader opens a file, scans lines
 * until it has the keys it wants, and passes those lines to parseMemValue or parseValue. It then
 * returns a small array whose positions carry fixed meanings. Most failures are logged through the
 * shared logger and turned into -1 entries or a null result instead of being thrown. The methods
 * share no state except that logger.
 */
package device.stats;

import android.app.ActivityManager;
import android.content.Context;

import com.lanraria.siteremote.ArgumentNullException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public final class SystemInfo {
	/**
	 * Every method reports failures here, so callers see only -1 or null results while the cause
	 * is recorded in the log.
	 */
	private static Logger logger = Logger.getLogger("SiteRemote Client");
	private static final char[] csvSpecialChars = { ',', '"', '\r', '\n' };
	private static final char[] xmlSpecialChars = { '<', '>', '&', '\'', '"', '\n' };
	private static final String[] cellularInterfaces = { "rmnet0", "pdp0", "ppp0" };
	private static final String[] wifiInterfaces = { "eth0", "tiwlan0", "wlan0", "athwlan0", "eth1" };
	private static final String[] bluetoothInterfaces = { "bnep0" };
	private static String cachedString1 = null;
	private static String cachedString2 = null;
	private static String cachedString3 = null;

	/*
	 * Parse lines like:
	 * MemFree:        123036 kB
	 * VmRSS:	     738909 kB
	 */
	static long parseMemValue(String memLine) {

		if (memLine == null) {
			return -1;
		}

		// Takes the text after the first colon and splits it at the last space into number and
		// unit. It scales the number by 1024 for each unit step, so "MemFree: 123036 kB" gives
		// 123036 × 1024 = 125988864 bytes. A missing colon or space, or a non-numeric number,
		// returns -1.
		int idx = memLine.indexOf(':');
		if (idx != -1) {
			memLine = memLine.substring(idx + 1).trim();
			idx = memLine.lastIndexOf(' ');

			if (idx != -1) {
				String unit = memLine.substring(idx + 1);

				try {
					long res = Long.parseLong(memLine.substring(0, idx).trim());
					long mult = 1;
					if ("kb".equalsIgnoreCase(unit)) {
						mult = 1024;
					} else if ("mb".equalsIgnoreCase(unit)) {
						mult = 1024 * 1024;
					} else if ("gb".equalsIgnoreCase(unit)) {
						mult = 1024 * 1024 * 1024;
					} else {
						// An unknown unit is only logged, and the number is still returned with a
						// multiplier of 1.
						logger.warn(String.format("%s: Unexpected mem unit format: '%s'", SystemInfo.class.getName(), memLine));
					}
					return res * mult;
				} catch (Exception ex) {
					logger.error(String.format("%s: Failed to parse line. Exception: %s'", SystemInfo.class.getName(), ex.getMessage()), ex);
				}
			} else {
				logger.error(String.format("%s: Unexpected mem value format: %s'", SystemInfo.class.getName(), memLine));
			}
		} else {
			logger.error(String.format("%s: Unexpected mem value format: %s'", SystemInfo.class.getName(), memLine));
		}
		return -1;
	}

	/**
	 * Returns {current, maximum} frequency of the first CPU as read from its cpufreq files. The
	 * two reads fail independently, and an entry stays -1 when its file is missing, empty or not a
	 * number.
	 */
	public static long[] readCpuFrequencies() {
		long curFreq = -1;
		long maxFreq = -1;
		try {
			String sysFile = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
			curFreq = readLongFromFile(new File(sysFile));
		} catch (Exception ex) {
			logger.error(String.format("%s: Failed to read frequency info from '%s'. Exception: %s'", SystemInfo.class.getName(),
					"/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", ex.getMessage()), ex);
		}
		try {
			String sysFile = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
			maxFreq = readLongFromFile(new File(sysFile));
		} catch (Exception ex) {
			logger.error(String.format("%s: Failed to read frequency info from '%s'. Exception: %s'", SystemInfo.class.getName(),
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", ex.getMessage()), ex);
		}
		return new long[] { curFreq, maxFreq };
	}

	/**
	 * Returns {processor, bogomips, serial} from /proc/cpuinfo, or null if reading throws. An
	 * entry is null when its line never appears.
	 */
	public static String[] readCpuInfo() {

		BufferedReader reader = null;
		try {
			String cpuInfoLine = null;
			String bogomipsLine = null;
			String serialLine = null;
			String modelNameLine = null;
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/cpuinfo"))), 1024);
			String line;
			do {
				line = reader.readLine();
				if (line == null) {
					break;
				} else if (cpuInfoLine == null && line.startsWith("Processor")) {
					cpuInfoLine = line;
				} else if (bogomipsLine == null && line.startsWith("BogoMIPS")) {
					bogomipsLine = line;
				} else if (serialLine == null && line.startsWith("Serial")) {
					serialLine = line;
				}
				// Only the first line for each keyed prefix is kept. The scan stops at end of
				// file, once a "model name" line has been seen, or once all three keyed lines have
				// been found.
				if (line.startsWith("model name")) {
					modelNameLine = line;
				}
			} while (modelNameLine == null && (cpuInfoLine == null || bogomipsLine == null || serialLine == null));

			String processor = parseValue(cpuInfoLine);
			String bogomips = parseValue(bogomipsLine);
			String serialNumber = parseValue(serialLine);
			// Falls back to the "model name" value when no "Processor" line was found.
			if (processor == null) {
				processor = parseValue(modelNameLine);
			}

			return new String[] { processor, bogomips, serialNumber };
		} catch (Exception ex) {
			logger.error(String.format("%s: Failed to read CPU info from '%s'. Exception: %s'", SystemInfo.class.getName(), "/proc/cpuinfo",
					ex.getMessage()), ex);
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException ex) {
					logger.error(String.format("%s: Failed to close reader. Exception: %s'", SystemInfo.class.getName(), ex.getMessage()), ex);
				}
		}
		return null;
	}

	/**
	 * Returns {MemTotal, MemFree, availMem}, with the first two in bytes or -1 if missing or
	 * malformed, and the third taken from ActivityManager. It returns null if anything throws,
	 * including a null context.
	 */
	public static long[] readMemoryInfo(Context ctx) {
		BufferedReader reader = null;
		try {
			String totalSizeLine = null;
			String freeSizeLine = null;
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/meminfo"))), 1024);
			String line;
			do {
				line = reader.readLine();
				if (line == null)
					break;
				// The loop ends at end of file or as soon as both lines have been found.
				if (line.startsWith("MemTotal")) {
					totalSizeLine = line;
				} else if (line.startsWith("MemFree")) {
					freeSizeLine = line;
				}
			} while (totalSizeLine == null || freeSizeLine == null);

			long totalMem = parseMemValue(totalSizeLine);
			long freeMem = parseMemValue(freeSizeLine);

			// Available memory as reported by the ActivityManager
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo meminfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(meminfo);
			long availableMem = meminfo.availMem;

			return new long[] { totalMem, freeMem, availableMem };
		} catch (Exception ex) {
			logger.error(String.format("%s: Failed to read memory information from '%s'. Exception: %s'", SystemInfo.class.getName(),
					"/proc/meminfo", ex.getMessage()), ex);
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException ex) {
					logger.error(String.format("%s: Failed to close reader. Exception: %s'", SystemInfo.class.getName(), ex.getMessage()), ex);
				}
		}
		return null;
	}

	/**
	 * Returns {VmRSS, VmSize} in bytes for the given process, read from its /proc status file, or
	 * null when the file cannot be opened or read.
	 */
	public static long[] readProcessMemory(int pid) {
		BufferedReader reader = null;
		try {
			String physicalMemLine = null;
			String virtualMemLine = null;
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/" + Integer.toString(pid) + "/status"))), 1024);
			String line;
			do {
				line = reader.readLine();
				if (line == null)
					break;
				if (physicalMemLine == null && line.startsWith("VmRSS")) {
					physicalMemLine += line;
				}
				if (virtualMemLine == null && line.startsWith("VmSize")) {
					virtualMemLine += line;
				}
				// Stops as soon as both lines have been seen, so the rest of the file is skipped.
				if (virtualMemLine != null && physicalMemLine != null)
					break;
			} while (true);

			long phys = parseMemValue(physicalMemLine);
			long virt = parseMemValue(virtualMemLine);
			return new long[] { phys, virt };
		} catch (Exception ex) {
			logger.error(String.format("%s: Failed to read process (%d) memory info. Exception: %s'", SystemInfo.class.getName(), pid,
					ex.getMessage()), ex);
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException ex) {
					logger.error(String.format("%s: Failed to close reader. Exception: %s'", SystemInfo.class.getName(), ex.getMessage()), ex);
				}
		}

		return null;
	}

	/**
	 * Returns the trimmed text after the first colon, or null for a null line or one with no
	 * colon; "BogoMIPS : 38.40" gives "38.40".
	 */
	private static String parseValue(String line) {
		if (line == null)
			return null;
		int idx = line.indexOf(':');
		if (idx != -1) {
			String rawRes = line.substring(idx + 1);
			return rawRes.trim();
		}

		return null;
	}

	/**
	 * Reads the first line of a single-value file as a long. A null file throws
	 * ArgumentNullException, a missing file throws FileNotFoundException, and an empty file throws
	 * IOException. A non-numeric line lets parseLong's NumberFormatException escape, and the
	 * reader is closed in every case.
	 */
	private static long readLongFromFile(File file) throws IOException {
		if (file == null)
			throw new ArgumentNullException("file");
		BufferedReader reader = null;
		try {
			if (!file.exists())
				throw new FileNotFoundException(file.getPath());
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 32);
			String line = reader.readLine();
			if (line == null)
				throw new IOException("Cannot read information from the file");
			return Long.parseLong(line.trim());
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException ex) {
					logger.error(String.format("%s: Failed to close reader. Exception: %s'", SystemInfo.class.getName(), ex.getMessage()), ex);
				}
		}
	}
}
