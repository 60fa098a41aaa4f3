/*
 * Returned by retrieveTaskListByCriteria: the tasks of the requested page together with a summary
 * of the full result.
 */
package com.eldanex.reviewjob;

import com.eldanex.common.CollectionSummary;
import java.io.Serializable;
import java.util.List;

/**
 * A page of review job tasks with the summary of the whole result.
 */
public class ReviewJobTaskList implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both fields start null and are stored by reference; an empty page and a null list are
	 * different states that a reader should handle.
	 */
	private List<ReviewJobTask> reviewTaskList;
	private CollectionSummary collectionSummary;

	public List<ReviewJobTask> getReviewTaskList()
	{
		return reviewTaskList;
	}

	public void setReviewTaskList(List<ReviewJobTask> reviewTaskList)
	{
		this.reviewTaskList = reviewTaskList;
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
