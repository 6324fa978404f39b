/*
 * Component access to its configuration and string table.
 */
package com.lanraria.android.objectmodel;

public interface ComponentInterface
{
	ConfigInterface getConfiguration();
    StringTableInterface getStringTable();
}
