package com.eldanex.search;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;

/**
 * A field the search result is sorted on, with its order ("asc" or "desc").
 */
public class SearchSortField implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	private TeamsIdentifier metadataFieldId;
	private String sortOrder;

	/** Returns the id. */
	public TeamsNumberIdentifier getId() {
		return id;
	}

	/** Sets the id. */
	public void setId(TeamsNumberIdentifier id) {
		this.id = id;
	}

	/** Returns the metadataFieldId. */
	public TeamsIdentifier getMetadataFieldId() {
		return metadataFieldId;
	}

	/** Sets the metadataFieldId. */
	public void setMetadataFieldId(TeamsIdentifier metadataFieldId) {
		this.metadataFieldId = metadataFieldId;
	}

	/** Returns the sortOrder. */
	public String getSortOrder() {
		return sortOrder;
	}

	/** Sets the sortOrder. */
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

public SearchSortField() {
}

/** Sort on the field in the given order. */
public SearchSortField(TeamsIdentifier metadataFieldId, String sortOrder) {
	this.metadataFieldId = metadataFieldId;
	this.sortOrder = sortOrder;
}
}
