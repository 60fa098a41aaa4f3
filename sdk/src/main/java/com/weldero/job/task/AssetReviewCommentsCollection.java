package com.weldero.job.task;

import java.io.Serializable;
import java.util.Map;
import java.util.List;
import com.eldanex.asset.AssetIdentifier;

/**
 * The review comments of a task or job, grouped by asset.
 */
public class AssetReviewCommentsCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The review comments of each asset. */
	private Map<AssetIdentifier, List<AssetReviewComment>> assetReviewCommentsMap;

	public Map<AssetIdentifier, List<AssetReviewComment>> getAssetReviewCommentsMap() {
		return assetReviewCommentsMap;
	}

	public void setAssetReviewCommentsMap(Map<AssetIdentifier, List<AssetReviewComment>> assetReviewCommentsMap) {
		this.assetReviewCommentsMap = assetReviewCommentsMap;
	}
}
