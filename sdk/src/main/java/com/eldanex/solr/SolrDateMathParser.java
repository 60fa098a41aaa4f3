package com.eldanex.solr;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Evaluates Solr date math relative to now, e.g. "/DAY+1MONTH-2DAYS": "/UNIT" rounds down to the
 * start of the unit, "+N UNIT" and "-N UNIT" move by N units. Units: YEAR, MONTH, DAY (or DATE),
 * HOUR, MINUTE, SECOND, MILLI (or MILLISECOND), each also in the plural.
 */
public class SolrDateMathParser {

	private static final Map<String, Integer> UNITS = new HashMap<String, Integer>();

	static {
		UNITS.put("YEAR", Calendar.YEAR);
		UNITS.put("MONTH", Calendar.MONTH);
		UNITS.put("DAY", Calendar.DAY_OF_MONTH);
		UNITS.put("DATE", Calendar.DAY_OF_MONTH);
		UNITS.put("HOUR", Calendar.HOUR_OF_DAY);
		UNITS.put("MINUTE", Calendar.MINUTE);
		UNITS.put("SECOND", Calendar.SECOND);
		UNITS.put("MILLI", Calendar.MILLISECOND);
		UNITS.put("MILLISECOND", Calendar.MILLISECOND);
	}

	private final TimeZone zone;
	private final Locale locale;
	private Date now;

	public SolrDateMathParser(TimeZone zone, Locale locale) {
		this.zone = zone;
		this.locale = locale;
	}

	/** Sets the moment the math starts from; by default the time of each parse. */
	public void setNow(Date now) {
		this.now = now;
	}

	/** Returns the date the expression gives; a leading "NOW" is allowed. */
	public Date parseMath(String math) throws ParseException {
		Calendar cal = Calendar.getInstance(zone, locale);
		cal.setTime(now != null ? now : new Date());
		String s = math == null ? "" : math.trim().toUpperCase(Locale.ROOT);
		if (s.startsWith("NOW"))
			s = s.substring(3);
		int pos = 0;
		while (pos < s.length()) {
			char op = s.charAt(pos++);
			if (op == '/') {
				int end = unitEnd(s, pos);
				round(cal, unit(s, pos, end));
				pos = end;
			} else if (op == '+' || op == '-') {
				int numEnd = pos;
				while (numEnd < s.length() && Character.isDigit(s.charAt(numEnd)))
					numEnd++;
				if (numEnd == pos)
					throw new ParseException("Number expected in date math: " + math, pos);
				int n = Integer.parseInt(s.substring(pos, numEnd));
				int end = unitEnd(s, numEnd);
				cal.add(unit(s, numEnd, end), op == '-' ? -n : n);
				pos = end;
			} else if (!Character.isWhitespace(op)) {
				throw new ParseException("Unexpected '" + op + "' in date math: " + math, pos - 1);
			}
		}
		return cal.getTime();
	}

	private static int unitEnd(String s, int from) {
		int end = from;
		while (end < s.length() && Character.isLetter(s.charAt(end)))
			end++;
		return end;
	}

	private static int unit(String s, int from, int to) throws ParseException {
		String u = s.substring(from, to);
		Integer field = UNITS.get(u);
		if (field == null && u.endsWith("S"))
			field = UNITS.get(u.substring(0, u.length() - 1));
		if (field == null)
			throw new ParseException("Unknown date math unit: " + u, from);
		return field;
	}

	private static void round(Calendar cal, int field) {
		switch (field) {
		case Calendar.YEAR:
			cal.set(Calendar.MONTH, Calendar.JANUARY);
		case Calendar.MONTH:
			cal.set(Calendar.DAY_OF_MONTH, 1);
		case Calendar.DAY_OF_MONTH:
			cal.set(Calendar.HOUR_OF_DAY, 0);
		case Calendar.HOUR_OF_DAY:
			cal.set(Calendar.MINUTE, 0);
		case Calendar.MINUTE:
			cal.set(Calendar.SECOND, 0);
		case Calendar.SECOND:
			cal.set(Calendar.MILLISECOND, 0);
		default:
			break;
		}
	}
}
