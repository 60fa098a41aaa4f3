package com.eldanex.video;

import com.eldanex.asset.imprt.AssetImportResult;

import java.io.Serializable;

/**
 * The result of submitting a video import job: the result of the asset import it started.
 */
public class VideoAssetImportResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetImportResult assetImportResult;

	public VideoAssetImportResult(AssetImportResult assetImportResult)
	{
		this.assetImportResult = assetImportResult;
	}

	public AssetImportResult getAssetImportResult()
	{
		return assetImportResult;
	}
}
