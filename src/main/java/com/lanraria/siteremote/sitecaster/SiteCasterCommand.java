/*
 * Plain holder pairing a command Id with its Content text.
 */
package com.lanraria.siteremote.sitecaster;

public class SiteCasterCommand {
	  public String Id;
	  public String Content;
	}
