/*
 * Builds statistic stream names from fixed parts. An application stream name is "Application."
 * plus the app name plus a suffix, so GetAppUsage("Demo") gives "Application.Demo.Usage", while
 * SystemRunning is one fixed name. StatisticManager keys its definitions by these exact strings.
 */
package com.lanraria.android.siteremote.statistic;

public class StatisticStreamNames {


	//-- class vars 
	private static final String AppPrefix = "Application.";
	private static final String Running = ".Running";
	private static final String Usage = ".Usage";
	private static final String Sessions = ".Sessions";
	private static final String Sales = ".Sales";
	private static final String Crashes = ".Crashes";
	private static final String Navigations = ".Navigations";
	public static final String SystemRunning = "System.Running";

	public static String GetAppRunning( String  appName ){
		return AppPrefix + appName + Running; 
	}
	
	public static String GetAppUsage( String  appName ){
		return AppPrefix + appName + Usage;
	}
	
	public static String GetAppSessions( String  appName ){
		return AppPrefix + appName + Sessions;
	}

	public static String GetAppSales( String  appName ){
		return AppPrefix + appName + Sales;
	}

	public static String GetAppCrashes( String  appName ){
		return AppPrefix + appName + Crashes;
	}

	public static String GetAppNavigations( String  appName ){
		return AppPrefix + appName + Navigations;
	}
}
