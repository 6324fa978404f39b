/*
 * Path-keyed configuration store; each getter takes a default value for the caller.
 */
package com.lanraria.android.objectmodel;

public interface ConfigInterface
{	
	String getString(String path, String defaultValue);
	
	boolean getBoolean(String path, boolean defaultValue);
	
	void putBoolean(String path, boolean value);
	
	void putString(String path, String value);
}
