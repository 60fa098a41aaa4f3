package com.eldanex.video;

import java.io.Serializable;

import com.eldanex.asset.AssetIdentifier;

/**
 * TODO
 */
public class VideoProxyURL implements Serializable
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
