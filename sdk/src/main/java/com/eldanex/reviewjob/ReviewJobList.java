/*
 * Serializable page of review jobs with a CollectionSummary, which the existing comment describes
 * as covering the whole result. Both fields start null and pass through plain accessors.
 */
package com.eldanex.reviewjob;

import com.eldanex.common.CollectionSummary;
import java.io.Serializable;
import java.util.List;

/**
 * A page of review jobs with the summary of the whole result.
 */
public class ReviewJobList implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; the list set by the caller is kept and returned by reference.
	 */
	private List<ReviewJob> reviewJobList;
	/**
	 * Stored separately from the list; nothing here checks that the summary matches the list's
	 * size.
	 */
	private CollectionSummary collectionSummary;

	public List<ReviewJob> getReviewJobList()
	{
		return reviewJobList;
	}

	public void setReviewJobList(List<ReviewJob> reviewJobList)
	{
		this.reviewJobList = reviewJobList;
	}

	public CollectionSummary getCollectionSummary()
	{
		return collectionSummary;
	}

	public void setCollectionSummary(CollectionSummary collectionSummary)
	{
		this.collectionSummary = collectionSummary;
	}
}
