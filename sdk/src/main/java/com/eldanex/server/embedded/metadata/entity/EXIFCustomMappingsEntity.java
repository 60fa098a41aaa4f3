/*
 * Plain serializable bean holding one custom EXIF tag row: a numeric id and four string fields,
 * each read and written only through its own getter and setter, with no validation or derived
 * values.
 */
package com.eldanex.server.embedded.metadata.entity;

import java.io.Serializable;

/**
 * Persistent custom EXIF tag (table EMBEDDED_META_EXIF_CUSTOM).
 */
public class EXIFCustomMappingsEntity implements Serializable
{
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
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
