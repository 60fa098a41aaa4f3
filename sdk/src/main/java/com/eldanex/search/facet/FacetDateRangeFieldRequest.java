package com.eldanex.search.facet;

import java.util.Date;

/**
 * A facet on equal date ranges between a start and an end; the range size is Solr date math (e.g. "+1MONTH").
 */
public class FacetDateRangeFieldRequest extends FacetFieldRequest {

	private static final long serialVersionUID = 1L;

	private Date start;
	private Date end;
	private String rangeSize;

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

	/** Returns the rangeSize. */
	public String getRangeSize() {
		return rangeSize;
	}

	/** Sets the rangeSize. */
	public void setRangeSize(String rangeSize) {
		this.rangeSize = rangeSize;
	}

}
