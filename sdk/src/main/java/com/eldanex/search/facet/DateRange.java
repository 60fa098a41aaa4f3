package com.eldanex.search.facet;

import java.io.Serializable;
import java.util.Date;

/**
 * A date range facet value: from start (inclusive) to end (exclusive); a null end is open.
 */
public class DateRange implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date start;
	private Date end;

	/** Returns the start. */
	public Date getStart() {
		return start;
	}

	/** Sets the start. */
	public void setStart(Date start) {
		this.start = start;
	}

	/** Returns the end. */
	public Date getEnd() {
		return end;
	}

	/** Sets the end. */
	public void setEnd(Date end) {
		this.end = end;
	}

}
