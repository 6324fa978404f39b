/*
 * Builds the names that identify statistic streams: an application stream is "Application." plus
 * the app name plus a suffix, so GetAppRunning("Demo") returns "Application.Demo.Running", while
 * the system stream has the fixed name System.Running. StatisticManager uses these strings as map
 * keys, so callers must pass exactly the same app name to find a stream.
 */
package com.lanraria.siteremote.statistic;

public class StatisticStreamNames {
	private static final String AppPrefix = "Application.";
	  private static final String Crashes = ".Crashes";
	  private static final String Navigations = ".Navigations";
	  private static final String Running = ".Running";
	  private static final String Sales = ".Sales";
	  private static final String Sessions = ".Sessions";
	  private static final String Usage = ".Usage";


	  public static final String SystemRunning = "System.Running";

	  public static String GetAppCrashes(String appName)
	  {
	    return AppPrefix + appName + Crashes;
	  }

	  public static String GetAppNavigations(String appName)
	  {
	    return AppPrefix + appName + Navigations;
	  }

	  public static String GetAppRunning(String appName)
	  {
	    return AppPrefix + appName + Running;
	  }

	  public static String GetAppSales(String appName)
	  {
	    return AppPrefix + appName + Sales;
	  }

	  public static String GetAppSessions(String appName)
	  {
	    return AppPrefix + appName + Sessions;
	  }

	  public static String GetAppUsage(String appName)
	  {
	    return AppPrefix + appName + Usage;
	  }
}
