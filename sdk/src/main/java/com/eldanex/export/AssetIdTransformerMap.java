package com.eldanex.export;

import com.eldanex.asset.AssetIdentifier;

/**
 * The export transformers to run on one asset.
 */
public class AssetIdTransformerMap extends TransformerMap
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetId;

	public AssetIdentifier getAssetId()
	{
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}
}
