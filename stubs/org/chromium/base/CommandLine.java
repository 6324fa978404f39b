// Stand-in for Chromium's process command line (part of the Crosswalk runtime, which cannot be had
// here): it keeps the switches it is given.
package org.chromium.base;

public class CommandLine {
	private static String[] args;

	public static boolean isInitialized() {
		return args != null;
	}

	public static void init(String[] commandLine) {
		args = commandLine;
	}
}
