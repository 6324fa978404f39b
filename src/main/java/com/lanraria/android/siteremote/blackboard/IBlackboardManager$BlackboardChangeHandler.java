/*
 * Callback receiving the board, change type, key, and old and new values.
 */
package com.lanraria.android.siteremote.blackboard;

public interface IBlackboardManager$BlackboardChangeHandler {
	void onChanged(IBlackboard board, BlackboardChangeType changeType, String key, Expirable oldValue, Expirable newValue);
}
