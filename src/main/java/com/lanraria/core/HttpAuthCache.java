/*
 * Implementations keep a username and password for each host and realm pair until clear is called.
 */
package com.lanraria.core;

/**
 * Store HTTP authentication credentials by host and realm
 */
public interface HttpAuthCache
{
	String[] getCredentials(String host, String realm);
	void saveCredentials(String host, String realm, String username, String password);

	void clear();
}
