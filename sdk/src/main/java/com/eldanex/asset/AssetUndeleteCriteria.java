package com.eldanex.asset;

import java.io.Serializable;
import java.util.List;

import com.eldanex.asset.selection.SelectionContext;

/**
 * Which deleted assets to restore: given by id or by a selection context, and whether assets that
 * other users deleted are restored too (for those allowed to).
 */
public class AssetUndeleteCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Whether the assets are given by their ids or by a selection context. */
	public static enum UNDELETE_CRITIERIA { ASSET_IDS, SELECTION_CONTEXT }

	private UNDELETE_CRITIERIA criteria;
	private List<AssetIdentifier> assetIdList;
	private SelectionContext selectionContext;
	private boolean undeleteAssetsDeletedByOtherUsers;

	public AssetUndeleteCriteria()
	{
	}

	public UNDELETE_CRITIERIA getCriteria()
	{
		return criteria;
	}

	public void setCriteria(UNDELETE_CRITIERIA criteria)
	{
		this.criteria = criteria;
	}

	public List<AssetIdentifier> getAssetIdList()
	{
		return assetIdList;
	}

	public void setAssetIdList(List<AssetIdentifier> assetIdList)
	{
		this.assetIdList = assetIdList;
	}

	public SelectionContext getSelectionContext()
	{
		return selectionContext;
	}

	public void setSelectionContext(SelectionContext selectionContext)
	{
		this.selectionContext = selectionContext;
	}

	public boolean isUndeleteAssetsDeletedByOtherUsers()
	{
		return undeleteAssetsDeletedByOtherUsers;
	}

	public void setUndeleteAssetsDeletedByOtherUsers(boolean undeleteAssetsDeletedByOtherUsers)
	{
		this.undeleteAssetsDeletedByOtherUsers = undeleteAssetsDeletedByOtherUsers;
	}
}
