package com.eldanex.embedded.metadata;

import java.io.Serializable;
import java.util.List;

/**
 * The embedded metadata element of com.eldanex.embedded.metadata (the members its callers use).
 */
public class EmbeddedMetadataElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String groupName;
	private String tagName;
	private List tagValue;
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

	public List getTagValue()
	{
		return tagValue;
	}

	public void setTagValue(List tagValue)
	{
		this.tagValue = tagValue;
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
