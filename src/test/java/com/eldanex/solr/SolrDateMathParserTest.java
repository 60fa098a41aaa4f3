/*
 * Each evaluation builds a parser for UTC and the US locale with "now" pinned to a fixed instant,
 * so every expected date is fixed. The tests cover rounding and offset steps, the refusal of bad
 * expressions, and the ISO text of Solr dates.
 */
package com.eldanex.solr;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Tests the date math used for relative date intervals ("/DAY+1MONTH" and the like).
 */
public class SolrDateMathParserTest {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * The text is parsed in UTC, so the expected Dates do not depend on the JVM's default time
	 * zone.
	 */
	private static Date utc(String s) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);
		f.setTimeZone(UTC);
		return f.parse(s);
	}

	private static Date eval(String math) throws ParseException {
		SolrDateMathParser p = new SolrDateMathParser(UTC, Locale.US);
		p.setNow(utc("2024-03-15 13:45:10.250"));
		return p.parseMath(math);
	}

	@Test
	public void roundsThenMoves() throws ParseException {
		// Steps apply left to right: rounding to the day gives midnight, and one month is added
		// after that. Rounding to the year gives the year's first instant, and "-3DAYS" has no
		// rounding step, so the time of day is kept.
		assertEquals(utc("2024-04-15 00:00:00.000"), eval("/DAY+1MONTH"));
		assertEquals(utc("2024-01-01 00:00:00.000"), eval("NOW/YEAR"));
		assertEquals(utc("2024-03-12 13:45:10.250"), eval("-3DAYS"));
	}

	@Test(expected = ParseException.class)
	public void unknownUnitIsRefused() throws ParseException {
		eval("/FORTNIGHT");
	}

	@Test(expected = ParseException.class)
	public void offsetNeedsANumber() throws ParseException {
		// An offset sign must be followed by a number before its unit.
		eval("+DAYS");
	}

	@Test
	public void solrDatesAreUtcIso() throws ParseException {
		// The formatter writes UTC with milliseconds and a trailing Z.
		assertEquals("2024-03-15T13:45:10.250Z", SolrSdkDateFormatter.formatDate(utc("2024-03-15 13:45:10.250")));
	}
}
