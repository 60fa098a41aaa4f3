/*
 * One embedded metadata configuration entry, kept as eight independent properties with no checks
 * in the setters. The EmbeddedMetadataService interfaces take groupName, tagMode and fieldId
 * arguments that match the fields here. The string fields default to null.
 */
package com.eldanex.embedded.metadata;

import java.io.Serializable;

/**
 * The embedded metadata configuration of com.eldanex.embedded.metadata (the members its callers use).
 */
public class EmbeddedMetadataConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String fieldId;
	private String tagMode;
	private String groupName;
	/**
	 * The only primitive field, so a new instance is not editable until setEditable(true) is
	 * called.
	 */
	private boolean editable;
	private String identifier;
	private String tagType;
	private String mappingType;
	/**
	 * Held as a String whatever the tagType is.
	 */
	private String defaultValue;

	public String getFieldId()
	{
		return fieldId;
	}

	public void setFieldId(String fieldId)
	{
		this.fieldId = fieldId;
	}

	public String getTagMode()
	{
		return tagMode;
	}

	public void setTagMode(String tagMode)
	{
		this.tagMode = tagMode;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public String getTagType()
	{
		return tagType;
	}

	public void setTagType(String tagType)
	{
		this.tagType = tagType;
	}

	public String getMappingType()
	{
		return mappingType;
	}

	public void setMappingType(String mappingType)
	{
		this.mappingType = mappingType;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

}
