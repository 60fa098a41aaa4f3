package com.eldanex.video;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.List;

/**
 * TODO
 */
public class VideoConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String additionalProperties;
	private AssetIdentifier assetId;
	private String jobInstanceId;
	private String jobType;
	private List<String> srcFileNames;
	private String transcodeJob;
	private String userId;
	private Object /*?*/ originalToRenamedFiles;
	private String otmmJobId;
	private String parentJobName;
	private Long subJobId;
	private TeamsIdentifier transformerInstanceId;
	private VideoData videoData;

	public String getAdditionalProperties()
	{
		return additionalProperties;
	}

	public void setAdditionalProperties(String additionalProperties)
	{
		this.additionalProperties = additionalProperties;
	}

	public AssetIdentifier getAssetId()
	{
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public String getJobInstanceId()
	{
		return jobInstanceId;
	}

	public void setJobInstanceId(String jobInstanceId)
	{
		this.jobInstanceId = jobInstanceId;
	}

	public String getJobType()
	{
		return jobType;
	}

	public void setJobType(String jobType)
	{
		this.jobType = jobType;
	}

	public List<String> getSrcFileNames()
	{
		return srcFileNames;
	}

	public void setSrcFileNames(List<String> srcFileNames)
	{
		this.srcFileNames = srcFileNames;
	}

	public String getTranscodeJob()
	{
		return transcodeJob;
	}

	public void setTranscodeJob(String transcodeJob)
	{
		this.transcodeJob = transcodeJob;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public void setOriginalToRenamedFiles(Object /*?*/ originalToRenamedFiles)
	{
		this.originalToRenamedFiles = originalToRenamedFiles;
	}

	public void setOtmmJobId(String otmmJobId)
	{
		this.otmmJobId = otmmJobId;
	}

	public void setParentJobName(String parentJobName)
	{
		this.parentJobName = parentJobName;
	}

	public void setSubJobId(Long subJobId)
	{
		this.subJobId = subJobId;
	}

	public void setTransformerInstanceId(TeamsIdentifier transformerInstanceId)
	{
		this.transformerInstanceId = transformerInstanceId;
	}

	public void setVideoData(VideoData videoData)
	{
		this.videoData = videoData;
	}
}
