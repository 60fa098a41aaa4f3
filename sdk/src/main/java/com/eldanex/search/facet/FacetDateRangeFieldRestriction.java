package com.eldanex.search.facet;

import java.util.List;

/**
 * Narrows to chosen date ranges.
 */
public class FacetDateRangeFieldRestriction extends FacetFieldRestriction {

	private static final long serialVersionUID = 1L;

	private List<DateRange> valueList;

	/** Returns the valueList. */
	public List<DateRange> getValueList() {
		return valueList;
	}

	/** Sets the valueList. */
	public void setValueList(List<DateRange> valueList) {
		this.valueList = valueList;
	}

}
