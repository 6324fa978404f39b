/*
 * IllegalArgumentException whose message is the argument name followed by "is null or blank".
 */
package com.lanraria.siteremote;

public class ArgumentNullOrBlankException extends IllegalArgumentException {
	public ArgumentNullOrBlankException(String argumentName) {
		super(String.format("%s is null or blank", argumentName));
	}
}
