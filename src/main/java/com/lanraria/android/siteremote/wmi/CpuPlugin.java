/*
 * Fills one "computer" instance with processor details, each gated by hasColumn: the maker, the
 * CPU name and clock speed from DeviceInfo.getCpuInfo, and the core count from the runtime.
 * Failures are printed and an empty result is returned.
 */
package com.lanraria.android.siteremote.wmi;

import com.lanraria.android.environment.DeviceInfo;

public class CpuPlugin extends WmiPlugin {
	
	@Override
	WmiResult getData() {
		WmiResult wmiResult = new WmiResult();
		try {
			WmiInstance instance = new WmiInstance("computer");
			// Slot 0 is used as the name and slot 1 as the clock speed. A null array or a null
			// slot omits only that column.
			String[] cpuInfo = DeviceInfo.getCpuInfo();
			
			if (hasColumn("Manufacturer")) {
					instance.properties.add(new WmiProperty("Manufacturer", "8",
						android.os.Build.MANUFACTURER));
			}
			
			if (hasColumn("Name")) {
				if (cpuInfo != null && cpuInfo[0] != null) {
					instance.properties.add(new WmiProperty("Name", "8",
						cpuInfo[0]));
				}
			}

			if (hasColumn("NumberOfCores")) {
				instance.properties.add(new WmiProperty("NumberOfCores", "3",
					Integer.toString(Runtime.getRuntime().availableProcessors())));
            }
			
			if (hasColumn("MaxClockSpeed")) {
				if (cpuInfo != null && cpuInfo[1] != null) {
					instance.properties.add(new WmiProperty("MaxClockSpeed", "8",
						cpuInfo[1]));
				}
			}
			
			wmiResult.instances.add(instance);
		} catch (Throwable e) {
			System.out.print("Failed data storage wmi information: "
				+ e.getMessage());
		}

		return wmiResult;
	}
	
}
