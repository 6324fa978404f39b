// Stand-in for Crosswalk's global preferences (see XWalkView): a map of named flags.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
	public static final String REMOTE_DEBUGGING = "remote-debugging";
	public static final String ANIMATABLE_XWALK_VIEW = "animatable-xwalk-view";
	public static final String JAVASCRIPT_CAN_OPEN_WINDOW = "javascript-can-open-window";
	public static final String ALLOW_UNIVERSAL_ACCESS_FROM_FILE = "allow-universal-access-from-file";
	public static final String SUPPORT_MULTIPLE_WINDOWS = "support-multiple-windows";

	private static final Map<String, Boolean> values = new HashMap<>();

	public static synchronized void setValue(String key, boolean enabled) {
		values.put(key, enabled);
	}
}
