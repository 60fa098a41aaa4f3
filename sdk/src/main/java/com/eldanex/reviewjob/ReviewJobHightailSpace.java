/*
 * Serializable record of a review job's space: a String space id, the review job's
 * TeamsIdentifier, a name and a URL. All four start null and pass through plain accessors.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * The Hightail space of a review job.
 */
public class ReviewJobHightailSpace implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A plain String id, unlike reviewJobId, which is a TeamsIdentifier; the two are set
	 * separately and nothing ties them together.
	 */
	private String id;
	private TeamsIdentifier reviewJobId;
	private String name;
	private String url;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public TeamsIdentifier getReviewJobId()
	{
		return reviewJobId;
	}

	public void setReviewJobId(TeamsIdentifier reviewJobId)
	{
		this.reviewJobId = reviewJobId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
}
