/*
 * Converts between Date and ISO 8601 text with milliseconds, writing offsets as +01:00 or Z for
 * the JVM default zone and reading either that form or an hour-only one.
 */
package com.eldanex.server.metadata.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IsoDateFormatter {

    private static final String ISO_8601_FMT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private static final String HOUR_OFFSET_FMT = "yyyy-MM-dd'T'HH:mm:ss.SSSX";

    // SimpleDateFormat is not thread-safe, so each thread gets its own instance
    private static final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat(ISO_8601_FMT);
        }
    };

    public static String formatDate(Date date) {
        return dateFormat.get().format(date);
    }

    public static Date parseDateString(String source) throws ParseException {
        // This parse overload returns null rather than throwing, so the fallback can run; only the
        // fallback's ParseException reaches the caller.
        Date date = dateFormat.get().parse(source, new ParsePosition(0));
        // Also accept hour-only offsets such as +01
        return date != null ? date : new SimpleDateFormat(HOUR_OFFSET_FMT).parse(source);
    }

}
