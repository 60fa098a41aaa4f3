package com.eldanex.embedded.metadata;

import java.io.Serializable;
import java.util.List;

/**
 * One embedded metadata tag to write to a file: its group, name, type, value type and value (a single value or a list).
 */
public class EmbeddedMetadata implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String tagName;
	private String valueType;
	private Object tagValue;
	private String groupName;
	private String tagType;

	public String getTagName()
	{
		return tagName;
	}

	public void setTagName(String tagName)
	{
		this.tagName = tagName;
	}

	public String getValueType()
	{
		return valueType;
	}

	public void setValueType(String valueType)
	{
		this.valueType = valueType;
	}

	public Object getTagValue()
	{
		return tagValue;
	}

	public void setTagValue(Object tagValue)
	{
		this.tagValue = tagValue;
	}

	/**
	 * Whether the value is a list.
	 */
	public boolean isTagValueList()
	{
		return tagValue instanceof List;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getTagType()
	{
		return tagType;
	}

	public void setTagType(String tagType)
	{
		this.tagType = tagType;
	}

}
