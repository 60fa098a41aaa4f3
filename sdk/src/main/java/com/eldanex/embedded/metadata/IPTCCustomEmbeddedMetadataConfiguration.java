package com.eldanex.embedded.metadata;

import java.io.Serializable;

/**
 * A custom IPTC tag that embedded metadata mappings can use: its record type, tag id, name and value format.
 */
public class IPTCCustomEmbeddedMetadataConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	private String tagName;
	private String tagId;
	private String format;
	private String recordType;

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

	public String getFormat()
	{
		return format;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	public String getRecordType()
	{
		return recordType;
	}

	public void setRecordType(String recordType)
	{
		this.recordType = recordType;
	}
}
