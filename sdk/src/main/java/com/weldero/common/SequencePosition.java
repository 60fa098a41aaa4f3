package com.weldero.common;

/**
 * Where an item goes relative to another one in an ordered sequence.
 */
public enum SequencePosition {

	BEFORE("before"), AFTER("after");

	private final String value;

	SequencePosition(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
