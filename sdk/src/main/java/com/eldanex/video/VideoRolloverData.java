package com.eldanex.video;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.io.File;

/**
 * TODO
 */
public class VideoRolloverData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier assetId;
	private File rolloverContentFile;
	private String assetName;

	public TeamsIdentifier getAssetId()
	{
		return assetId;
	}

	public void setAssetId(TeamsIdentifier assetId)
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
