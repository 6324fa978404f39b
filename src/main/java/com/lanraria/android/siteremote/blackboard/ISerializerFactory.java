/*
 * Supplies IBinarySerializer instances through its single Create method.
 */
package com.lanraria.android.siteremote.blackboard;

public interface ISerializerFactory {

	IBinarySerializer Create();
}
