/*
 * Holds the state passed between the steps of an asynchronous content restore. Every field is a
 * plain property with no checks, except additionalInfo, whose setter converts the value to a
 * Serializable so the field can be serialized with the object.
 */
package com.eldanex.content;

import java.io.Serializable;
import com.eldanex.content.ContentData.ContentDataSource;
import java.io.File;
import com.eldanex.entity.TeamsIdentifier;

/**
 * State of an asynchronous content restore: the content manager's own restore data, where the content
 * goes and in which form, and the last status seen.
 */
public class AsyncContentData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private File destinationFile;
	private ContentDataSource requestedDataFormat;
	private ContentDataRequest contentDataRequest;
	private ContentStatus contentStatus;
	private TeamsIdentifier contentManagerId;
	/**
	 * Declared Serializable even though its accessors use Object; see setAdditionalInfo.
	 */
	private Serializable additionalInfo;

	public AsyncContentData()
	{
	}

	/**
	 * Restore data as the content manager returned it (kept if it is serializable).
	 */
	public AsyncContentData(Object additionalInfo)
	{
		// Goes through the setter so that the constructor argument gets the same Serializable
		// conversion.
		setAdditionalInfo(additionalInfo);
	}

	public File getDestinationFile()
	{
		return destinationFile;
	}

	public void setDestinationFile(File destinationFile)
	{
		this.destinationFile = destinationFile;
	}

	public ContentDataSource getRequestedDataFormat()
	{
		return requestedDataFormat;
	}

	public void setRequestedDataFormat(ContentDataSource requestedDataFormat)
	{
		this.requestedDataFormat = requestedDataFormat;
	}

	public ContentDataRequest getContentDataRequest()
	{
		return contentDataRequest;
	}

	public void setContentDataRequest(ContentDataRequest contentDataRequest)
	{
		this.contentDataRequest = contentDataRequest;
	}

	public ContentStatus getContentStatus()
	{
		return contentStatus;
	}

	public void setContentStatus(ContentStatus contentStatus)
	{
		this.contentStatus = contentStatus;
	}

	public TeamsIdentifier getContentManagerId()
	{
		return contentManagerId;
	}

	public void setContentManagerId(TeamsIdentifier contentManagerId)
	{
		this.contentManagerId = contentManagerId;
	}

	public Object getAdditionalInfo()
	{
		return additionalInfo;
	}

	public void setAdditionalInfo(Object additionalInfo)
	{
		// A Serializable value is kept as is, null stays null, and anything else is replaced by
		// its String.valueOf text; for example, a non-serializable object whose toString gives
		// "job-7" is stored as "job-7", so getAdditionalInfo may return a String instead of the
		// original object.
		this.additionalInfo = additionalInfo instanceof Serializable ? (Serializable) additionalInfo : (additionalInfo == null ? null : String.valueOf(additionalInfo));
	}

}
