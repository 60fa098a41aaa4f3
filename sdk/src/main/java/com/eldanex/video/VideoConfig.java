/*
 * Serializable parameter bag for submitting a video transcode, grouping the asset identifier,
 * source file names, user, several job identifiers, the transformer instance, the VideoData and a
 * staged file path. It has only the default constructor and plain accessors, so every field is
 * null until set and nothing is checked; lists, maps and VideoData are stored by reference.
 */
package com.eldanex.video;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * What a video transcode is submitted with: the asset, its source files, the user, the job (instance, type, OTMM job, sub job, parent job name), the transformer instance, the video data and additional properties ("Name=value" pairs such as TargetPath=<working directory>).
 */
public class VideoConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * One string rather than a map; splitting its Name=value pairs is left to the code that reads
	 * it.
	 */
	private String additionalProperties;
	private AssetIdentifier assetId;
	/**
	 * Job identifiers here are strings, except subJobId, which is a Long.
	 */
	private String jobInstanceId;
	private String jobType;
	private List<String> srcFileNames;
	private String transcodeJob;
	private String userId;
	/**
	 * String-to-string map stored by reference; this class neither fills nor reads it.
	 */
	private Map<String, String> originalToRenamedFiles;
	private String otmmJobId;
	private String parentJobName;
	/**
	 * Boxed, so it can be null where a primitive could not; unboxing a null value throws
	 * NullPointerException.
	 */
	private Long subJobId;
	/**
	 * A TeamsIdentifier, unlike the string job identifiers above.
	 */
	private TeamsIdentifier transformerInstanceId;
	private VideoData videoData;
	/**
	 * Set on its own, apart from srcFileNames; nothing here keeps the two consistent.
	 */
	private String filePath;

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

	public Map<String, String> getOriginalToRenamedFiles()
	{
		return originalToRenamedFiles;
	}

	public void setOriginalToRenamedFiles(Map<String, String> originalToRenamedFiles)
	{
		this.originalToRenamedFiles = originalToRenamedFiles;
	}

	public String getOtmmJobId()
	{
		return otmmJobId;
	}

	public void setOtmmJobId(String otmmJobId)
	{
		this.otmmJobId = otmmJobId;
	}

	public String getParentJobName()
	{
		return parentJobName;
	}

	public void setParentJobName(String parentJobName)
	{
		this.parentJobName = parentJobName;
	}

	public Long getSubJobId()
	{
		return subJobId;
	}

	public void setSubJobId(Long subJobId)
	{
		this.subJobId = subJobId;
	}

	public TeamsIdentifier getTransformerInstanceId()
	{
		return transformerInstanceId;
	}

	public void setTransformerInstanceId(TeamsIdentifier transformerInstanceId)
	{
		this.transformerInstanceId = transformerInstanceId;
	}

	public VideoData getVideoData()
	{
		return videoData;
	}

	public void setVideoData(VideoData videoData)
	{
		this.videoData = videoData;
	}

	/**
	 * @return the path of the staged video file
	 */
	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}
}
