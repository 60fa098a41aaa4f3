package com.eldanex.asset;

import java.io.Serializable;
import java.util.List;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A check for objects that already carry one of the given names: in the whole system or in one
 * folder, for assets or for folders (UOI type).
 */
public class DuplicateCheckRequestCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Where names must be unique. */
	public static enum BOUNDARY
	{
		SYSTEM, FOLDER
	}

	private List<String> assetNameList;
	private UOIType uoiType;
	private BOUNDARY boundary;
	private TeamsIdentifier folderId;

	public List<String> getAssetNameList()
	{
		return assetNameList;
	}

	public void setAssetNameList(List<String> assetNameList)
	{
		this.assetNameList = assetNameList;
	}

	/**
	 * {@link UOIType#ASSET} or {@link UOIType#CONTAINER}.
	 */
	public UOIType getUoiType()
	{
		return uoiType;
	}

	public void setUoiType(UOIType uoiType)
	{
		this.uoiType = uoiType;
	}

	public BOUNDARY getBoundary()
	{
		return boundary;
	}

	public void setBoundary(BOUNDARY boundary)
	{
		this.boundary = boundary;
	}

	/**
	 * The folder searched when the boundary is {@link BOUNDARY#FOLDER}.
	 */
	public TeamsIdentifier getFolderId()
	{
		return folderId;
	}

	public void setFolderId(TeamsIdentifier folderId)
	{
		this.folderId = folderId;
	}
}
