/*
 * Serializable response that splits the asset ids of one add-to-review request into those added
 * and those that failed. Both lists stay null until set, so readers should check for null.
 */
package com.eldanex.creativereview;

import com.eldanex.asset.AssetIdentifier;
import java.io.Serializable;
import java.util.List;

/**
 * Which assets were added to a creative review and which were not.
 */
public class AddAssetsToReviewResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<AssetIdentifier> successFullAssetIds;
	/**
	 * Carries ids only, with no reason for each failure.
	 */
	private List<AssetIdentifier> failedAssetIds;

	public List<AssetIdentifier> getSuccessFullAssetIds()
	{
		return successFullAssetIds;
	}

	public void setSuccessFullAssetIds(List<AssetIdentifier> successFullAssetIds)
	{
		this.successFullAssetIds = successFullAssetIds;
	}

	public List<AssetIdentifier> getFailedAssetIds()
	{
		return failedAssetIds;
	}

	public void setFailedAssetIds(List<AssetIdentifier> failedAssetIds)
	{
		this.failedAssetIds = failedAssetIds;
	}
}
