package com.eldanex.asset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Which deleted assets to list (by name part, or by a comma-separated list of asset ids) and how to
 * sort them.
 */
public class AssetDeleteCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** What the criteria value holds. */
	public static enum DELETE_CRITIERIA_TYPE
	{
		ASSET_NAME, ASSET_IDS
	}

	/** The column deleted assets are sorted by. */
	public static enum SORT_BY
	{
		NAME, ID, CONTENT_TYPE, DATE_DELETED, DELETE_STATUS, DELETED_BY
	}

	/** The sort order. */
	public static enum SORT_ORDER
	{
		ASC, DESC
	}

	private DELETE_CRITIERIA_TYPE criteria;
	private String criteriaValue;
	private SORT_BY sortBy;
	private SORT_ORDER sortOrder;

	public AssetDeleteCriteria()
	{
	}

	public DELETE_CRITIERIA_TYPE getCriteria()
	{
		return criteria;
	}

	public void setCriteria(DELETE_CRITIERIA_TYPE criteria)
	{
		this.criteria = criteria;
	}

	/**
	 * A part of the asset name, or asset ids separated by commas.
	 */
	public String getCriteriaValue()
	{
		return criteriaValue;
	}

	public void setCriteriaValue(String criteriaValue)
	{
		this.criteriaValue = criteriaValue;
	}

	/**
	 * The asset ids of the criteria value (split at commas, trimmed, empty parts left out).
	 */
	public List<String> getAssetIdList()
	{
		List<String> ids = new ArrayList<String>();
		if (criteriaValue != null)
		{
			for (String id : criteriaValue.split(","))
			{
				if (!id.trim().isEmpty())
				{
					ids.add(id.trim());
				}
			}
		}
		return ids;
	}

	public SORT_BY getSortBy()
	{
		return sortBy;
	}

	public void setSortBy(SORT_BY sortBy)
	{
		this.sortBy = sortBy;
	}

	public SORT_ORDER getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(SORT_ORDER sortOrder)
	{
		this.sortOrder = sortOrder;
	}
}
