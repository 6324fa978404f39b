/*
 * IllegalArgumentException whose message is the argument name followed by "is null".
 */
package com.lanraria.siteremote;

public class ArgumentNullException extends IllegalArgumentException {
	public ArgumentNullException(String argumentName) {
		super(String.format("%s is null", argumentName));
	}
}
