/*
 * Carries a review id and two notification flags, each with a plain getter and setter and no
 * checks.
 */
package com.eldanex.creativereview;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * When the reviewers of a creative review are notified.
 */
public class CreativeReviewNotification implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier creativeReviewId;
	/**
	 * Both flags start true, so a newly built object asks for notices on new assets and on new
	 * versions. A caller filling it field by field must set a flag to false to turn it off.
	 */
	private boolean notifyWhenNewAsset = true;
	private boolean notifyWhenNewVersion = true;

	public TeamsIdentifier getCreativeReviewId()
	{
		return creativeReviewId;
	}

	public void setCreativeReviewId(TeamsIdentifier creativeReviewId)
	{
		this.creativeReviewId = creativeReviewId;
	}

	public boolean getNotifyWhenNewAsset()
	{
		return notifyWhenNewAsset;
	}

	public void setNotifyWhenNewAsset(boolean notifyWhenNewAsset)
	{
		this.notifyWhenNewAsset = notifyWhenNewAsset;
	}

	public boolean getNotifyWhenNewVersion()
	{
		return notifyWhenNewVersion;
	}

	public void setNotifyWhenNewVersion(boolean notifyWhenNewVersion)
	{
		this.notifyWhenNewVersion = notifyWhenNewVersion;
	}
}
