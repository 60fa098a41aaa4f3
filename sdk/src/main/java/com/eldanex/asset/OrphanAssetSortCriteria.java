/*
 * Pairs a sort field with a sort order, both enum types from AssetConstants, for listing orphan
 * assets. Neither has a default, so both stay null until set and any reader must handle null.
 */
package com.eldanex.asset;

import com.eldanex.asset.AssetConstants.OrphanAssetSortField;
import com.eldanex.asset.AssetConstants.OrphanAssetSortOrder;
import java.io.Serializable;

/**
 * The orphan asset sort criteria of com.eldanex.asset (the members its callers use).
 */
public class OrphanAssetSortCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private OrphanAssetSortOrder sortOrder;
	private OrphanAssetSortField sortField;

	public OrphanAssetSortOrder getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(OrphanAssetSortOrder sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	public OrphanAssetSortField getSortField()
	{
		return sortField;
	}

	public void setSortField(OrphanAssetSortField sortField)
	{
		this.sortField = sortField;
	}

}
