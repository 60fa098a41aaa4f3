package com.eldanex.embedded.metadata;

import java.io.Serializable;

/**
 * A custom XMP tag that embedded metadata mappings can use: its tag name (a structured tag is named STRUCT/FIELD) and whether it is writable.
 */
public class XMPCustomEmbeddedMetadataConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	private String tagName;
	private String writable;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getTagName()
	{
		return tagName;
	}

	public void setTagName(String tagName)
	{
		this.tagName = tagName;
	}

	public String getWritable()
	{
		return writable;
	}

	public void setWritable(String writable)
	{
		this.writable = writable;
	}
}
