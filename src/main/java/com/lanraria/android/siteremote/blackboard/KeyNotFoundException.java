/*
 * Checked exception with no members beyond a serialization version id.
 */
package com.lanraria.android.siteremote.blackboard;

public class KeyNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
}
