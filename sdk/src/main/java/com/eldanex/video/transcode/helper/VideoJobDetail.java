package com.eldanex.video.transcode.helper;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.video.VideoConstants;

import java.io.Serializable;
import java.util.Date;

/**
 * One video transcode job as listed: the asset (id, name, who imported it and when), the job id, its state and its error.
 */
public class VideoJobDetail implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetId;
	private Date importedDate;
	private String importedUser;
	private String name;
	private String errorDetail;
	private String jobId;
	private VideoConstants.VideoTranscodeStatus status;

	public void setAssetId(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public void setImportedDate(Date importedDate)
	{
		this.importedDate = importedDate;
	}

	public void setImportedUser(String importedUser)
	{
		this.importedUser = importedUser;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setErrorDetail(String errorDetail)
	{
		this.errorDetail = errorDetail;
	}

	public void setJobId(String jobId)
	{
		this.jobId = jobId;
	}

	public void setStatus(VideoConstants.VideoTranscodeStatus status)
	{
		this.status = status;
	}
}
