package com.eldanex.video;

import com.eldanex.asset.AssetIdentifier;

import java.io.File;
import java.io.Serializable;

/**
 * The rollover (animated preview) of a video asset: the asset, its name and the rollover file made for it.
 */
public class VideoRolloverData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetId;
	private File rolloverContentFile;
	private String assetName;

	public AssetIdentifier getAssetId()
	{
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public File getRolloverContentFile()
	{
		return rolloverContentFile;
	}

	public void setRolloverContentFile(File rolloverContentFile)
	{
		this.rolloverContentFile = rolloverContentFile;
	}

	public void setAssetName(String assetName)
	{
		this.assetName = assetName;
	}
}
