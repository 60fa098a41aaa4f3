package com.eldanex.search.facet;

import java.util.List;

/**
 * Narrows to chosen numeric ranges.
 */
public class FacetNumericRangeFieldRestriction extends FacetFieldRestriction {

	private static final long serialVersionUID = 1L;

	private List<NumericRange> valueList;

	/** Returns the valueList. */
	public List<NumericRange> getValueList() {
		return valueList;
	}

	/** Sets the valueList. */
	public void setValueList(List<NumericRange> valueList) {
		this.valueList = valueList;
	}

}
