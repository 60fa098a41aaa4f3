package com.eldanex.search.facet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A value path of a cascading field, from the top value down.
 */
public class HierarchicalFacetValuePath implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<String> componentList;

	/** Returns the componentList. */
	public List<String> getComponentList() {
		return componentList;
	}

public HierarchicalFacetValuePath() {
	this.componentList = new ArrayList<String>();
}

/** The path of the given values, top first. */
public HierarchicalFacetValuePath(List<String> componentList) {
	this.componentList = componentList;
}
}
