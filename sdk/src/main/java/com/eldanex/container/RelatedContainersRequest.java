package com.eldanex.container;

import com.eldanex.container.ContainerConstants.RelationType;
import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * Asks for the containers related (children or parents) to given ones, optionally only of one type or model.
 */
public class RelatedContainersRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private RelationType relation;
	private FilterType filter;
	private TeamsIdentifier filterValue;

	/** Returns the relation. */
	public RelationType getRelation() {
		return relation;
	}

	/** Sets the relation. */
	public void setRelation(RelationType relation) {
		this.relation = relation;
	}

	/** Returns the filter. */
	public FilterType getFilter() {
		return filter;
	}

	/** Sets the filter. */
	public void setFilter(FilterType filter) {
		this.filter = filter;
	}

	/** Returns the filterValue. */
	public TeamsIdentifier getFilterValue() {
		return filterValue;
	}

	/** Sets the filterValue. */
	public void setFilterValue(TeamsIdentifier filterValue) {
		this.filterValue = filterValue;
	}

/** What the filter value is compared with. */
public enum FilterType {
	TYPE, MODEL
}

}
