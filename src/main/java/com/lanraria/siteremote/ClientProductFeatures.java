/*
 * Integer bit flags for product features; the composite values are sums of single-bit flags.
 */
package com.lanraria.siteremote;

public class ClientProductFeatures {

	public static final int None = 0;
	public static final int RemoteManagement = 1;
	public static final int AppMonitoring = 2;
	public static final int InputMonitoring = 4;
	public static final int DesktopMonitoring = 8;
	/**
	 * Adding 2, 4, 8 and 16 gives 30, so this value overlaps UserRestriction.
	 */
	public static final int UserMonitoring = AppMonitoring + InputMonitoring + DesktopMonitoring + 16;
	public static final int UserRestriction = 16;
	public static final int SystemMaintenance = 64;
	public static final int PrinterManagement = 128;
	public static final int SystemMonitoring = SystemMaintenance + PrinterManagement;
	public static final int WindowsShell = 32;
	public static final int ThinClient = 223;
	public static final int EMailClient = 512;
	public static final int Browser = 256;
	public static final int RichClientStandard = 2047;
	public static final int DigitalSignagePlayer = 1024;
	public static final int DigitalSignageClient = 1247;

	public static final int TouchScreenKeyboard = 4096;

	public static final int Telephony = 32 * 1024;
	public static final int VideoMail = 16 * 1024;
	public static final int InternetContentFilter = 8 * 1024;
	public static final int PaymentOperations = 2048;

	public static final int RichClientExtended = 16383;
	public static final int RichClientUltimate = 65535;

	/**
	 * 2047 has bits 0 through 10 set. Masking with it keeps every flag from 1 to 1024 and clears
	 * TouchScreenKeyboard (4096) and every higher flag.
	 */
	public static final int RemoteClientStandardMask = 2047;
	public static final int TabletClientStandard = 2099167;

	/**
	 * Mobile is bit 20 (1048576) and Tablet is bit 21 (2097152), above every other single flag.
	 */
	public static final int Mobile = 1 * 1024 * 1024;
	public static final int Tablet = 2 * 1024 * 1024;
}
