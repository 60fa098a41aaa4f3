package com.eldanex.search.facet;

import java.io.Serializable;

/**
 * A numeric range facet value: from start (inclusive) to end (exclusive); a null end is open.
 */
public class NumericRange implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long start;
	private Long end;

	/** Returns the start. */
	public Long getStart() {
		return start;
	}

	/** Sets the start. */
	public void setStart(Long start) {
		this.start = start;
	}

	/** Returns the end. */
	public Long getEnd() {
		return end;
	}

	/** Sets the end. */
	public void setEnd(Long end) {
		this.end = end;
	}

}
