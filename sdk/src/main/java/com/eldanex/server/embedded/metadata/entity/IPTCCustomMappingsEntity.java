/*
 * Plain serializable bean for one custom IPTC tag row: a numeric id plus name, id, format and
 * record type strings, stored and returned exactly as set.
 */
package com.eldanex.server.embedded.metadata.entity;

import java.io.Serializable;

/**
 * Persistent custom IPTC tag (table EMBEDDED_META_IPTC_CUSTOM).
 */
public class IPTCCustomMappingsEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Primitive long, so an id never set reads as 0 rather than null.
	 */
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
