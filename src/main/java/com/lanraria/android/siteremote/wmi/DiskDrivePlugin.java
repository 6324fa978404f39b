/*
 * Reports storage as two disk-drive instances, "External" and "Internal", sized through FileHelper
 * with the stored EnvironmentDescription. getData builds each one in its own try, so a failure
 * reading one store still leaves the other in the result. Columns are added only when hasColumn
 * accepts them, and Description is the same fixed text for both.
 */
package com.lanraria.android.siteremote.wmi;

import com.lanraria.android.siteremote.EnvironmentDescription;
import com.lanraria.android.siteremote.FileHelper;

public class DiskDrivePlugin extends WmiPlugin {

	private EnvironmentDescription environment;

	/**
	 * Null is rejected here because both instance builders read from the environment on every
	 * getData call.
	 */
	public DiskDrivePlugin(EnvironmentDescription environment) {

		if (environment == null)
			throw new IllegalArgumentException("environment is null.");

		this.environment = environment;
	}

	@Override
    WmiResult getData() {

		WmiResult wmiResult = new WmiResult();

		try {

			WmiInstance instance = getExternalStorageInfo();
			wmiResult.instances.add(instance);
		} catch (Throwable e) {
			System.out.print("Failed getting SD card wmi information: "
					+ e.getMessage());
		}
		
		try {
			WmiInstance instance = getDataStorageInfo();
			wmiResult.instances.add(instance);
		} catch (Throwable e) {
			System.out.print("Failed data storage wmi information: "
					+ e.getMessage());
	}

		return wmiResult;
	}

	private WmiInstance getExternalStorageInfo() {

		// Maps the external storage state string: "mounted" gives Mounted/Writable, "mounted_ro"
		// gives Mounted/Read only, and any other state, such as removed or shared, falls through
		// to Unmounted.
		String state = environment.getEnvironment().getExternalStorageState();

		String status = "mounted".equals(state) ? "Mounted/Writable"
				: "mounted_ro".equals(state) ? "Mounted/Read only" : "Unmounted";

		WmiInstance instance = new WmiInstance("External");

		if (hasColumn("Model")) {
			// The Model text depends only on whether the environment reports the external storage
			// as removable.
			instance.properties
					.add(new WmiProperty("Model", "8",
							environment.isExternalStorageRemovable() ? "Removable external storage"
									: "Unremovable external storage"));
		}
		
		if (hasColumn("Description")) {
			instance.properties.add(new WmiProperty("Description", "8",
					"(Standard disk drives)"));
		}
		
		if (hasColumn("Size")) {
			instance.properties.add(new WmiProperty("Size", "20",
					Long.toString(FileHelper.sdCardTotal(environment))));
		}

		if (hasColumn("Status")) {
			instance.properties.add(new WmiProperty("Status", "8", status));
		}

		return instance;
	}
	
	private WmiInstance getDataStorageInfo() {

		WmiInstance instance = new WmiInstance("Internal");

		if (hasColumn("Model")) {
			instance.properties.add(new WmiProperty("Model", "8",
					"Inernal data storage"));
		}
		
		if (hasColumn("Description")) {
			instance.properties.add(new WmiProperty("Description", "8",
					"(Standard disk drives)"));
		}
		
		if (hasColumn("Size")) {
			instance.properties.add(new WmiProperty("Size", "20",
					Long.toString(FileHelper.phoneStorageTotal(environment))));
		}

		if (hasColumn("Status")) {
			// Internal storage status is the fixed text "OK", set without checking the store.
			instance.properties.add(new WmiProperty("Status", "8", "OK"));
		}

		return instance;
	}

}
