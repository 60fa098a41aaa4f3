/*
 * Serializable description of one content manager that ContentService passes in both directions:
 * id, implementation class name, display name, storage root, the system flag, its storage provider
 * and storage type, and a string attribute map. It is a plain holder with no checks. Callers fill
 * it through one of the two constructors or through the setters.
 */
package com.eldanex.content;

import java.io.Serializable;
import java.util.Map;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Description of a content manager: its id, implementation class, name, storage root, storage
 * provider and type, and the attributes that configure it.
 */
public class ContentManagerInfo implements Serializable
{
	/**
	 * Fixed version id, so serialized copies stay readable across builds only while field changes
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String className;
	private String name;
	private String storageRoot;
	/**
	 * Stays false when the no-argument or the five-argument constructor is used.
	 */
	private boolean systemContentManager;
	private ContentStorageProvider storageProvider;
	private ContentStorageType storageType;
	/**
	 * Kept by reference: the getter returns the very map passed in, so later changes by the caller
	 * show through.
	 */
	private Map<String,String> attributeMap;

	public ContentManagerInfo()
	{
	}

	public ContentManagerInfo(TeamsIdentifier id, String className, String name, String storageRoot, Map<String,String> attributeMap)
	{
		this.id = id;
		this.className = className;
		this.name = name;
		this.storageRoot = storageRoot;
		this.attributeMap = attributeMap;
	}

	/**
	 * Delegates to the five-argument constructor, then sets the three fields that constructor
	 * leaves at false or null.
	 */
	public ContentManagerInfo(TeamsIdentifier id, String className, String name, String storageRoot, boolean systemContentManager,
			ContentStorageProvider storageProvider, ContentStorageType storageType, Map<String,String> attributeMap)
	{
		this(id, className, name, storageRoot, attributeMap);
		this.systemContentManager = systemContentManager;
		this.storageProvider = storageProvider;
		this.storageType = storageType;
	}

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

	public String getStorageRoot()
	{
		return storageRoot;
	}

	public void setStorageRoot(String storageRoot)
	{
		this.storageRoot = storageRoot;
	}

	public boolean isSystemContentManager()
	{
		return systemContentManager;
	}

	public void setSystemContentManager(boolean systemContentManager)
	{
		this.systemContentManager = systemContentManager;
	}

	public ContentStorageProvider getStorageProvider()
	{
		return storageProvider;
	}

	public void setStorageProvider(ContentStorageProvider storageProvider)
	{
		this.storageProvider = storageProvider;
	}

	public ContentStorageType getStorageType()
	{
		return storageType;
	}

	public void setStorageType(ContentStorageType storageType)
	{
		this.storageType = storageType;
	}

	@Override
	public String toString()
	{
		// Leaves out the system flag and the attribute map. Provider and type print through their
		// own toString, or as null.
		return "ContentManagerInfo[id=" + id + ", name=" + name + ", class=" + className + ", root=" + storageRoot
				+ ", provider=" + storageProvider + ", type=" + storageType + "]";
	}
}
