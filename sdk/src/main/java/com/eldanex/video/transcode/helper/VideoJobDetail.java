package com.eldanex.video.transcode.helper;

import com.eldanex.asset.AssetIdentifier;

import java.io.Serializable;
import java.util.Date;

/**
 * TODO
 */
public class VideoJobDetail implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetId;
	private Date importedDate;
	private String importedUser;
	private String name;

	public void setAssetId(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public void setImportedDate(Date importedDate)
	{
		this.importedDate = importedDate;
	}

	public void setImportedUser(String importedUser)
	{
		this.importedUser = importedUser;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
