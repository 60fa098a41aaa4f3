package com.eldanex.solr;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates the way Solr expects them in queries: ISO 8601 in UTC, e.g. "2024-01-31T23:00:00.000Z".
 */
public class SolrSdkDateFormatter {

	private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private SolrSdkDateFormatter() {
	}

	/** Returns the Solr form of the date. */
	public static String formatDate(Date date) {
		SimpleDateFormat f = new SimpleDateFormat(PATTERN, Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}
}
