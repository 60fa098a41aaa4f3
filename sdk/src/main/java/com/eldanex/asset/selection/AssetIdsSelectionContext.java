package com.eldanex.asset.selection;

import com.eldanex.entity.TeamsIdentifier;
import java.util.List;

/**
 * The asset ids selection context of com.eldanex.asset.selection (the members its callers use).
 */
public class AssetIdsSelectionContext extends SelectionContext
{
	private static final long serialVersionUID = 1L;

	private List<TeamsIdentifier> assetIds;

	public List<TeamsIdentifier> getAssetIds()
	{
		return assetIds;
	}

	public void setAssetIds(List<TeamsIdentifier> assetIds)
	{
		this.assetIds = assetIds;
	}

}
