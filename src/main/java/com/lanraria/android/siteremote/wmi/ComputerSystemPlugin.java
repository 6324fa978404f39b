/*
 * Builds one "computer" instance describing the device: maker, model, device name as SystemType,
 * processor count, total memory from DeviceInfo and a fixed pagefile flag, each gated by
 * hasColumn. A throwable anywhere drops the whole instance, because it is added to the result only
 * after every column has been handled.
 */
package com.lanraria.android.siteremote.wmi;

import android.content.Context;

import com.lanraria.android.environment.DeviceInfo;

public class ComputerSystemPlugin extends WmiPlugin {
	private Context context;

	public ComputerSystemPlugin(Context context) {
		this.context = context;
	}

	@Override WmiResult getData() {
		WmiResult wmiResult = new WmiResult();

		try {
			WmiInstance instance = new WmiInstance("computer");

			if (hasColumn("Manufacturer")) {
				instance.properties.add(new WmiProperty("Manufacturer", "8",
					android.os.Build.MANUFACTURER));
			}

			if (hasColumn("Model")) {
				instance.properties.add(new WmiProperty("Model", "8",
					android.os.Build.MODEL));
			}

			if (hasColumn("SystemType")) {
				instance.properties.add(new WmiProperty("SystemType", "8",
					android.os.Build.DEVICE));
			}

			if (hasColumn("NumberOfProcessors")) {
				instance.properties.add(new WmiProperty("NumberOfProcessors", "3",
														Integer.toString(Runtime.getRuntime().availableProcessors())));
			}

			if (hasColumn("TotalPhysicalMemory")) {

				// Only slot 0 is read. A value of -1 there means no total is known, so
				// TotalPhysicalMemory is left out rather than reported as -1.
				long[] memoryinfo = DeviceInfo.getMemoryInfo(context);

				if (memoryinfo[0] != -1) {
					instance.properties.add(new WmiProperty("TotalPhysicalMemory",
						"20", Long.toString(memoryinfo[0])));
				}
			}

			if (hasColumn("AutomaticManagedPagefile")) {
				instance.properties.add(new WmiProperty(
					"AutomaticManagedPagefile", "11", "true"));
			}

			wmiResult.instances.add(instance);
		} catch (Throwable e) {
			System.out.print("Failed computer system wmi information: "
				+ e.getMessage());
		}

		return wmiResult;
	}

}
