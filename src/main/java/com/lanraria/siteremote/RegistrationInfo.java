/*
 * Carries the display name, postal address and notes sent when registering a machine.
 */
package com.lanraria.siteremote;

public class RegistrationInfo {
	public String displayName;
	public String street1;
	public String street2;
	public String postalCode;
	public String city;
	public String state;
	public String country;
	public String notes;
}
