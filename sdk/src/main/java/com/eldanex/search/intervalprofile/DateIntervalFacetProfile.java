package com.eldanex.search.intervalprofile;

import java.util.ArrayList;
import java.util.List;

/**
 * An interval facet profile of date intervals.
 */
public class DateIntervalFacetProfile extends IntervalFacetProfile {

	private static final long serialVersionUID = 1L;

	private List<DateInterval> dateIntervalList;

	/** Returns the dateIntervalList. */
	public List<DateInterval> getDateIntervalList() {
		return dateIntervalList;
	}

	/** Sets the dateIntervalList. */
	public void setDateIntervalList(List<DateInterval> dateIntervalList) {
		this.dateIntervalList = dateIntervalList;
	}

public DateIntervalFacetProfile() {
	this.dateIntervalList = new ArrayList<DateInterval>();
}
}
