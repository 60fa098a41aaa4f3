package com.eldanex.search.intervalprofile;

import java.io.Serializable;

/**
 * A labelled numeric interval; a null end is open.
 */
public class NumericInterval implements Serializable {

	private static final long serialVersionUID = 1L;

	private String intervalLabel;
	private Long startValue;
	private Long endValue;
	private boolean startInclusive;
	private boolean endInclusive;

	/** Returns the intervalLabel. */
	public String getIntervalLabel() {
		return intervalLabel;
	}

	/** Sets the intervalLabel. */
	public void setIntervalLabel(String intervalLabel) {
		this.intervalLabel = intervalLabel;
	}

	/** Returns the startValue. */
	public Long getStartValue() {
		return startValue;
	}

	/** Sets the startValue. */
	public void setStartValue(Long startValue) {
		this.startValue = startValue;
	}

	/** Returns the endValue. */
	public Long getEndValue() {
		return endValue;
	}

	/** Sets the endValue. */
	public void setEndValue(Long endValue) {
		this.endValue = endValue;
	}

	/** Returns the startInclusive. */
	public boolean isStartInclusive() {
		return startInclusive;
	}

	/** Sets the startInclusive. */
	public void setStartInclusive(boolean startInclusive) {
		this.startInclusive = startInclusive;
	}

	/** Returns the endInclusive. */
	public boolean isEndInclusive() {
		return endInclusive;
	}

	/** Sets the endInclusive. */
	public void setEndInclusive(boolean endInclusive) {
		this.endInclusive = endInclusive;
	}

}
