/*
 * Converts between java.util.Date and ISO 8601 text with a numeric UTC offset. Parsing first
 * rewrites the text into the shape that the shared SimpleDateFormat pattern accepts, while
 * formatting uses Joda-Time with the same pattern and then puts a colon into the offset.
 */
package com.lanraria.android.siteremote;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

public class DateTimeConvert {
    public static final String FormatString = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static SimpleDateFormat ISO_8601_FORMAT = new SimpleDateFormat(FormatString);

    public static Date fromISO8601String(String dateTimeString)
            throws ParseException {

        // A trailing "Z" becomes "-0000" because the Z letter of SimpleDateFormat reads only
        // numeric offsets; otherwise the colon is taken out of the last five characters, so
        // "+01:00" becomes "+0100".
        if (dateTimeString.endsWith("Z")) {
            dateTimeString = dateTimeString.substring(0, dateTimeString.length() - 1) + "-0000";
        } else {
            // Remove colon in timezone
            dateTimeString = dateTimeString.substring(0, dateTimeString.length() - 5) +
                    dateTimeString.substring(dateTimeString.length() - 5, dateTimeString.length()).replace(":", "");
        }

        // Z or timezone will be after decimal point
        int decimalPoint = dateTimeString.indexOf('.');
        // Fractional seconds are cut from the '.' up to the offset sign, so ":05.123+0100" becomes
        // ":05+0100"; if no sign follows the '.', the text stays as it is.
        if (decimalPoint != -1) {
            for (int i = decimalPoint + 1; i < dateTimeString.length(); i++) {
                char c = dateTimeString.charAt(i);
                if (c == '+' || c == '-') {
                    // Chop fraction milliseconds off
                    dateTimeString = dateTimeString.substring(0, decimalPoint) + dateTimeString.substring(i);
                    break;
                }
            }
        }
        return ISO_8601_FORMAT.parse(dateTimeString);
    }

    public static String toISO8601String(Date date) {
        DateTime dt = new DateTime(date);
        String formatted = dt.toString(FormatString);
        // Joda prints the offset in the JVM default zone as "+0100", and a colon is spliced in
        // before its last two digits, giving "+01:00".
        formatted = formatted.substring(0, formatted.length() - 2) +
                ":" +
                formatted.substring(formatted.length() - 2).replaceAll("[+-]00:00", "Z");
        return formatted;
    }
}
