/*
 * Mutable persistent bean for one embedded metadata mapping. It holds plain values with no
 * validation or derived state, each read and written through its own getter and setter. It defines
 * no equals or hashCode, so two instances with the same values are still different objects in
 * collections.
 */
package com.eldanex.server.embedded.metadata.entity;

import java.io.Serializable;

/**
 * Persistent embedded metadata mapping: a metadata field mapped to an embedded tag of a group, with its tag mode (READ/WRITE), mapping and tag type and default value.
 */
public class EmbeddedMetadataConfigEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Primitive long, so the id is never null; until it is set it reads 0.
	 */
	private long id;
	private String fieldId;
	private String mappingType;
	private String groupName;
	private String identifier;
	private String defaultValue;
	/**
	 * Held as free text; nothing here limits it to particular values.
	 */
	private String tagMode;
	private String tagType;
	/**
	 * Reads false until it is set.
	 */
	private boolean editable;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getFieldId()
	{
		return fieldId;
	}

	public void setFieldId(String fieldId)
	{
		this.fieldId = fieldId;
	}

	public String getMappingType()
	{
		return mappingType;
	}

	public void setMappingType(String mappingType)
	{
		this.mappingType = mappingType;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public String getTagMode()
	{
		return tagMode;
	}

	public void setTagMode(String tagMode)
	{
		this.tagMode = tagMode;
	}

	public String getTagType()
	{
		return tagType;
	}

	public void setTagType(String tagType)
	{
		this.tagType = tagType;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}
}
