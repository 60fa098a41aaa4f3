package com.eldanex.asset;

import java.io.Serializable;
import java.util.List;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * Which locked assets to list: by lock owner (name part), by asset ids or by asset name (part), with
 * the sort options and whether the caller may see assets that other users locked.
 */
public class LockedAssetsCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** What the criteria select by. */
	public static enum CRITERIA_MODE
	{
		LOCK_OWNER, ASSET_IDS, ASSET_NAME
	}

	private CRITERIA_MODE criteriaMode;
	private String lockOwner;
	private String assetName;
	private List<AssetIdentifier> assetIds;
	private boolean allowedToViewOtherUserLockedAssets;
	private LockedAssetsSortOptions lockedAssetsSortOptions;

	public CRITERIA_MODE getCriteriaMode()
	{
		return criteriaMode;
	}

	public void setCriteriaMode(CRITERIA_MODE criteriaMode)
	{
		this.criteriaMode = criteriaMode;
	}

	public String getLockOwner()
	{
		return lockOwner;
	}

	public void setLockOwner(String lockOwner)
	{
		this.lockOwner = lockOwner;
	}

	public String getAssetName()
	{
		return assetName;
	}

	public void setAssetName(String assetName)
	{
		this.assetName = assetName;
	}

	public List<AssetIdentifier> getAssetIds()
	{
		return assetIds;
	}

	public void setAssetIds(List<AssetIdentifier> assetIds)
	{
		this.assetIds = assetIds;
	}

	public boolean isAllowedToViewOtherUserLockedAssets()
	{
		return allowedToViewOtherUserLockedAssets;
	}

	public void setAllowedToViewOtherUserLockedAssets(boolean allowedToViewOtherUserLockedAssets)
	{
		this.allowedToViewOtherUserLockedAssets = allowedToViewOtherUserLockedAssets;
	}

	public LockedAssetsSortOptions getLockedAssetsSortOptions()
	{
		return lockedAssetsSortOptions;
	}

	public void setLockedAssetsSortOptions(LockedAssetsSortOptions lockedAssetsSortOptions)
	{
		this.lockedAssetsSortOptions = lockedAssetsSortOptions;
	}

	/**
	 * Checks that a mode is set and that the value the mode selects by is given.
	 *
	 * @throws BaseTeamsException if the mode or its value is missing
	 */
	public void validate() throws BaseTeamsException
	{
		if (criteriaMode == null)
		{
			throw new BaseTeamsException("message.error.asset.locked-assets.criteria-mode-missing", "No criteria mode given for locked assets.");
		}
		switch (criteriaMode)
		{
			case LOCK_OWNER:
				if (lockOwner == null)
				{
					throw new BaseTeamsException("message.error.asset.locked-assets.lock-owner-missing", "No lock owner given for locked assets.");
				}
				break;
			case ASSET_NAME:
				if (assetName == null)
				{
					throw new BaseTeamsException("message.error.asset.locked-assets.asset-name-missing", "No asset name given for locked assets.");
				}
				break;
			case ASSET_IDS:
				if (assetIds == null)
				{
					throw new BaseTeamsException("message.error.asset.locked-assets.asset-ids-missing", "No asset ids given for locked assets.");
				}
				break;
			default:
				break;
		}
	}
}
