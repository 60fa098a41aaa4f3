package com.weldero.common;

/**
 * Sort direction; the value is the SQL keyword of the direction.
 */
public enum SortOrder {

	ASCENDING("asc"), DESCENDING("desc");

	private final String value;

	SortOrder(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
