/*
 * Holds the NumericInterval list of a numeric interval profile, next to the id, name, description
 * and lockingSession it inherits from IntervalFacetProfile.
 */
package com.eldanex.search.intervalprofile;

import java.util.ArrayList;
import java.util.List;

/**
 * An interval facet profile of numeric intervals.
 */
public class NumericIntervalFacetProfile extends IntervalFacetProfile {

	private static final long serialVersionUID = 1L;

	private List<NumericInterval> numericIntervalList;

	/** Returns the numericIntervalList. */
	public List<NumericInterval> getNumericIntervalList() {
		return numericIntervalList;
	}

	/** Sets the numericIntervalList. */
	public void setNumericIntervalList(List<NumericInterval> numericIntervalList) {
		// Stores the caller's list itself, not a copy.
		this.numericIntervalList = numericIntervalList;
	}

public NumericIntervalFacetProfile() {
	// Starting with an empty list means the getter returns null only after a caller sets null.
	this.numericIntervalList = new ArrayList<NumericInterval>();
}
}
