package com.eldanex.content;

import java.io.Serializable;
import com.eldanex.content.ContentData.ContentDataSource;
import java.io.File;

/**
 * The async content data of com.eldanex.content (the members its callers use).
 */
public class AsyncContentData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private File destinationFile;
	private ContentDataSource requestedDataFormat;
	private ContentDataRequest contentDataRequest;
	private ContentStatus contentStatus;
	private String contentManagerId;
	private String additionalInfo;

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

	public String getContentManagerId()
	{
		return contentManagerId;
	}

	public void setContentManagerId(String contentManagerId)
	{
		this.contentManagerId = contentManagerId;
	}

	public String getAdditionalInfo()
	{
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo)
	{
		this.additionalInfo = additionalInfo;
	}

}
