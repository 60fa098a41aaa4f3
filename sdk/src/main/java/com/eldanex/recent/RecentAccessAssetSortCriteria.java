package com.eldanex.recent;

import java.io.Serializable;
import java.util.Objects;

import com.eldanex.recent.RecentAccessConstants.RecentAccessSortField;
import com.eldanex.recent.RecentAccessConstants.RecentAccessSortOrder;

/**
 * One sort key of a list of recently accessed assets: the field and the order. Two criteria on the same field and
 * order are equal.
 */
public class RecentAccessAssetSortCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private RecentAccessSortField sortField;
	private RecentAccessSortOrder sortOrder;

	public RecentAccessAssetSortCriteria()
	{
	}

	public RecentAccessSortField getSortField()
	{
		return sortField;
	}

	public void setSortField(RecentAccessSortField sortField)
	{
		this.sortField = sortField;
	}

	public RecentAccessSortOrder getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(RecentAccessSortOrder sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof RecentAccessAssetSortCriteria))
		{
			return false;
		}
		RecentAccessAssetSortCriteria other = (RecentAccessAssetSortCriteria) obj;
		return sortField == other.sortField && sortOrder == other.sortOrder;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(sortField, sortOrder);
	}
}
