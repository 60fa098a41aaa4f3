package com.eldanex.search.facet;

import java.util.List;

/**
 * Narrows to chosen values of a field.
 */
public class FacetSimpleFieldRestriction extends FacetFieldRestriction {

	private static final long serialVersionUID = 1L;

	private List<String> valueList;

	/** Returns the valueList. */
	public List<String> getValueList() {
		return valueList;
	}

	/** Sets the valueList. */
	public void setValueList(List<String> valueList) {
		this.valueList = valueList;
	}

}
