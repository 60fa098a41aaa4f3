package com.eldanex.search;

import com.eldanex.entity.TeamsIdentifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A condition on the rows of a metadata table: every field condition must hold in the same row.
 */
public class SearchTabularCondition extends SearchMetadataCondition {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier metadataTableId;
	private List<SearchTabularFieldCondition> tabularFieldList;

	/** Returns the metadataTableId. */
	public TeamsIdentifier getMetadataTableId() {
		return metadataTableId;
	}

	/** Sets the metadataTableId. */
	public void setMetadataTableId(TeamsIdentifier metadataTableId) {
		this.metadataTableId = metadataTableId;
	}

	/** Returns the tabularFieldList. */
	public List<SearchTabularFieldCondition> getTabularFieldList() {
		return tabularFieldList;
	}

	/** Sets the tabularFieldList. */
	public void setTabularFieldList(List<SearchTabularFieldCondition> tabularFieldList) {
		this.tabularFieldList = tabularFieldList;
	}

public SearchTabularCondition() {
	this.tabularFieldList = new ArrayList<SearchTabularFieldCondition>();
}
	/** Adds a field condition to the row conditions. */
	public void addTabularFieldCondition(SearchTabularFieldCondition condition) {
		tabularFieldList.add(condition);
	}
}
