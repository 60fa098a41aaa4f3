package com.eldanex.asset.selection;

import com.eldanex.entity.TeamsIdentifier;

/**
 * The review job selection context of com.eldanex.asset.selection (the members its callers use).
 */
public class ReviewJobSelectionContext extends SelectionContext
{
	private static final long serialVersionUID = 1L;

	private boolean includeAllVersions;

	private TeamsIdentifier taskId;
	private String sortField;
	private TeamsIdentifier reviewJobId;
	private boolean sortAscending;
	private ReviewJobAssetContentFilter contentFilter = ReviewJobAssetContentFilter.ALL;

	public TeamsIdentifier getTaskId()
	{
		return taskId;
	}

	public void setTaskId(TeamsIdentifier taskId)
	{
		this.taskId = taskId;
	}

	public String getSortField()
	{
		return sortField;
	}

	public void setSortField(String sortField)
	{
		this.sortField = sortField;
	}

	public TeamsIdentifier getReviewJobId()
	{
		return reviewJobId;
	}

	public void setReviewJobId(TeamsIdentifier reviewJobId)
	{
		this.reviewJobId = reviewJobId;
	}

	public boolean isSortAscending()
	{
		return sortAscending;
	}

	public void setSortAscending(boolean sortAscending)
	{
		this.sortAscending = sortAscending;
	}

	/** Which of the review job's assets are selected by content (all, only those with content, only those without). */
	public ReviewJobAssetContentFilter getContentFilter()
	{
		return contentFilter;
	}

	public void setContentFilter(ReviewJobAssetContentFilter contentFilter)
	{
		this.contentFilter = contentFilter;
	}

	/** ReviewJobAssetContentFilter values. */
	public static enum ReviewJobAssetContentFilter { NONE, ALL, CONTENT_ONLY, NO_CONTENT }

	/**
	 * Whether all versions of the review job's assets are selected (else only the versions in the review).
	 */
	public boolean includeAllVersions()
	{
		return includeAllVersions;
	}

	public void setIncludeAllVersions(boolean includeAllVersions)
	{
		this.includeAllVersions = includeAllVersions;
	}
}
