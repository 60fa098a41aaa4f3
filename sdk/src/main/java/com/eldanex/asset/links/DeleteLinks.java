package com.eldanex.asset.links;

import java.io.Serializable;
import java.util.List;

import com.eldanex.asset.AssetIdentifier;

/**
 * A delete of links of the given assets, chosen by the mode (link ids or link types).
 */
public class DeleteLinks implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<AssetIdentifier> assetIdList;
	private DeleteLinksMode deleteLinksMode;

	public DeleteLinks()
	{
	}

	public List<AssetIdentifier> getAssetIdList()
	{
		return assetIdList;
	}

	public void setAssetIdList(List<AssetIdentifier> assetIdList)
	{
		this.assetIdList = assetIdList;
	}

	public DeleteLinksMode getDeleteLinksMode()
	{
		return deleteLinksMode;
	}

	public void setDeleteLinksMode(DeleteLinksMode deleteLinksMode)
	{
		this.deleteLinksMode = deleteLinksMode;
	}
}
