package com.eldanex.embedded.metadata;

import java.io.Serializable;

/**
 * A custom EXIF tag that embedded metadata mappings can use: its tag id and name, whether it is writable and its write group.
 */
public class EXIFCustomEmbeddedMetadataConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	private String tagName;
	private String tagId;
	private String writable;
	private String writeGroup;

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

	public String getTagId()
	{
		return tagId;
	}

	public void setTagId(String tagId)
	{
		this.tagId = tagId;
	}

	public String getWritable()
	{
		return writable;
	}

	public void setWritable(String writable)
	{
		this.writable = writable;
	}

	public String getWriteGroup()
	{
		return writeGroup;
	}

	public void setWriteGroup(String writeGroup)
	{
		this.writeGroup = writeGroup;
	}
}
