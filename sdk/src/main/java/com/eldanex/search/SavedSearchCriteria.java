package com.eldanex.search;

import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;
import java.util.List;

/**
 * Selects saved searches: by ids or by type, how much of each is loaded and how they are sorted.
 */
public class SavedSearchCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<TeamsNumberIdentifier> searchIdList;
	private String typeFilter;
	private SearchConstants.SaveSearchRetrievalType retrievalType;
	private SavedSearchSortCriteria sortCriteria;

	/** Returns the searchIdList. */
	public List<TeamsNumberIdentifier> getSearchIdList() {
		return searchIdList;
	}

	/** Sets the searchIdList. */
	public void setSearchIdList(List<TeamsNumberIdentifier> searchIdList) {
		this.searchIdList = searchIdList;
	}

	/** Returns the typeFilter. */
	public String getTypeFilter() {
		return typeFilter;
	}

	/** Sets the typeFilter. */
	public void setTypeFilter(String typeFilter) {
		this.typeFilter = typeFilter;
	}

	/** Returns the retrievalType. */
	public SearchConstants.SaveSearchRetrievalType getRetrievalType() {
		return retrievalType;
	}

	/** Sets the retrievalType. */
	public void setRetrievalType(SearchConstants.SaveSearchRetrievalType retrievalType) {
		this.retrievalType = retrievalType;
	}

	/** Returns the sortCriteria. */
	public SavedSearchSortCriteria getSortCriteria() {
		return sortCriteria;
	}

	/** Sets the sortCriteria. */
	public void setSortCriteria(SavedSearchSortCriteria sortCriteria) {
		this.sortCriteria = sortCriteria;
	}

}
