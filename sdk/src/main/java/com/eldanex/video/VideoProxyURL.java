package com.eldanex.video;

import com.eldanex.asset.AssetIdentifier;

import java.io.Serializable;

/**
 * A streaming URL of a video proxy, for the asset it belongs to.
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
