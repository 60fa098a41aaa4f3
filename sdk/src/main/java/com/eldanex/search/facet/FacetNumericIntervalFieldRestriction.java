package com.eldanex.search.facet;

import com.eldanex.search.intervalprofile.NumericInterval;
import java.util.List;

/**
 * Narrows to chosen numeric intervals.
 */
public class FacetNumericIntervalFieldRestriction extends FacetFieldRestriction {

	private static final long serialVersionUID = 1L;

	private List<NumericInterval> valueList;

	/** Returns the valueList. */
	public List<NumericInterval> getValueList() {
		return valueList;
	}

	/** Sets the valueList. */
	public void setValueList(List<NumericInterval> valueList) {
		this.valueList = valueList;
	}

}
