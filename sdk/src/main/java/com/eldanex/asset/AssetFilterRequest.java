package com.eldanex.asset;

import java.io.Serializable;

/**
 * The asset filter request of com.eldanex.asset (the members its callers use).
 */
public class AssetFilterRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean excludeDeletedAssets;

	public boolean isExcludeDeletedAssets()
	{
		return excludeDeletedAssets;
	}

	public void setExcludeDeletedAssets(boolean excludeDeletedAssets)
	{
		this.excludeDeletedAssets = excludeDeletedAssets;
	}

}
