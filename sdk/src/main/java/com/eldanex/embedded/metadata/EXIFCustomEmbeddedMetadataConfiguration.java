package com.eldanex.embedded.metadata;

import java.io.Serializable;

/**
 * The exifcustom embedded metadata configuration of com.eldanex.embedded.metadata (the members its callers use).
 */
public class EXIFCustomEmbeddedMetadataConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String tagName;
	private String tagId;

	public String getTagName()
	{
		return tagName;
	}

	public void setTagName(String tagName)
	{
		this.tagName = tagName;
	}

	public String getTagId()
	{
		return tagId;
	}

	public void setTagId(String tagId)
	{
		this.tagId = tagId;
	}

}
