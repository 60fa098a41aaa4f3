package com.eldanex.search.facet;

/**
 * A facet on equal numeric ranges between a start and an end.
 */
public class FacetNumericRangeFieldRequest extends FacetFieldRequest {

	private static final long serialVersionUID = 1L;

	private Long start;
	private Long end;
	private Long rangeSize;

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

	/** Returns the rangeSize. */
	public Long getRangeSize() {
		return rangeSize;
	}

	/** Sets the rangeSize. */
	public void setRangeSize(Long rangeSize) {
		this.rangeSize = rangeSize;
	}

}
