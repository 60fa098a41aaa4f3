package com.eldanex.search;

import com.eldanex.asset.AssetIdentifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of a search result: the asset ids of the page and where it starts.
 */
public class SearchPagedResult extends SearchResultSummary {

	private static final long serialVersionUID = 1L;

	private List<AssetIdentifier> assetIdList;
	private Long offset;

	/** Returns the assetIdList. */
	public List<AssetIdentifier> getAssetIdList() {
		return assetIdList;
	}

	/** Sets the assetIdList. */
	public void setAssetIdList(List<AssetIdentifier> assetIdList) {
		this.assetIdList = assetIdList;
	}

	/** Returns the offset. */
	public Long getOffset() {
		return offset;
	}

	/** Sets the offset. */
	public void setOffset(Long offset) {
		this.offset = offset;
	}

public SearchPagedResult() {
	this.assetIdList = new ArrayList<AssetIdentifier>();
}

	/** Hit counts per group value (model or content type) of a grouped search. */
	private Map<String, Long> assetGroupCount;

	public Map<String, Long> getAssetGroupCount() {
		return assetGroupCount;
	}

	public void setAssetGroupCount(Map<String, Long> assetGroupCount) {
		this.assetGroupCount = assetGroupCount;
	}
}
