/*
 * Converts between Date and ISO 8601 text, reshaping offsets to and from the numeric form that the
 * shared pattern parses.
 */
package com.lanraria.siteremote;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

public class DateTimeConvert {

	public static final String FormatString = "yyyy-MM-dd'T'HH:mm:ssZ";
	public static SimpleDateFormat ISO_8601_FORMAT = new SimpleDateFormat(FormatString);

	public static Date fromISO8601String(String timeString) throws ParseException {
		// A trailing Z becomes -0000, and an offset such as +02:00 loses its colon to give +0200.
		// Any fraction between the dot and the sign is then cut, so 12:30:05.123+0200 parses as
		// 12:30:05+0200.
		String result;
		if (timeString.endsWith("Z"))
			result = timeString.substring(0, timeString.length() - 1) + "-0000";
		else
			result = timeString.substring(0, timeString.length() - 5) + timeString.substring(timeString.length() - 5, timeString.length()).replace(":", "");
		
		int dot = result.indexOf('.');
		if (dot != -1) {
			for (int i = dot + 1; i < result.length(); i++) {
				char c = result.charAt(i);
				if (c == '+' || c == '-') {
					result =  result.substring(0, dot) + result.substring(i);
					break;
				}
			}
		}
		return ISO_8601_FORMAT.parse(result);
	}
    
    public static String toISO8601String(Date date) {
    	DateTime dt = new DateTime(date);
    	String s = dt.toString(FormatString);
    	// Joda prints the offset as +0200, so a colon is inserted before its last two digits; a
    	// zero offset then becomes Z.
    	String result = s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
    	return result.replaceAll("[+-]00:00", "Z");
    }
}
