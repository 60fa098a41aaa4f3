package com.eldanex.asset;

import java.io.Serializable;
import java.util.List;

/**
 * The duplicate check request criteria of com.eldanex.asset (the members its callers use).
 */
public class DuplicateCheckRequestCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String assetNameList;
	private String uoiType;
	private String boundary;

	public String getAssetNameList()
	{
		return assetNameList;
	}

	public void setAssetNameList(String assetNameList)
	{
		this.assetNameList = assetNameList;
	}

	public String getUoiType()
	{
		return uoiType;
	}

	public void setUoiType(String uoiType)
	{
		this.uoiType = uoiType;
	}

	public String getBoundary()
	{
		return boundary;
	}

	public void setBoundary(String boundary)
	{
		this.boundary = boundary;
	}

}
