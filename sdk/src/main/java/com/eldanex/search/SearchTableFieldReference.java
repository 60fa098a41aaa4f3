package com.eldanex.search;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A field of a metadata table that a search configuration offers.
 */
public class SearchTableFieldReference extends SearchFieldReference {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier tableId;

	/** Returns the tableId. */
	public TeamsIdentifier getTableId() {
		return tableId;
	}

	/** Sets the tableId. */
	public void setTableId(TeamsIdentifier tableId) {
		this.tableId = tableId;
	}

}
