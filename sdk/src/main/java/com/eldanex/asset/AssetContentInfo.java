/*
 * Holds one asset's master content and its supporting contents, which can be read and set either
 * as a list or as an array; both forms work on the same list field. That field starts as an empty
 * list and neither setter leaves it null, so the array getter and addSupportingContent need no
 * null check.
 */
package com.eldanex.asset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.eldanex.content.ContentInfo;

/**
 * The contents of one asset: its master content and its supporting contents.
 */
public class AssetContentInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ContentInfo masterContent;
	private List<ContentInfo> supportingContentList = new ArrayList<ContentInfo>();

	public ContentInfo getMasterContent()
	{
		return masterContent;
	}

	public void setMasterContent(ContentInfo masterContent)
	{
		this.masterContent = masterContent;
	}

	public List<ContentInfo> getSupportingContentList()
	{
		return supportingContentList;
	}

	public void setSupportingContentList(List<ContentInfo> supportingContentList)
	{
		// A null list is replaced by a new empty one, so later calls see an empty array rather
		// than null.
		this.supportingContentList = supportingContentList == null ? new ArrayList<ContentInfo>() : supportingContentList;
	}

	/**
	 * The supporting contents as an array (empty when there are none).
	 */
	public ContentInfo[] getSupportingContent()
	{
		return supportingContentList.toArray(new ContentInfo[supportingContentList.size()]);
	}

	public void setSupportingContent(ContentInfo[] supportingContent)
	{
		supportingContentList = new ArrayList<ContentInfo>();
		if (supportingContent != null)
		{
			for (ContentInfo info : supportingContent)
			{
				supportingContentList.add(info);
			}
		}
	}

	public void addSupportingContent(ContentInfo contentInfo)
	{
		supportingContentList.add(contentInfo);
	}
}
