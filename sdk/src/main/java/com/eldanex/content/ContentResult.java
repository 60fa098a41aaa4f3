package com.eldanex.content;

import java.io.Serializable;

import com.eldanex.entity.TeamsIdentifier;

/**
 * The outcome of reading one content object: its data, or (for content restored asynchronously) the
 * state of the restore.
 */
public class ContentResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier contentId;
	private ContentData contentData;
	private AsyncContentData asyncContentData;

	public ContentResult()
	{
	}

	public ContentResult(TeamsIdentifier contentId, ContentData contentData)
	{
		this.contentId = contentId;
		this.contentData = contentData;
	}

	public ContentResult(TeamsIdentifier contentId, AsyncContentData asyncContentData)
	{
		this.contentId = contentId;
		this.asyncContentData = asyncContentData;
	}

	public TeamsIdentifier getContentId()
	{
		return contentId;
	}

	public void setContentId(TeamsIdentifier contentId)
	{
		this.contentId = contentId;
	}

	public ContentData getContentData()
	{
		return contentData;
	}

	public void setContentData(ContentData contentData)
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

	/**
	 * Whether the content is being restored asynchronously (no data yet).
	 */
	public boolean isAsync()
	{
		return asyncContentData != null;
	}
}
