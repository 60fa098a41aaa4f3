/*
 * A serializable job description assembled through setters. A FileData names the source, a
 * TransformationParamsList holds the operations in order, and two URL strings give the upload
 * target and the callback address. All fields start as null, and nothing here validates them.
 */
package com.eldanex.dmts;

import com.eldanex.dmts.TransformationParamsList;

import java.io.Serializable;

/**
 * A job for the media transformation service: the source file, the operations, where results are uploaded and where the service calls back.
 */
public class TransformationJobRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * TransformationJobResponse has a field of the same name.
	 */
	private String externalId;
	private FileData sourceFile;
	/**
	 * Each entry may be any BaseTransformationParams subclass, such as DeepZoomParams or
	 * TransformationParams, and the list keeps the order in which they were added.
	 */
	private TransformationParamsList operationParams;
	private String uploadUrl;
	private String callbackUrl;

	public TransformationJobRequest()
	{
	}

	public String getExternalId()
	{
		return externalId;
	}

	public void setExternalId(String externalId)
	{
		this.externalId = externalId;
	}

	public FileData getSourceFile()
	{
		return sourceFile;
	}

	public void setSourceFile(FileData sourceFile)
	{
		this.sourceFile = sourceFile;
	}

	public TransformationParamsList getOperationParams()
	{
		return operationParams;
	}

	public void setOperationParams(TransformationParamsList operationParams)
	{
		this.operationParams = operationParams;
	}

	public String getUploadUrl()
	{
		return uploadUrl;
	}

	public void setUploadUrl(String uploadUrl)
	{
		this.uploadUrl = uploadUrl;
	}

	public String getCallbackUrl()
	{
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl)
	{
		this.callbackUrl = callbackUrl;
	}
}
