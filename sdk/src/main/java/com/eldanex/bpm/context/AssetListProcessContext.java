package com.eldanex.bpm.context;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.bpm.ProcessInstanceContext;
import java.util.List;

/**
 * A process context that works on a list of assets.
 */
public class AssetListProcessContext<C> extends ProcessInstanceContext
{

	private static final long serialVersionUID = 1L;

	private List<AssetIdentifier> assetIds;

	public List<AssetIdentifier> getAssetIds()
	{
		return assetIds;
	}

	public void setAssetIds(List<AssetIdentifier> assetIds)
	{
		this.assetIds = assetIds;
	}
}
