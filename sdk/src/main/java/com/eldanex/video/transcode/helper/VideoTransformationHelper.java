package com.eldanex.video.transcode.helper;

import com.eldanex.content.ContentData;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.video.VideoConfig;

import java.io.File;

/**
 * Turns the configuration a video transcode was submitted with back into the transformation job data that transformers work on.
 */
public class VideoTransformationHelper
{
	/** The additional property that names the working (target) directory. */
	public static final String TARGET_PATH_PROPERTY = "TargetPath";

	private VideoTransformationHelper()
	{
	}

	/**
	 * @return the job data: transformer instance, the first source file as the content to transform, the working directory of the TargetPath property, and the job's instance, type, OTMM job, sub job, parent name and renamed files
	 */
	public static TransformationJobData getTranscodeJobDataFromVideoConfig(VideoConfig videoConfig)
	{
		TransformationJobData jobData = new TransformationJobData();
		jobData.setTransformerId(videoConfig.getTransformerInstanceId());
		if (videoConfig.getSrcFileNames() != null && !videoConfig.getSrcFileNames().isEmpty())
		{
			ContentData content = new ContentData();
			content.setFile(new File(videoConfig.getSrcFileNames().get(0)));
			jobData.setTransformContent(content);
		}
		String targetPath = getAdditionalProperty(videoConfig.getAdditionalProperties(), TARGET_PATH_PROPERTY);
		if (targetPath != null)
		{
			jobData.setWorkingDir(new File(targetPath));
		}
		jobData.setJobInstanceId(toLong(videoConfig.getJobInstanceId()));
		jobData.setOtmmJobId(toLong(videoConfig.getOtmmJobId()));
		jobData.setSubJobId(videoConfig.getSubJobId());
		jobData.setParentJobName(videoConfig.getParentJobName());
		jobData.setJobType(videoConfig.getJobType());
		jobData.setOriginalToRenamedFiles(videoConfig.getOriginalToRenamedFiles());
		return jobData;
	}

	/**
	 * @return the value of one "Name=value" pair of the properties (pairs separated by ';', ',' or new lines), or null
	 */
	public static String getAdditionalProperty(String properties, String name)
	{
		if (properties == null)
		{
			return null;
		}
		for (String pair : properties.split("[;,\\n]"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).trim().equalsIgnoreCase(name))
			{
				return pair.substring(eq + 1).trim();
			}
		}
		return null;
	}

	private static Long toLong(String value)
	{
		if (value == null)
		{
			return null;
		}
		try
		{
			return Long.valueOf(value.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
