package com.eldanex.metadata;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders domain values by their display values, compared as the given data type (numbers by
 * value, dates by time, anything else as text, case-insensitively); values that do not parse as
 * the type, and null display values, sort after the others.
 */
public class DomainValueComparator implements Comparator<DomainValue>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The types display values are compared as. */
	public enum DataTypes {
		CHARACTER, INTEGER, LONG, FLOAT, DATE, OTHER
	}

	/** Date patterns tried, in order, for DATE display values. */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy" };

	private final DataTypes _dataType;

	public DomainValueComparator(DataTypes dataType) {
		_dataType = dataType == null ? DataTypes.OTHER : dataType;
	}

	@Override
	public int compare(DomainValue v1, DomainValue v2) {
		return compareDisplayValues(v1 == null ? null : v1.getDisplayValue(), v2 == null ? null : v2.getDisplayValue(), _dataType);
	}

	/** Compares two display values as the data type. */
	static int compareDisplayValues(String s1, String s2, DataTypes dataType) {
		if (s1 == null || s2 == null) {
			return s1 == null ? (s2 == null ? 0 : 1) : -1;
		}
		Comparable<Object> c1 = typed(s1, dataType);
		Comparable<Object> c2 = typed(s2, dataType);
		if (c1 != null && c2 != null) {
			return c1.compareTo(c2);
		}
		if (c1 != null || c2 != null) {
			return c1 != null ? -1 : 1;
		}
		return s1.compareToIgnoreCase(s2);
	}

	/** The display value as a comparable of the type; null when it does not parse (or for text types). */
	@SuppressWarnings("unchecked")
	private static Comparable<Object> typed(String s, DataTypes dataType) {
		String t = s.trim();
		try {
			switch (dataType) {
			case INTEGER:
			case LONG:
			case FLOAT:
				return (Comparable<Object>) (Comparable<?>) new BigDecimal(t);
			case DATE:
				for (String pattern : DATE_PATTERNS) {
					SimpleDateFormat format = new SimpleDateFormat(pattern);
					format.setLenient(false);
					try {
						Date d = format.parse(t);
						return (Comparable<Object>) (Comparable<?>) d;
					} catch (ParseException e) {
						// try the next pattern
					}
				}
				return null;
			default:
				return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The comparator type for a domain data type name (CHAR, INTEGER, LONG, NUMBER, FLOAT, DATE). */
	public static DataTypes forDatatype(String datatype) {
		if (datatype == null) {
			return DataTypes.OTHER;
		}
		String d = datatype.trim().toUpperCase();
		if (d.equals("NUMBER") || d.equals("FLOAT")) {
			return DataTypes.FLOAT;
		}
		if (d.equals("INTEGER")) {
			return DataTypes.INTEGER;
		}
		if (d.equals("LONG")) {
			return DataTypes.LONG;
		}
		if (d.equals("DATE")) {
			return DataTypes.DATE;
		}
		if (d.equals("CHAR")) {
			return DataTypes.CHARACTER;
		}
		return DataTypes.OTHER;
	}
}
