package common.util.device;

import android.os.Environment;

import java.io.File;

/**
 * The device's storage locations, as android.os.Environment gives them.
 */
public class DeviceEnvironment {

	public File getDataDirectory() {
		return Environment.getDataDirectory();
	}

	public File getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}

	public boolean isExternalStorageRemovable() {
		return Environment.isExternalStorageRemovable();
	}

	public String getExternalStorageState() {
		return Environment.getExternalStorageState();
	}
}
