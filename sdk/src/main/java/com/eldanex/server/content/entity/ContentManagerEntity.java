/*
 * Persistent description of one content store that also builds its runtime content manager on
 * demand. getEldanexContentManager creates the configured class once, initializes it with a copy
 * of the attributes and the storage root, and keeps it. The setters for class name, storage root
 * and attributes discard the kept manager, so the next call builds one from the changed values.
 * Name, system flag, provider and type are plain data that the built manager does not read.
 */
package com.eldanex.server.content.entity;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.content.EldanexContentManager;

/**
 * Persistent content manager: the implementation class, storage root, provider, type and attributes
 * of one content store; it builds (once) and gives out the initialized {@link EldanexContentManager}.
 */
public class ContentManagerEntity implements TeamsEntity
{
	private static final Log log = LogFactory.getLog(ContentManagerEntity.class);

	private TeamsIdentifier id;
	private String name;
	private String eldanexContentManagerClassname;
	private String storageRoot;
	private boolean systemContentManager;
	private ContentStorageProviderEntity storageProvider;
	private ContentStorageTypeEntity storageType;
	/**
	 * Starts empty so a new entity needs no null check; setAttributesMap can still set null, which
	 * createContentManager treats as empty.
	 */
	private Map<String, String> attributesMap = new HashMap<String, String>();

	/**
	 * Transient, so the built manager is neither persisted nor serialized with the entity and is
	 * built again on the next call after deserialization.
	 */
	private transient EldanexContentManager eldanexContentManager;

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getEldanexContentManagerClassname()
	{
		return eldanexContentManagerClassname;
	}

	public void setEldanexContentManagerClassname(String eldanexContentManagerClassname)
	{
		this.eldanexContentManagerClassname = eldanexContentManagerClassname;
		// Drops the kept manager so it is not reused with a class other than the one now named.
		this.eldanexContentManager = null;
	}

	public String getStorageRoot()
	{
		return storageRoot;
	}

	public void setStorageRoot(String storageRoot)
	{
		this.storageRoot = storageRoot;
		this.eldanexContentManager = null;
	}

	public boolean isSystemContentManager()
	{
		return systemContentManager;
	}

	public void setSystemContentManager(boolean systemContentManager)
	{
		this.systemContentManager = systemContentManager;
	}

	public ContentStorageProviderEntity getStorageProvider()
	{
		return storageProvider;
	}

	public void setStorageProvider(ContentStorageProviderEntity storageProvider)
	{
		this.storageProvider = storageProvider;
	}

	public ContentStorageTypeEntity getStorageType()
	{
		return storageType;
	}

	public void setStorageType(ContentStorageTypeEntity storageType)
	{
		this.storageType = storageType;
	}

	public Map<String, String> getAttributesMap()
	{
		return attributesMap;
	}

	public void setAttributesMap(Map<String, String> attributesMap)
	{
		this.attributesMap = attributesMap;
		this.eldanexContentManager = null;
	}

	/**
	 * The content manager of this entity: an instance of its class, initialized with its attributes and
	 * storage root; built on the first call and kept.
	 *
	 * @throws BaseTeamsException if the class cannot be loaded or instantiated, or initialization fails
	 */
	public synchronized EldanexContentManager getEldanexContentManager() throws BaseTeamsException
	{
		// Synchronized together with the null check, so concurrent first calls build a single
		// manager; if building throws, the field stays null and the next call tries again.
		if (eldanexContentManager == null)
		{
			eldanexContentManager = createContentManager();
		}
		return eldanexContentManager;
	}

	private EldanexContentManager createContentManager() throws BaseTeamsException
	{
		if (eldanexContentManagerClassname == null)
		{
			throw new BaseTeamsException("message.error.content.missing.content.manager.classname",
					"No classname specified for content manager " + id);
		}
		if (log.isDebugEnabled())
		{
			log.debug("Creating content manager " + id + " of class " + eldanexContentManagerClassname);
		}
		Object instance;
		// The single catch covers a class that is not found, has no accessible no-argument
		// constructor or whose constructor throws; all give the same message key.
		try
		{
			Class<?> managerClass = Class.forName(eldanexContentManagerClassname);
			instance = managerClass.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new BaseTeamsException("message.error.content.missing.content.manager.classname",
					"Unable to create content manager " + id + " of class " + eldanexContentManagerClassname + ": " + e, e);
		}
		if (!(instance instanceof EldanexContentManager))
		{
			throw new BaseTeamsException("message.error.content.missing.content.manager.classname",
					"Class " + eldanexContentManagerClassname + " of content manager " + id + " is not a content manager");
		}
		EldanexContentManager manager = (EldanexContentManager) instance;
		// The manager gets its own copy of the attributes, so later changes to this entity's map
		// do not reach it, and a null map arrives as an empty one.
		manager.initialize(attributesMap == null ? new HashMap<String, String>() : new HashMap<String, String>(attributesMap), storageRoot);
		return manager;
	}

	@Override
	public TeamsIdentifier getEntityId()
	{
		return id;
	}
}
