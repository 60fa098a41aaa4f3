package com.eldanex.container;

import com.eldanex.container.ContainerConstants.ChildSortField;
import com.eldanex.container.ContainerConstants.ChildSortOrder;
import java.io.Serializable;

/**
 * One sort term for the children of a container.
 */
public class ContainerChildSortCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private ChildSortField sortParameter;
	private ChildSortOrder sortOrder;

	/** Returns the sortParameter. */
	public ChildSortField getSortParameter() {
		return sortParameter;
	}

	/** Sets the sortParameter. */
	public void setSortParameter(ChildSortField sortParameter) {
		this.sortParameter = sortParameter;
	}

	/** Returns the sortOrder. */
	public ChildSortOrder getSortOrder() {
		return sortOrder;
	}

	/** Sets the sortOrder. */
	public void setSortOrder(ChildSortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

}
