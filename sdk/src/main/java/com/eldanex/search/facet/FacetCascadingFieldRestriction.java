package com.eldanex.search.facet;

import java.util.List;

/**
 * Narrows to chosen value paths of a cascading field.
 */
public class FacetCascadingFieldRestriction extends FacetFieldRestriction {

	private static final long serialVersionUID = 1L;

	private List<HierarchicalFacetValuePath> valueList;

	/** Returns the valueList. */
	public List<HierarchicalFacetValuePath> getValueList() {
		return valueList;
	}

	/** Sets the valueList. */
	public void setValueList(List<HierarchicalFacetValuePath> valueList) {
		this.valueList = valueList;
	}

}
