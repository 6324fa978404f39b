/*
 * Credentials live in a HashMap keyed by a host and realm Pair, so a later save for the same pair
 * replaces the earlier one.
 */
package com.lanraria.core;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache HTTP authentication credentials in memory
 */
public class HttpAuthStore implements HttpAuthCache
{
	Map<Pair<String, String>, Pair<String, String>> credentials
			= new HashMap<Pair<String, String>, Pair<String, String>>();

	@Override
	public String[] getCredentials(String host, String realm) {
		// Pair compares both elements by equality, so a fresh Pair finds the stored entry. An
		// unknown pair returns null; a known one returns a new array of username, then password.
		Pair<String, String> result = credentials.get(new Pair<String, String>(host, realm));
		if (result == null)
			return null;
		return new String[]{result.first, result.second};
	}

	@Override
	public void saveCredentials(String host, String realm, String username, String password) {
		credentials.put(new Pair<String, String>(host, realm), new Pair<String, String>(username, password));
	}

	@Override
	public void clear() {
		credentials.clear();
	}
}
