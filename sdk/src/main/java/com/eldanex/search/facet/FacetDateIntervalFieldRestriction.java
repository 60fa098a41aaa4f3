package com.eldanex.search.facet;

import com.eldanex.search.intervalprofile.DateInterval;
import java.util.List;

/**
 * Narrows to chosen date intervals.
 */
public class FacetDateIntervalFieldRestriction extends FacetFieldRestriction {

	private static final long serialVersionUID = 1L;

	private List<DateInterval> valueList;

	/** Returns the valueList. */
	public List<DateInterval> getValueList() {
		return valueList;
	}

	/** Sets the valueList. */
	public void setValueList(List<DateInterval> valueList) {
		this.valueList = valueList;
	}

}
