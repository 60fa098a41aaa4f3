/*
 * Serializable error for one element of a review job operation: the element's id and a list of
 * ERROR reasons. ReviewJobResult.appendError creates one per element and adds each reason to the
 * list that getReasons returns.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The reasons why one element (asset, user, quick list) of a review job operation failed.
 */
public class ReviewJobError implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	/**
	 * Starts as an empty list, so getReasons().add works on a new instance without a null check.
	 */
	private List<ReviewJobConstants.ERROR> reasons = new ArrayList<ReviewJobConstants.ERROR>();

	public ReviewJobError()
	{
	}

	public ReviewJobError(TeamsIdentifier id)
	{
		this.id = id;
	}

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
	{
		this.id = id;
	}

	public List<ReviewJobConstants.ERROR> getReasons()
	{
		return reasons;
	}

	/**
	 * Replaces the list outright; after setReasons(null), getReasons returns null, and
	 * ReviewJobResult.appendError fails on its add.
	 */
	public void setReasons(List<ReviewJobConstants.ERROR> reasons)
	{
		this.reasons = reasons;
	}
}
