/*
 * Static helpers for SIMPLE messaging: a UTC ISO timestamp without milliseconds, the boundary
 * parameter of a Content-Type, and reducing a SIP or tel address to its user part.
 */
package com.norvanix.sip.simple;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

public class SipUtils {

    /**
     * The date is rebuilt from UTC calendar fields at second precision, so milliseconds are
     * dropped before printing.
     */
    public static String formatDate(Date date) {
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);

        final DateTime dateTime = new DateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND), DateTimeZone.UTC);
        return ISODateTimeFormat.dateTimeNoMillis().print(dateTime);
    }

    /**
     * Returns the first boundary value, matching the name ignoring case, with the value untrimmed;
     * "multipart/mixed; boundary=abc" gives "abc", and no boundary gives null.
     */
    public static String extractBoundary(String ctStr) {
        String result = null;
        String[] params = ctStr.split(";");
        for (String param : params) {
            String[] nvs = param.split("=");
            // parameters without a value, such as the media type itself, are skipped
            if (nvs.length < 2) {
                continue;
            }
            String name = nvs[0].trim();
            String val = nvs[1];
            if (name.equalsIgnoreCase("boundary")) {
                result = val;
                break;
            }
        }
        return result;
    }

    public static String toPlainAddress(String input) {
        // Brackets are stripped twice: "<sip:user@host>;tag=1" keeps them until stripParams cuts
        // ";tag=1", and "<sip:user@host;transport=tcp>" loses them first; both end as "user".
        return stripTelScheme(stripSipScheme(stripAngleBrackets(stripParams(stripAngleBrackets(input)))));
    }

    public static String stripAngleBrackets(String input) {
        String result;
        if (input.startsWith("<") && input.endsWith(">")) {
            result = input.substring(1, input.length() - 1);
        } else {
            result = input;
        }
        return result;
    }

    public static String stripParams(String input) {
        String result = input;
        if (result.indexOf(";") != -1) {
            result = result.substring(0, result.indexOf(";"));
        }
        return result;
    }

    public static String stripSipScheme(String input) {
        //todo support for others schemes
        String result = input;
        // Applies only with a "sip:" prefix and an "@", keeping the text between the first colon
        // and first "@"; "sip:host" stays unchanged.
        if (result.matches("sip:.*@.*")) {
            result = result.substring(result.indexOf(":") + 1, result.indexOf("@"));
        }
        return result;
    }

    public static String stripTelScheme(String input) {
        String result = input;
        // "tel:+123" becomes "+123".
        if (result.matches("tel:.*")) {
            result = result.substring(result.indexOf(":") + 1);
        }
        return result;
    }
}
