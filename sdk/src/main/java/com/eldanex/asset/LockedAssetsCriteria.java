package com.eldanex.asset;

import java.io.Serializable;

/**
 * The locked assets criteria of com.eldanex.asset (the members its callers use).
 */
public class LockedAssetsCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean allowedToViewOtherUserLockedAssets;

	public void setAllowedToViewOtherUserLockedAssets(boolean allowedToViewOtherUserLockedAssets)
	{
		this.allowedToViewOtherUserLockedAssets = allowedToViewOtherUserLockedAssets;
	}

	// TODO callers also use: method validate()
}
