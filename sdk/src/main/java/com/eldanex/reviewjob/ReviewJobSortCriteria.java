/*
 * Holds one sort field and a direction flag for review job lists, in the form
 * getAssetReviewJobHistory takes them.
 */
package com.eldanex.reviewjob;

import java.io.Serializable;

/**
 * How review jobs are sorted.
 */
public class ReviewJobSortCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ReviewJobSortField sortField;
	/**
	 * A plain boolean, so a new criteria has false; which direction true selects is decided by the
	 * code that reads it.
	 */
	private boolean sortOrder;

	/** The fields review jobs sort on. */
	public enum ReviewJobSortField
	{
		NAME, DESCRIPTION, DUE_DATE, CREATE_DATE, STATUS, TYPE, PRIORITY, FOLDER_NAME, INITIATOR_USER_NAME
	}

	public ReviewJobSortField getSortField()
	{
		return sortField;
	}

	public void setSortField(ReviewJobSortField sortField)
	{
		this.sortField = sortField;
	}

	public boolean getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(boolean sortOrder)
	{
		this.sortOrder = sortOrder;
	}
}
