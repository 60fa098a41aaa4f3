package com.eldanex.server.search.entity;

import java.io.Serializable;

/**
 * Hibernate entity of one configuration attribute (name and value) of a search (asset index) plug-in.
 */
public class AssetIndexPluginAttrEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String pluginId;
	private String attributeName;
	private String attributeValue;

	public String getPluginId()
	{
		return pluginId;
	}

	public void setPluginId(String pluginId)
	{
		this.pluginId = pluginId;
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	public void setAttributeName(String attributeName)
	{
		this.attributeName = attributeName;
	}

	public String getAttributeValue()
	{
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue)
	{
		this.attributeValue = attributeValue;
	}

	/** Equal when plug-in id and attribute name are (the key). */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof AssetIndexPluginAttrEntity))
			return false;
		AssetIndexPluginAttrEntity other = (AssetIndexPluginAttrEntity) o;
		return eq(pluginId, other.pluginId) && eq(attributeName, other.attributeName);
	}

	private static boolean eq(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode()
	{
		return (pluginId == null ? 0 : pluginId.hashCode()) * 31 + (attributeName == null ? 0 : attributeName.hashCode());
	}
}
