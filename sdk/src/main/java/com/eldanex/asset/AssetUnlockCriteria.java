package com.eldanex.asset;

import java.io.Serializable;
import java.util.List;

import com.eldanex.asset.selection.SelectionContext;

/**
 * Which assets to unlock: given by id or by a selection context, and whether assets that other users
 * locked are unlocked too (for those allowed to).
 */
public class AssetUnlockCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Whether the assets are given by their ids or by a selection context. */
	public static enum UNLOCK_CRITIERIA { ASSET_IDS, SELECTION_CONTEXT }

	private UNLOCK_CRITIERIA unlock_criteria;
	private List<AssetIdentifier> assetIdList;
	private SelectionContext selectionContext;
	private boolean unLockAssetsLockedByOtherUsers;

	public AssetUnlockCriteria()
	{
	}

	public UNLOCK_CRITIERIA getunlock_criteria()
	{
		return unlock_criteria;
	}

	public void setunlock_criteria(UNLOCK_CRITIERIA unlock_criteria)
	{
		this.unlock_criteria = unlock_criteria;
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

	public boolean isUnLockAssetsLockedByOtherUsers()
	{
		return unLockAssetsLockedByOtherUsers;
	}

	public void setUnLockAssetsLockedByOtherUsers(boolean unLockAssetsLockedByOtherUsers)
	{
		this.unLockAssetsLockedByOtherUsers = unLockAssetsLockedByOtherUsers;
	}
}
