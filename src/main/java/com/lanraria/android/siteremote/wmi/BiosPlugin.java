/*
 * Reports a single "computer" instance with the device maker and the Android release string, each
 * added only when hasColumn accepts it. On any throwable the message is printed and the result is
 * returned without that instance.
 */
package com.lanraria.android.siteremote.wmi;

public class BiosPlugin extends WmiPlugin {

	public BiosPlugin() {

	}

	@Override
	WmiResult getData() {

		WmiResult wmiResult = new WmiResult();

		try {

			WmiInstance instance = new WmiInstance("computer");

			if (hasColumn("Manufacturer")) {
				instance.properties.add(new WmiProperty("Manufacturer", "8",
						android.os.Build.MANUFACTURER));
			}

			if (hasColumn("Version")) {
				instance.properties.add(new WmiProperty("Version", "8",
						android.os.Build.VERSION.RELEASE));
			}

			wmiResult.instances.add(instance);
		} catch (Throwable e) {
			System.out.print("Failed computer system wmi information: "
					+ e.getMessage());
		}

		return wmiResult;
	}

}
