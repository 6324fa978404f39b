package com.lanraria.lang;

/**
 * A key and its value.
 */
public class KeyValuePair {
	public String key;
	public Object value;

	/** For the JSON deserializer, which calls the public constructor with no arguments. */
	public KeyValuePair() {
	}

	public KeyValuePair(String key, Object value) {
		this.key = key;
		this.value = value;
	}
}
