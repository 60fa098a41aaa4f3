package com.eldanex.asset;

import com.eldanex.common.CollectionSummary;

import java.io.Serializable;
import java.util.List;

/**
 * A page of assets, with the counts of the whole selection.
 */
public class AssetList implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<Asset> assets;
	private CollectionSummary assetCollectionSummary;

	public List<Asset> getAssets()
	{
		return assets;
	}

	public void setAssets(List<Asset> assets)
	{
		this.assets = assets;
	}

	/**
	 * The counts of the list (total, offset, limit, counts by group).
	 */
	public CollectionSummary getAssetCollectionSummary()
	{
		return assetCollectionSummary;
	}

	public void setAssetCollectionSummary(CollectionSummary assetCollectionSummary)
	{
		this.assetCollectionSummary = assetCollectionSummary;
	}
}
