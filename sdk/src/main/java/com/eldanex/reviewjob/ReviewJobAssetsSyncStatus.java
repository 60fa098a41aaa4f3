/*
 * Serializable record of one review job's asset sync state: the job id, the sync status, an
 * activity id and the time of the last update. Each field starts null and is read and written only
 * through plain accessors, with no checks or defaults.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * The state of the latest asset sync run of a Hightail review job.
 */
public class ReviewJobAssetsSyncStatus implements Serializable
{
	/**
	 * Fixed at 1, so Java serialization keeps treating stored or sent instances as this class
	 * until it is changed.
	 */
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier reviewJobId;
	private AssetsSyncStatus assetsSyncStatus;
	private Long activityId;
	private Date lastUpdated;

	public TeamsIdentifier getReviewJobId()
	{
		return reviewJobId;
	}

	public void setReviewJobId(TeamsIdentifier reviewJobId)
	{
		this.reviewJobId = reviewJobId;
	}

	public AssetsSyncStatus getAssetsSyncStatus()
	{
		return assetsSyncStatus;
	}

	public void setAssetsSyncStatus(AssetsSyncStatus assetsSyncStatus)
	{
		this.assetsSyncStatus = assetsSyncStatus;
	}

	public Long getActivityId()
	{
		return activityId;
	}

	public void setActivityId(Long activityId)
	{
		this.activityId = activityId;
	}

	public Date getLastUpdated()
	{
		// Returns the stored Date itself, so a caller that changes it also changes this status.
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated)
	{
		this.lastUpdated = lastUpdated;
	}
}
