package com.eldanex.search;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.facet.FacetFieldResponse;
import java.io.Serializable;
import java.util.List;

/**
 * The outcome of a search: the stored result's id and the hit counts.
 */
public class SearchResultSummary implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	private long hitCount;
	private long totalHitCount;

	/** Returns the id: the number of the stored result set. */
	public TeamsNumberIdentifier getId() {
		return id;
	}

	/** Sets the id (a result set number; other identifiers are read as their number). */
	public void setId(TeamsIdentifier id) {
		this.id = id == null || id instanceof TeamsNumberIdentifier ? (TeamsNumberIdentifier) id
				: new TeamsNumberIdentifier(id.asString());
	}

	/** Returns the hitCount. */
	public long getHitCount() {
		return hitCount;
	}

	/** Sets the hitCount. */
	public void setHitCount(long hitCount) {
		this.hitCount = hitCount;
	}

	/** Returns the totalHitCount. */
	public long getTotalHitCount() {
		return totalHitCount;
	}

	/** Sets the totalHitCount. */
	public void setTotalHitCount(long totalHitCount) {
		this.totalHitCount = totalHitCount;
	}

private boolean containsInvalidConditions;

public SearchResultSummary() {
}

/** The summary of the stored result with the given id. */
public SearchResultSummary(TeamsIdentifier id) {
	setId(id);
}

/** Returns true when some conditions were invalid and left out. */
public boolean isContainsInvalidConditions() {
	return containsInvalidConditions;
}

/** Marks that some conditions were invalid and left out. */
public void setContainsInvalidConditions() {
	this.containsInvalidConditions = true;
}

/** Sets whether some conditions were invalid and left out. */
public void setContainsInvalidConditions(boolean containsInvalidConditions) {
	this.containsInvalidConditions = containsInvalidConditions;
}

	/** Facet responses of the search, when facets were asked for. */
	private List<FacetFieldResponse> facetFieldResponseList;

	/** Counts of the hits by type, when asked for. */
	private SearchTypeCounts searchTypeCounts;

	public List<FacetFieldResponse> getFacetFieldResponseList() {
		return facetFieldResponseList;
	}

	public void setFacetFieldResponseList(List<FacetFieldResponse> facetFieldResponseList) {
		this.facetFieldResponseList = facetFieldResponseList;
	}

	public SearchTypeCounts getSearchTypeCounts() {
		return searchTypeCounts;
	}

	public void setSearchTypeCounts(SearchTypeCounts searchTypeCounts) {
		this.searchTypeCounts = searchTypeCounts;
	}
}
