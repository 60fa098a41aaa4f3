/*
 * Bundles a list of CreativeReview with a CollectionSummary; the two are set separately, so
 * nothing here keeps the summary consistent with the list's size.
 */
package com.eldanex.creativereview;

import com.eldanex.common.CollectionSummary;
import java.io.Serializable;
import java.util.List;

/**
 * A page of creative reviews with the summary of the whole result.
 */
public class ReviewList implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stored by reference; a null list is allowed and is what a new object holds.
	 */
	private List<CreativeReview> reviews;
	private CollectionSummary reviewCollectionSummary;

	public List<CreativeReview> getReviews()
	{
		return reviews;
	}

	public void setReviews(List<CreativeReview> reviews)
	{
		this.reviews = reviews;
	}

	public CollectionSummary getReviewCollectionSummary()
	{
		return reviewCollectionSummary;
	}

	public void setReviewCollectionSummary(CollectionSummary reviewCollectionSummary)
	{
		this.reviewCollectionSummary = reviewCollectionSummary;
	}
}
