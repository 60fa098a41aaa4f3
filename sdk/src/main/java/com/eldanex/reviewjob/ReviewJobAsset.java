/*
 * Ties a review job to one asset by its original id, recording when it was added, which version, a
 * description for the job and whether it counts as new.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * An asset of a review job, kept by its original (version-independent) id.
 */
public class ReviewJobAsset implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier reviewJobId;
	private TeamsIdentifier originalId;
	private Date dateAdded;
	/**
	 * A primitive int, so 0 until set; an unset version cannot be told apart from a stored 0.
	 */
	private int version;
	private String assetJobDescription;
	private boolean newAsset;

	public TeamsIdentifier getReviewJobId()
	{
		return reviewJobId;
	}

	public void setReviewJobId(TeamsIdentifier reviewJobId)
	{
		this.reviewJobId = reviewJobId;
	}

	public TeamsIdentifier getOriginalId()
	{
		return originalId;
	}

	public void setOriginalId(TeamsIdentifier originalId)
	{
		this.originalId = originalId;
	}

	public Date getDateAdded()
	{
		return dateAdded;
	}

	public void setDateAdded(Date dateAdded)
	{
		this.dateAdded = dateAdded;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public String getAssetJobDescription()
	{
		return assetJobDescription;
	}

	public void setAssetJobDescription(String assetJobDescription)
	{
		this.assetJobDescription = assetJobDescription;
	}

	/**
	 * Uses the is prefix, unlike the get-prefixed booleans of ReviewJob, so the bean property is
	 * newAsset.
	 */
	public boolean isNewAsset()
	{
		return newAsset;
	}

	public void setNewAsset(boolean newAsset)
	{
		this.newAsset = newAsset;
	}
}
