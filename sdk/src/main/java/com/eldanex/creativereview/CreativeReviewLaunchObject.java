package com.eldanex.creativereview;

import java.io.Serializable;

/**
 * What a client needs to open a review session on assets: the session's URL.
 */
public class CreativeReviewLaunchObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String reviewURL;

	public String getReviewURL()
	{
		return reviewURL;
	}

	public void setReviewURL(String reviewURL)
	{
		this.reviewURL = reviewURL;
	}
}
