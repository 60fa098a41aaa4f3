package com.eldanex.server.search.intervalprofile;

import com.eldanex.common.prefs.Preferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Formats and parses date strings using the configured display date format
 * followed by the time of day.
 *
 */
public class RelativeDateEvaluatorDateFormatter {

    /**
     * Logs the fallback when the display date preference is missing.
     */
    private static final Log log = LogFactory.getLog(RelativeDateEvaluatorDateFormatter.class);

    private static final String DEFAULT_JDK_DISPLAY_DATE_FMT = "MM/dd/yyyy";
    private static final String HOURS_MIN_SEC_FMT = "HH:mm:ss";

    /**
     * SimpleDateFormat keeps mutable parse state and is not thread-safe, so each thread gets its
     * own instance. The pattern is read from preferences once per thread, on first use; later
     * preference changes are not seen by threads that already built their formatter.
     */
    private static final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            SimpleDateFormat solrDateFormat = new SimpleDateFormat(getDisplayDateFmt());
            // Both formatting and parsing use the JVM default zone, so the same string maps to
            // different instants on servers in different zones.
            solrDateFormat.setTimeZone(TimeZone.getDefault());
            return solrDateFormat;
        }
    };


    /**
     * Return a string representation of a Date in the display date format
     *
     * @param date
     */
    public static String formatDate( Date date){
        // The output always ends in a 24-hour time, for example "MM/dd/yyyy HH:mm:ss" when the
        // default pattern applies.
        return dateFormat.get().format(date);
    }

    /**
     * Parse the date string and return a Date instance.
     *
     * @param date
     * @throws java.text.ParseException
     */
    public static Date  parseDateString(String date) throws ParseException {
        // The input must contain both the date part and the time part in the configured pattern,
        // or parse throws ParseException.
        return dateFormat.get().parse(date);
    }

    /**
     * Builds the display date format from the JDK_DISPLAY_DATE_FMT preference,
     * falling back to the default when it is missing.
     *
     * @return Global date format string for use in displaying, parsing/saving dates
     */
    public static String getDisplayDateFmt() {
        // If the preference is absent, this returns null and the default pattern below is used.
        String jdkDisplayDateFmt = Preferences.getPreference("COMMON", "SERVER", "JDK_DISPLAY_DATE_FMT");
        if (jdkDisplayDateFmt == null){
            log.warn("Missing JDK_DISPLAY_DATE_FMTentry in Tresource file, using default of " + DEFAULT_JDK_DISPLAY_DATE_FMT );
            jdkDisplayDateFmt = DEFAULT_JDK_DISPLAY_DATE_FMT;
        }
        // The time-of-day pattern is always appended after a single space, whichever date pattern
        // was chosen.
        StringBuffer returnBuf = new StringBuffer(jdkDisplayDateFmt);
        returnBuf.append(" ").append(HOURS_MIN_SEC_FMT);
        return returnBuf.toString();
    }
}
