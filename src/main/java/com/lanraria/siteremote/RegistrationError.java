/*
 * Holds an error code, a numeric detail and a message; the no-argument form leaves -1, -1 and
 * null.
 */
package com.lanraria.siteremote;

public class RegistrationError {
	
	public RegistrationError() {
	}
	
	public RegistrationError(int code, int detail, String message) {
		this.code = code;
		this.detail = detail;
		this.message = message;
	}
	
	public int code = -1;
	public int detail = -1;
	public String message = null;
	
}
