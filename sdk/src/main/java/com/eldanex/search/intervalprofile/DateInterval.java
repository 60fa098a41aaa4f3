package com.eldanex.search.intervalprofile;

import java.io.Serializable;
import java.util.Date;

/**
 * A labelled date interval; each end is a fixed date or a date relative to now (null for open).
 */
public class DateInterval implements Serializable {

	private static final long serialVersionUID = 1L;

	private String intervalLabel;
	private Date fixedStartDate;
	private Date fixedEndDate;
	private RelativeDateIntervalValue relativeStartDate;
	private RelativeDateIntervalValue relativeEndDate;

	/** Returns the intervalLabel. */
	public String getIntervalLabel() {
		return intervalLabel;
	}

	/** Sets the intervalLabel. */
	public void setIntervalLabel(String intervalLabel) {
		this.intervalLabel = intervalLabel;
	}

	/** Returns the fixedStartDate. */
	public Date getFixedStartDate() {
		return fixedStartDate;
	}

	/** Sets the fixedStartDate. */
	public void setFixedStartDate(Date fixedStartDate) {
		this.fixedStartDate = fixedStartDate;
	}

	/** Returns the fixedEndDate. */
	public Date getFixedEndDate() {
		return fixedEndDate;
	}

	/** Sets the fixedEndDate. */
	public void setFixedEndDate(Date fixedEndDate) {
		this.fixedEndDate = fixedEndDate;
	}

	/** Returns the relativeStartDate. */
	public RelativeDateIntervalValue getRelativeStartDate() {
		return relativeStartDate;
	}

	/** Sets the relativeStartDate. */
	public void setRelativeStartDate(RelativeDateIntervalValue relativeStartDate) {
		this.relativeStartDate = relativeStartDate;
	}

	/** Returns the relativeEndDate. */
	public RelativeDateIntervalValue getRelativeEndDate() {
		return relativeEndDate;
	}

	/** Sets the relativeEndDate. */
	public void setRelativeEndDate(RelativeDateIntervalValue relativeEndDate) {
		this.relativeEndDate = relativeEndDate;
	}

}
