package com.eldanex.search;

import com.eldanex.entity.TeamsIdentifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A metadata table that a search configuration offers, with its offered fields.
 */
public class SearchTableReference extends SearchElementReference {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier tableId;
	private List<SearchTableFieldReference> tableFieldReferenceList;

	/** Returns the tableId. */
	public TeamsIdentifier getTableId() {
		return tableId;
	}

	/** Sets the tableId. */
	public void setTableId(TeamsIdentifier tableId) {
		this.tableId = tableId;
	}

	/** Returns the tableFieldReferenceList. */
	public List<SearchTableFieldReference> getTableFieldReferenceList() {
		return tableFieldReferenceList;
	}

	/** Sets the tableFieldReferenceList. */
	public void setTableFieldReferenceList(List<SearchTableFieldReference> tableFieldReferenceList) {
		this.tableFieldReferenceList = tableFieldReferenceList;
	}

public SearchTableReference() {
	this.tableFieldReferenceList = new ArrayList<SearchTableFieldReference>();
}

/** A reference to the given table. */
public SearchTableReference(TeamsIdentifier tableId) {
	this();
	this.tableId = tableId;
}
}
