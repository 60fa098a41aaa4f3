/*
 * Holds one operation's outcome as plain strings plus a list of Rendition objects, and is the
 * element type of TransformationJobResponse.operationResults. The tag lets a result be matched to
 * the BaseTransformationParams tag that requested it. The status here is a plain String, while the
 * job-level status is a TransformationStatus object.
 */
package com.eldanex.dmts;

import java.io.Serializable;
import java.util.List;

/**
 * The result of one DMTS operation: status, the tag of the operation, the files and text it produced.
 */
public class TransformationResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String tag;
	private String status;
	private String message;
	private String resultFile;
	private String text;
	/**
	 * Each Rendition carries only an href.
	 */
	private List<Rendition> renditions;

	public TransformationResult()
	{
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getResultFile()
	{
		return resultFile;
	}

	public void setResultFile(String resultFile)
	{
		this.resultFile = resultFile;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public List<Rendition> getRenditions()
	{
		return renditions;
	}

	public void setRenditions(List<Rendition> renditions)
	{
		this.renditions = renditions;
	}
}
