/*
 * Logging contract with a general write method and error, warning and notification shortcuts.
 */
package com.lanraria.android.objectmodel;

public interface ILogfile {
	void write(int entryType, int eventType, String category, String message);
	void error(String message);
	void warning(String message);
	void notification(String message);
}
