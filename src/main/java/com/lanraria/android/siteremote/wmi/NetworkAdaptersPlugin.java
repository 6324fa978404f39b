/*
 * Reports two network adapters, Wi-Fi and telephony, each as its own instance built in a separate
 * try, so one failing service does not drop the other. Both carry the device maker, a fixed
 * product name and a ConfigManagerErrorCode derived from the adapter's state. The Wi-Fi instance
 * can also carry the MAC address. Columns are added only when hasColumn accepts them.
 */
package com.lanraria.android.siteremote.wmi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Represents data of one or more network adapters in Windows WMI compliant
 * format.
 * 
 */
public class NetworkAdaptersPlugin extends WmiPlugin {
	private Context context;

	/**
	 * Initializes instance of NetworkAdaptersPlugin class.
	 * 
	 * @param context
	 *            Application context.
	 */
	public NetworkAdaptersPlugin(Context context) {
		if (context == null)
			throw new IllegalArgumentException("context");

		this.context = context;
	}

	/**
	 * There is nothing to release: only the context is held, and system services are fetched again
	 * on each call.
	 */
	@Override
	public void close() {
	}

	@Override
	public WmiResult getData() {
		WmiResult wmiResult = new WmiResult();

		try {
			WmiInstance instance = getWifiInstance();
			wmiResult.instances.add(instance);
		} catch (Throwable e) {
			System.out.print("Failed getting Wi-Fi wmi information: "
					+ e.getMessage());
		}

		try {
			WmiInstance instance = getTelephonyInstance();
			wmiResult.instances.add(instance);
		} catch (Throwable e) {
			System.out.print("Failed getting telephony wmi information: "
					+ e.getMessage());
		}

		return wmiResult;
	}

	private WmiInstance getTelephonyInstance() {
		WmiInstance instance = new WmiInstance("Telephony");

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (hasColumn("Manufacturer")) {
			instance.properties.add(new WmiProperty("Manufacturer", "8",
					android.os.Build.MANUFACTURER));
		}

		if (hasColumn("ProductName")) {
			instance.properties.add(new WmiProperty("ProductName", "8", "Phone"));
		}

		if (hasColumn("ConfigManagerErrorCode")) {
			// Picks the code by precedence. An active data connection gives "0"; otherwise a ready
			// SIM gives "64"; anything else, such as no SIM, keeps "22".
			String errorCode = "22";
			if (tm.getDataState() == TelephonyManager.DATA_CONNECTED) {
				errorCode = "0";
			} else if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
				errorCode = "64";
			}

			instance.properties.add(new WmiProperty("ConfigManagerErrorCode",
					"8", errorCode));
		}

		return instance;
	}

	private WmiInstance getWifiInstance() {
		WmiInstance instance = new WmiInstance("Wi-Fi");
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		if (hasColumn("Manufacturer")) {
			instance.properties.add(new WmiProperty("Manufacturer", "8",
					android.os.Build.MANUFACTURER));
		}

		if (hasColumn("ProductName")) {
			instance.properties.add(new WmiProperty("ProductName", "8",
					"Wi-Fi"));
		}

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		// Wi-Fi off gives "22"; Wi-Fi on with a non-null SSID gives "0"; Wi-Fi on with a null SSID
		// gives "64".
		String errorCode = !wifiManager.isWifiEnabled() ? "22"
				: wifiInfo.getSSID() != null ? "0" : "64";

		if (hasColumn("ConfigManagerErrorCode")) {
			instance.properties.add(new WmiProperty("ConfigManagerErrorCode",
					"3", errorCode));
		}

		if (hasColumn("MACAddress")) {
			// The MAC column is added only while Wi-Fi is enabled, so it is absent, rather than
			// empty, when Wi-Fi is off.
			if (wifiManager.isWifiEnabled()) {
				WifiInfo info = wifiManager.getConnectionInfo();
				String macAddress = info.getMacAddress();
				instance.properties.add(new WmiProperty("MACAddress", "8",
						macAddress));
			}
		}

		return instance;
	}
}
