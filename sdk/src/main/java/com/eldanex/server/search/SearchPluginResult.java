package com.eldanex.server.search;

import java.util.List;
import java.util.Map;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchTypeCounts;
import com.eldanex.search.facet.FacetFieldResponse;

/**
 * What a search plug-in returns from a search: either a stored search result (id) or the asset ids
 * themselves, with hit counts, facet responses, type counts and group counts.
 */
public class SearchPluginResult {

	/** Id of the search result the plug-in stored, when it created one. */
	private TeamsIdentifier searchResultId;

	/** True when the plug-in stored the hits as a search result (see searchResultId). */
	private boolean searchResultCreated;

	/** True when the plug-in already applied the user's asset security. */
	private boolean securityFilterApplied;

	/** True when assetIds are in the order the search sorted them. */
	private boolean assetIdsAreOrdered;

	/** Ids of the assets returned (when no search result was created). */
	private AssetIdentifier[] assetIds;

	/** Number of hits returned. */
	private Long hitCount;

	/** Number of hits that matched in all, beyond the page returned. */
	private Long totalHitCount;

	/** Facet responses of the search, if facets were requested. */
	private List<FacetFieldResponse> facetFieldResponseList;

	/** Counts by asset type, if requested. */
	private SearchTypeCounts searchTypeCounts;

	/** Counts per group value (model or content type), if the search was grouped. */
	private Map<String, Long> groupCountMap;

	public SearchPluginResult() {
	}

	public TeamsIdentifier getSearchResultId() {
		return searchResultId;
	}

	public void setSearchResultId(TeamsIdentifier searchResultId) {
		this.searchResultId = searchResultId;
	}

	public boolean isSearchResultCreated() {
		return searchResultCreated;
	}

	public void setSearchResultCreated(boolean searchResultCreated) {
		this.searchResultCreated = searchResultCreated;
	}

	public boolean isSecurityFilterApplied() {
		return securityFilterApplied;
	}

	public void setSecurityFilterApplied(boolean securityFilterApplied) {
		this.securityFilterApplied = securityFilterApplied;
	}

	public boolean isAssetIdsAreOrdered() {
		return assetIdsAreOrdered;
	}

	public void setAssetIdsAreOrdered(boolean assetIdsAreOrdered) {
		this.assetIdsAreOrdered = assetIdsAreOrdered;
	}

	public AssetIdentifier[] getAssetIds() {
		return assetIds;
	}

	public void setAssetIds(AssetIdentifier[] assetIds) {
		this.assetIds = assetIds;
	}

	public Long getHitCount() {
		return hitCount;
	}

	public void setHitCount(Long hitCount) {
		this.hitCount = hitCount;
	}

	public Long getTotalHitCount() {
		return totalHitCount;
	}

	public void setTotalHitCount(Long totalHitCount) {
		this.totalHitCount = totalHitCount;
	}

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

	public Map<String, Long> getGroupCountMap() {
		return groupCountMap;
	}

	public void setGroupCountMap(Map<String, Long> groupCountMap) {
		this.groupCountMap = groupCountMap;
	}
}
