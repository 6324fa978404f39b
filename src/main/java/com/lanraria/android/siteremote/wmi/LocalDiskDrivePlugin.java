/*
 * Reports logical disks as two instances, "External" and "Internal". Each has fixed identifier and
 * description texts, total and free space from FileHelper, and a fixed DriveType of 3. Each
 * instance is built in its own try, so a failure on one store does not remove the other. Every
 * column passes through hasColumn.
 */
package com.lanraria.android.siteremote.wmi;

import com.lanraria.android.siteremote.EnvironmentDescription;
import com.lanraria.android.siteremote.FileHelper;

public class LocalDiskDrivePlugin extends WmiPlugin {
	private EnvironmentDescription environment;

	/**
	 * Null is refused because every size lookup passes the environment to FileHelper.
	 */
	public LocalDiskDrivePlugin(EnvironmentDescription environment) {
		if(environment == null) {
			throw new IllegalArgumentException("environment is null.");
		}
		this.environment = environment;
	}

	@Override
	WmiResult getData() {
		WmiResult wmiResult = new WmiResult();
		try {
			WmiInstance instance = getExternalStorageInfo();
			wmiResult.instances.add(instance);
		} catch (Throwable e) {
			System.out.print("Failed getting SD card wmi information: " + e.getMessage());
		}
		
		try {
			WmiInstance instance = getDataStorageInfo();
			wmiResult.instances.add(instance);
		} catch (Throwable e) {
			System.out.print("Failed data storage wmi information: " + e.getMessage());
	    }

		return wmiResult;
	}
	
	private WmiInstance getExternalStorageInfo() {
		WmiInstance instance = new WmiInstance("External");
		if (hasColumn("VolumeName")) {
			instance.properties.add(new WmiProperty("DeviceID", "8", "External"));
		}

		if (hasColumn("Description")) {
			instance.properties.add(new WmiProperty("Description", "8", "External data storage"));
		}

		if (hasColumn("Size")) {
			// Size and FreeSpace both come from FileHelper with the same environment, so they
			// describe the same store: the external one here and phone storage in the method
			// below.
			instance.properties.add(new WmiProperty("Size", "20", Long.toString(FileHelper.sdCardTotal(environment))));
		}

		if (hasColumn("FreeSpace")) {
			instance.properties.add(new WmiProperty("FreeSpace", "8", Long.toString(FileHelper.sdCardFree(environment))));
		}

		if (hasColumn("DriveType")) {
			instance.properties.add(new WmiProperty("DriveType", "3", Integer.toString(3)));
		}

		return instance;
	}
	
	private WmiInstance getDataStorageInfo() {
		// Mirrors the external builder, but reads phone storage totals and uses Data as its
		// identifier.
		WmiInstance instance = new WmiInstance("Internal");

		if (hasColumn("VolumeName")) {
			instance.properties.add(new WmiProperty("DeviceID", "8", "Data"));
		}
		
		if (hasColumn("Description")) {
			instance.properties.add(new WmiProperty("Description", "8", "Data storage"));
		}

		if (hasColumn("Size")) {
			instance.properties.add(new WmiProperty("Size", "20", Long.toString(FileHelper.phoneStorageTotal(environment))));
		}

		if (hasColumn("FreeSpace")) {
			instance.properties.add(new WmiProperty("FreeSpace", "8", Long.toString(FileHelper.phoneStorageFree(environment))));
		}

		if (hasColumn("DriveType")) {
			instance.properties.add(new WmiProperty("DriveType", "3", Integer.toString(3)));
		}

		return instance;
	}
}
