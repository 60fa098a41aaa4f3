package com.eldanex.asset;

import java.io.Serializable;
import java.util.List;

/**
 * The asset unlock criteria of com.eldanex.asset (the members its callers use).
 */
public class AssetUnlockCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String unlock_criteria;
	private String assetIdList;
	private String selectionContext;
	private boolean unLockAssetsLockedByOtherUsers;

	public String getunlock_criteria()
	{
		return unlock_criteria;
	}

	public void setunlock_criteria(String unlock_criteria)
	{
		this.unlock_criteria = unlock_criteria;
	}

	public String getAssetIdList()
	{
		return assetIdList;
	}

	public void setAssetIdList(String assetIdList)
	{
		this.assetIdList = assetIdList;
	}

	public String getSelectionContext()
	{
		return selectionContext;
	}

	public void setSelectionContext(String selectionContext)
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

	/** UNLOCK_CRITIERIA values. */
	public static enum UNLOCK_CRITIERIA { ASSET_IDS, SELECTION_CONTEXT }

}
