package com.eldanex.asset.links;

import java.io.Serializable;
import java.util.List;

/**
 * The delete links of com.eldanex.asset.links (the members its callers use).
 */
public class DeleteLinks implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String assetIdList;
	private String deleteLinksMode;

	public String getAssetIdList()
	{
		return assetIdList;
	}

	public void setAssetIdList(String assetIdList)
	{
		this.assetIdList = assetIdList;
	}

	public String getDeleteLinksMode()
	{
		return deleteLinksMode;
	}

	public void setDeleteLinksMode(String deleteLinksMode)
	{
		this.deleteLinksMode = deleteLinksMode;
	}

}
