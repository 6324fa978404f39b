/*
 * Collects device details for a SOAP request and exposes them to ksoap2 as fourteen indexed
 * properties. The constructor fills fields from the installation id, the Wi-Fi connection, the
 * display, the build and the secure Android id, leaving hostname, mailAddress, winUserName,
 * cpuSpeed and features at null or zero. getProperty, getPropertyInfo and setProperty must keep
 * one index-to-field order, and getPropertyCount must match it. Wire names differ from field names
 * in places: ssid goes out as WinOrga, osName as WinName, computerName as Computer.
 */
package com.lanraria.licensing;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.util.Hashtable;

public class ComputerInfo implements KvmSerializable {
	String hostname;
	String ipAddress;
	String macAddress;
	String ssid;
	String computerName;
	String productVersion;
	String osName;
	String ieVersion;
	String mailAddress;
	String winUserName;
	String installGuid;
	String resolution;
	int cpuSpeed;
	int features;

	public ComputerInfo(Context androidContext) {
		super();

		// The installation id is upper-cased and wrapped in braces, so ab12 becomes {AB12}.
		this.installGuid = String.format("{%s}", DeviceIdentity.getInstallationId(androidContext).toUpperCase());

		WifiManager manager = (WifiManager)androidContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();

		// Without connection info the MAC address, IP address and SSID stay null.
		if (info != null) {
			this.macAddress = info.getMacAddress();
			this.ipAddress = Formatter.formatIpAddress(info.getIpAddress());
			this.ssid = info.getSSID();
		}

		this.productVersion = String.format("LanraRia Android %s", "2.11 build 8554");
		this.ieVersion = "";

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)androidContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		// Pixel size of the default display, width first, such as 1080x1920.
		this.resolution = String.format("%sx%s", metrics.widthPixels, metrics.heightPixels);
		// Joins codename, release, incremental build and SDK level of the running system in that
		// order.
		this.osName = String.format("Android %s %s r%s SDK r%s", Build.VERSION.CODENAME, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL, Build.VERSION.SDK_INT);

		// The secure Android id serves as the computer name.
		this.computerName = Settings.Secure.getString(androidContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Mutable and empty by default; addToEnvelope reads it at call time, so another namespace must
	 * be assigned before that call.
	 */
	public static String namespace = "";

	/**
	 * Registers the ComputerInfo type mapping with the given SOAP envelope.
	 * @param envelope
	 */
	public static void addToEnvelope(SoapSerializationEnvelope envelope) {
		envelope.addMapping(namespace, "ComputerInfo", ComputerInfo.class);
	}

	@Override
	public int getPropertyCount() {
		// Must equal the number of indexes, 0 to 13, that the three switch methods handle.
		return 14;
	}

	@Override
	public Object getProperty(int index) {
		// Int fields come back boxed as Integer; an index outside 0 to 13 yields null.
		switch (index) {
		case 0:
			return winUserName;
		case 1:
			return ssid;
		case 2:
			return computerName;
		case 3:
			return hostname;
		case 4:
			return productVersion;
		case 5:
			return osName;
		case 6:
			return ieVersion;
		case 7:
			return mailAddress;
		case 8:
			return macAddress;
		case 9:
			return ipAddress;
		case 10:
			return cpuSpeed;
		case 11:
			return resolution;
		case 12:
			return installGuid;
		case 13:
			return features;
		default:
			return null;
		}
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		// Sets the wire name and type for one index: 10 and 13 are integers, all others strings,
		// and an unknown index leaves info untouched.
		switch (index) {
		case 0:
			info.name = "WinUserName";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 1:
			info.name = "WinOrga";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 2:
			info.name = "Computer";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 3:
			info.name = "Hostname";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 4:
			info.name = "ProductVersion";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 5:
			info.name = "WinName";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 6:
			info.name = "IeVersion";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 7:
			info.name = "MailAddress";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 8:
			info.name = "MacAddress";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 9:
			info.name = "IpAddress";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 10:
			info.name = "CpuSpeed";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 11:
			info.name = "Resolution";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 12:
			info.name = "InstallGuid";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 13:
			info.name = "Features";
			info.type = PropertyInfo.INTEGER_CLASS;
			break;
		default:
			break;
		}
	}

	@Override
	public void setProperty(int index, Object value) {
		// Every value goes through toString, so a null value throws NullPointerException, and
		// indexes 10 and 13 throw NumberFormatException for text such as "fast"; unknown indexes
		// are ignored.
		switch (index) {
		case 0:
			this.winUserName = value.toString();
			break;
		case 1:
			this.ssid = value.toString();
			break;
		case 2:
			this.computerName = value.toString();
			break;
		case 3:
			this.hostname = value.toString();
			break;
		case 4:
			this.productVersion = value.toString();
			break;
		case 5:
			this.osName = value.toString();
			break;
		case 6:
			this.ieVersion = value.toString();
			break;
		case 7:
			this.mailAddress = value.toString();
			break;
		case 8:
			this.macAddress = value.toString();
			break;
		case 9:
			this.ipAddress = value.toString();
			break;
		case 10:
			this.cpuSpeed = Integer.parseInt(value.toString());
			break;
		case 11:
			this.resolution = value.toString();
			break;
		case 12:
			this.installGuid = value.toString();
			break;
		case 13:
			this.features = Integer.parseInt(value.toString());
			break;
		default:
			break;
		}
	}
}
