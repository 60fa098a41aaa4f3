/*
 * Pairs a list of assets with the CollectionSummary describing it; both are plain fields, null
 * until set, and the setters store the given objects as they are.
 */
package com.eldanex.asset;

import java.io.Serializable;
import com.eldanex.common.CollectionSummary;
import java.util.List;

/**
 * The asset collection of com.eldanex.asset (the members its callers use).
 */
public class AssetCollection implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<Asset> assets;

	public List<Asset> getAssets()
	{
		// Returns the stored list itself, not a copy.
		return assets;
	}

	public void setAssets(List<Asset> assets)
	{
		this.assets = assets;
	}

	private CollectionSummary collectionSummary;

	public CollectionSummary getCollectionSummary()
	{
		return collectionSummary;
	}

	public void setCollectionSummary(CollectionSummary collectionSummary)
	{
		this.collectionSummary = collectionSummary;
	}
}
