/*
 * Collects what one transformation job needs: which transformer runs, the content and working
 * directory it runs on, the mime type and transformation id, and the identifiers of the job
 * hierarchy it belongs to. The five-argument constructor sets only those core fields. The job
 * identifiers, output files, flags and rename map stay null or false until their setters are
 * called. Every setter stores its value as given, with no copying of the map or the files.
 */
package com.eldanex.transformer;

import com.eldanex.content.ContentData;
import com.eldanex.entity.TeamsIdentifier;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

/**
 * What a transformation job works on: the transformer, the content and working directory, and the job it belongs to (serialized to JSON while the job runs).
 */
public class TransformationJobData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier transformerId;
	private ContentData transformContent;
	private File workingDir;
	private String mimeType;
	/**
	 * Primitive long, so it reads 0 when the object is built with the no-argument constructor.
	 */
	private long transformationId;
	/**
	 * Enum form of the transformer type; TransformationJobDetails keeps the same kind of value as
	 * a String.
	 */
	private TransformerConstants.TRANSFORMER_TYPE transformerType;
	private String jobType;
	/**
	 * Boxed ids, so null means the job instance, framework job or sub-job has not been set.
	 */
	private Long jobInstanceId;
	private Long otmmJobId;
	private Long subJobId;
	private String parentJobName;
	private String baseFileName;
	private String transformationSubDirectory;
	/**
	 * Null until set; neither constructor fills the preview or thumbnail file.
	 */
	private File previewFile;
	private File thumbnailFile;
	/**
	 * Both flags default to false, so a newly built object reports that the chain does not
	 * continue until setContinueTransformationChain(true) is called.
	 */
	private boolean master;
	private boolean continueTransformationChain;
	/**
	 * Held by reference, so changes made to the map after setOriginalToRenamedFiles are seen
	 * through the getter.
	 */
	private Map<String, String> originalToRenamedFiles;

	public TransformationJobData()
	{
	}

	/**
	 * workingDir is taken as given; nothing here checks that it exists or creates it.
	 */
	public TransformationJobData(TeamsIdentifier transformerId, ContentData transformContent, File workingDir, String mimeType, long transformationId)
	{
		this.transformerId = transformerId;
		this.transformContent = transformContent;
		this.workingDir = workingDir;
		this.mimeType = mimeType;
		this.transformationId = transformationId;
	}

	public TeamsIdentifier getTransformerId()
	{
		return transformerId;
	}

	public void setTransformerId(TeamsIdentifier transformerId)
	{
		this.transformerId = transformerId;
	}

	public ContentData getTransformContent()
	{
		return transformContent;
	}

	public void setTransformContent(ContentData transformContent)
	{
		this.transformContent = transformContent;
	}

	public File getWorkingDir()
	{
		return workingDir;
	}

	public void setWorkingDir(File workingDir)
	{
		this.workingDir = workingDir;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getTransformationId()
	{
		return transformationId;
	}

	public void setTransformationId(long transformationId)
	{
		this.transformationId = transformationId;
	}

	public TransformerConstants.TRANSFORMER_TYPE getTransformerType()
	{
		return transformerType;
	}

	public void setTransformerType(TransformerConstants.TRANSFORMER_TYPE transformerType)
	{
		this.transformerType = transformerType;
	}

	public String getJobType()
	{
		return jobType;
	}

	public void setJobType(String jobType)
	{
		this.jobType = jobType;
	}

	public Long getJobInstanceId()
	{
		return jobInstanceId;
	}

	public void setJobInstanceId(Long jobInstanceId)
	{
		this.jobInstanceId = jobInstanceId;
	}

	public Long getOtmmJobId()
	{
		return otmmJobId;
	}

	public void setOtmmJobId(Long otmmJobId)
	{
		this.otmmJobId = otmmJobId;
	}

	public Long getSubJobId()
	{
		return subJobId;
	}

	public void setSubJobId(Long subJobId)
	{
		this.subJobId = subJobId;
	}

	public String getParentJobName()
	{
		return parentJobName;
	}

	public void setParentJobName(String parentJobName)
	{
		this.parentJobName = parentJobName;
	}

	public String getBaseFileName()
	{
		return baseFileName;
	}

	public void setBaseFileName(String baseFileName)
	{
		this.baseFileName = baseFileName;
	}

	public String getTransformationSubDirectory()
	{
		return transformationSubDirectory;
	}

	public void setTransformationSubDirectory(String transformationSubDirectory)
	{
		this.transformationSubDirectory = transformationSubDirectory;
	}

	public File getPreviewFile()
	{
		return previewFile;
	}

	public void setPreviewFile(File previewFile)
	{
		this.previewFile = previewFile;
	}

	public File getThumbnailFile()
	{
		return thumbnailFile;
	}

	public void setThumbnailFile(File thumbnailFile)
	{
		this.thumbnailFile = thumbnailFile;
	}

	public boolean isMaster()
	{
		return master;
	}

	public void setMaster(boolean master)
	{
		this.master = master;
	}

	/**
	 * @return whether the next transformer of the chain runs after this one
	 */
	public boolean isContinueTransformationChain()
	{
		return continueTransformationChain;
	}

	public void setContinueTransformationChain(boolean continueTransformationChain)
	{
		this.continueTransformationChain = continueTransformationChain;
	}

	/**
	 * @return original file path to the name it was submitted under
	 */
	public Map<String, String> getOriginalToRenamedFiles()
	{
		return originalToRenamedFiles;
	}

	public void setOriginalToRenamedFiles(Map<String, String> originalToRenamedFiles)
	{
		this.originalToRenamedFiles = originalToRenamedFiles;
	}
}
