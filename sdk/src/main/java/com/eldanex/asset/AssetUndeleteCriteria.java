package com.eldanex.asset;

import java.io.Serializable;
import java.util.List;

/**
 * The asset undelete criteria of com.eldanex.asset (the members its callers use).
 */
public class AssetUndeleteCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean undeleteAssetsDeletedByOtherUsers;
	private String criteria;
	private String assetIdList;
	private String selectionContext;

	public boolean isUndeleteAssetsDeletedByOtherUsers()
	{
		return undeleteAssetsDeletedByOtherUsers;
	}

	public void setUndeleteAssetsDeletedByOtherUsers(boolean undeleteAssetsDeletedByOtherUsers)
	{
		this.undeleteAssetsDeletedByOtherUsers = undeleteAssetsDeletedByOtherUsers;
	}

	public String getCriteria()
	{
		return criteria;
	}

	public void setCriteria(String criteria)
	{
		this.criteria = criteria;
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

	/** UNDELETE_CRITIERIA values. */
	public static enum UNDELETE_CRITIERIA { ASSET_IDS, SELECTION_CONTEXT }

}
