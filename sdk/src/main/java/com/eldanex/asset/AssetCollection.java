package com.eldanex.asset;

import java.io.Serializable;
import java.util.List;

/**
 * The asset collection of com.eldanex.asset (the members its callers use).
 */
public class AssetCollection implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<Asset> assets;

	public List<Asset> getAssets()
	{
		return assets;
	}

	public void setAssets(List<Asset> assets)
	{
		this.assets = assets;
	}

}
