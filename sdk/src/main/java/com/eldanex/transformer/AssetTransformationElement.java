/*
 * Carries one asset's identifier and the locations of its content files as a serializable bean. A
 * caller fills it through the setters after the no-argument constructor, and a transformation
 * reads the values back through the getters. The setters store what they are given without checks,
 * so every field stays null until it is set.
 */
package com.eldanex.transformer;

import com.eldanex.asset.AssetIdentifier;

import java.io.Serializable;

/**
 * The content files of one asset handed to an asset-level transformation.
 */
public class AssetTransformationElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetId;
	/**
	 * Stored as a plain string; nothing here joins it with the file paths below or checks that the
	 * directory exists.
	 */
	private String rootContentDirectory;
	private String masterContentFilePath;
	private String previewContentFilePath;
	private String thumbnailContentFilePath;

	public AssetTransformationElement()
	{
	}

	public AssetIdentifier getAssetId()
	{
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public String getRootContentDirectory()
	{
		return rootContentDirectory;
	}

	public void setRootContentDirectory(String rootContentDirectory)
	{
		this.rootContentDirectory = rootContentDirectory;
	}

	public String getMasterContentFilePath()
	{
		return masterContentFilePath;
	}

	public void setMasterContentFilePath(String masterContentFilePath)
	{
		this.masterContentFilePath = masterContentFilePath;
	}

	public String getPreviewContentFilePath()
	{
		return previewContentFilePath;
	}

	public void setPreviewContentFilePath(String previewContentFilePath)
	{
		this.previewContentFilePath = previewContentFilePath;
	}

	public String getThumbnailContentFilePath()
	{
		return thumbnailContentFilePath;
	}

	public void setThumbnailContentFilePath(String thumbnailContentFilePath)
	{
		this.thumbnailContentFilePath = thumbnailContentFilePath;
	}
}
