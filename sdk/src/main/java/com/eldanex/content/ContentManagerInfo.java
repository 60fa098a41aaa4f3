package com.eldanex.content;

import java.io.Serializable;
import com.eldanex.entity.TeamsIdentifier;
import java.util.Map;

/**
 * The content manager info of com.eldanex.content (the members its callers use).
 */
public class ContentManagerInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Map<String,String> attributeMap;
	private TeamsIdentifier id;
	private String className;
	private String name;
	private String storageProvider;
	private String storageType;

	public Map<String,String> getAttributeMap()
	{
		return attributeMap;
	}

	public void setAttributeMap(Map<String,String> attributeMap)
	{
		this.attributeMap = attributeMap;
	}

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
	{
		this.id = id;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStorageProvider()
	{
		return storageProvider;
	}

	public void setStorageProvider(String storageProvider)
	{
		this.storageProvider = storageProvider;
	}

	public String getStorageType()
	{
		return storageType;
	}

	public void setStorageType(String storageType)
	{
		this.storageType = storageType;
	}

}
