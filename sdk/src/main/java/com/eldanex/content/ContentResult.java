package com.eldanex.content;

import java.io.Serializable;

/**
 * The content result of com.eldanex.content (the members its callers use).
 */
public class ContentResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String contentId;
	private String contentData;
	private AsyncContentData asyncContentData;

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getContentData()
	{
		return contentData;
	}

	public void setContentData(String contentData)
	{
		this.contentData = contentData;
	}

	public AsyncContentData getAsyncContentData()
	{
		return asyncContentData;
	}

	public void setAsyncContentData(AsyncContentData asyncContentData)
	{
		this.asyncContentData = asyncContentData;
	}

}
