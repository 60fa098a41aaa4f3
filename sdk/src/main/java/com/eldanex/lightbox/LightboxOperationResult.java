package com.eldanex.lightbox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.eldanex.asset.AssetIdentifier;

/**
 * The outcome of adding assets to or removing them from a lightbox: the lightbox, the assets the
 * operation applied to, and for each refused asset the reasons.
 */
public class LightboxOperationResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Lightbox lightbox;
	private List<LightboxError> errorList = new ArrayList<LightboxError>();
	private List<AssetIdentifier> validAssetIds = new ArrayList<AssetIdentifier>();

	public Lightbox getLightbox()
	{
		return lightbox;
	}

	public void setLightbox(Lightbox lightbox)
	{
		this.lightbox = lightbox;
	}

	public List<LightboxError> getErrorList()
	{
		return errorList;
	}

	public void setErrorList(List<LightboxError> errorList)
	{
		this.errorList = errorList;
	}

	public List<AssetIdentifier> getValidAssetIds()
	{
		return validAssetIds;
	}

	public void setValidAssetIds(List<AssetIdentifier> validAssetIds)
	{
		this.validAssetIds = validAssetIds;
	}

	/**
	 * Records an asset the operation applied to.
	 */
	public void addValidAssetId(AssetIdentifier assetId)
	{
		if (validAssetIds == null)
		{
			validAssetIds = new ArrayList<AssetIdentifier>();
		}
		validAssetIds.add(assetId);
	}

	/**
	 * Records why an asset was refused; reasons for the same asset are kept together in one error.
	 */
	public void appendError(AssetIdentifier assetId, LightboxConstants.ERROR reason)
	{
		if (errorList == null)
		{
			errorList = new ArrayList<LightboxError>();
		}
		for (LightboxError error : errorList)
		{
			if (error.getId() != null && error.getId().equalsId(assetId))
			{
				error.getReasons().add(reason);
				return;
			}
		}
		LightboxError error = new LightboxError();
		error.setId(assetId);
		List<LightboxConstants.ERROR> reasons = new ArrayList<LightboxConstants.ERROR>();
		reasons.add(reason);
		error.setReasons(reasons);
		errorList.add(error);
	}
}
