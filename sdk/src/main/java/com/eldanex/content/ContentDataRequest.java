package com.eldanex.content;

import java.io.Serializable;
import java.util.Map;
import com.eldanex.entity.TeamsIdentifier;

/**
 * Tells how the content of an asset is to be loaded: from which content manager and whether its storage attributes come along.
 */
public class ContentDataRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier contentManagerId;
	private boolean loadStorageAttributes = true;
	private Map<String, String> storageAttributesMap;

	public TeamsIdentifier getContentManagerId()
	{
		return contentManagerId;
	}

	public void setContentManagerId(TeamsIdentifier contentManagerId)
	{
		this.contentManagerId = contentManagerId;
	}

	public boolean isLoadStorageAttributes()
	{
		return loadStorageAttributes;
	}

	public void setLoadStorageAttributes(boolean loadStorageAttributes)
	{
		this.loadStorageAttributes = loadStorageAttributes;
	}

	public Map<String, String> getStorageAttributesMap()
	{
		return storageAttributesMap;
	}

	public void setStorageAttributesMap(Map<String, String> storageAttributesMap)
	{
		this.storageAttributesMap = storageAttributesMap;
	}
}
