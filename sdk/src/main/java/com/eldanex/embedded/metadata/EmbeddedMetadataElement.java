package com.eldanex.embedded.metadata;

import java.io.Serializable;
import java.util.List;

/**
 * One embedded metadata tag read from a file: its group, name and value (a single value or a list).
 */
public class EmbeddedMetadataElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String groupName;
	private String tagName;
	private Object tagValue;
	private boolean tagValueList;

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getTagName()
	{
		return tagName;
	}

	public void setTagName(String tagName)
	{
		this.tagName = tagName;
	}

	public Object getTagValue()
	{
		return tagValue;
	}

	/**
	 * Sets the value; a list value marks the element as a list.
	 */
	public void setTagValue(Object tagValue)
	{
		this.tagValue = tagValue;
		this.tagValueList = tagValue instanceof List;
	}

	public boolean isTagValueList()
	{
		return tagValueList;
	}

	public void setTagValueList(boolean tagValueList)
	{
		this.tagValueList = tagValueList;
	}

}
