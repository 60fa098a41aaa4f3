/*
 * Plain serializable bean for one custom XMP tag row, holding a numeric id, a tag name and a
 * writable value kept as a string, each exposed through a getter and setter.
 */
package com.eldanex.server.embedded.metadata.entity;

import java.io.Serializable;

/**
 * Persistent custom XMP tag (table EMBEDDED_META_XMP_CUSTOM).
 */
public class XMPCustomMappingsEntity implements Serializable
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
