package com.eldanex.server.content.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * One storage attribute of a content object (a name and value the content manager keeps with the
 * content, e.g. a storage class); keyed by content (object) id and attribute name.
 */
public class ContentStorageAttributes implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String objectId;
	private String attrName;
	private String attrValue;

	public ContentStorageAttributes()
	{
	}

	public ContentStorageAttributes(String objectId, String attrName, String attrValue)
	{
		this.objectId = objectId;
		this.attrName = attrName;
		this.attrValue = attrValue;
	}

	public String getObjectId()
	{
		return objectId;
	}

	public void setObjectId(String objectId)
	{
		this.objectId = objectId;
	}

	public String getAttrName()
	{
		return attrName;
	}

	public void setAttrName(String attrName)
	{
		this.attrName = attrName;
	}

	public String getAttrValue()
	{
		return attrValue;
	}

	public void setAttrValue(String attrValue)
	{
		this.attrValue = attrValue;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ContentStorageAttributes))
		{
			return false;
		}
		ContentStorageAttributes other = (ContentStorageAttributes) obj;
		return Objects.equals(objectId, other.objectId) && Objects.equals(attrName, other.attrName);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(objectId, attrName);
	}
}
