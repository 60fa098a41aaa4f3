package com.eldanex.metadata;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders cascading domain values by the string form of their stored (field) values, so that values
 * sharing a prefix ("A^B^...") stand together; null field values sort first.
 */
public class DomainFieldValueComparator implements Comparator<CascadingDomainValue>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(CascadingDomainValue v1, CascadingDomainValue v2) {
		String s1 = v1 == null || v1.getFieldValue() == null ? null : v1.getFieldValue().toString();
		String s2 = v2 == null || v2.getFieldValue() == null ? null : v2.getFieldValue().toString();
		if (s1 == null || s2 == null) {
			return s1 == null ? (s2 == null ? 0 : -1) : 1;
		}
		return s1.compareTo(s2);
	}
}
