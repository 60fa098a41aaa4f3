package com.eldanex.embedded.metadata;

import java.io.Serializable;
import java.util.List;

/**
 * The embedded metadata of com.eldanex.embedded.metadata (the members its callers use).
 */
public class EmbeddedMetadata implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String tagName;
	private String valueType;
	private List<String> tagValue;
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

	public List<String> getTagValue()
	{
		return tagValue;
	}

	public void setTagValue(List<String> tagValue)
	{
		this.tagValue = tagValue;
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
