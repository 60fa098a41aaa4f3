/*
 * Reads and writes content managers, storage providers and storage types through the Hibernate
 * session of each call's StorageContext, turning a HibernateException into a BaseTeamsException
 * with a message key. A content manager can be found by id in two ways:
 * retrieveContentManagerEntityWithId uses an id-keyed map built from the full list and kept in
 * CacheManager, while retrieveContentManagerEntityById asks the session on every call. The
 * create/update and delete methods flush the session and then remove that map, so the next cached
 * lookup rebuilds it. Provider and type reads return each entity's API object rather than the
 * entity.
 */
package com.eldanex.server.content.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.content.ContentStorageProvider;
import com.eldanex.content.ContentStorageType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.storage.StorageContext;

/**
 * Reads and writes content managers, their storage providers and storage types. Content manager
 * entities (with their initialized managers) are cached in the "CONTENT_INFO" cache category, which
 * the content manager tasks clear after a change.
 */
public class ContentManagerEntityStorageManager
{
	private static final Log log = LogFactory.getLog(ContentManagerEntityStorageManager.class);

	/**
	 * Created eagerly, so getInstance needs no locking; the object keeps no per-call state.
	 */
	private static final ContentManagerEntityStorageManager INSTANCE = new ContentManagerEntityStorageManager();

	private static final String CACHE_CATEGORY = "CONTENT_INFO";
	/**
	 * Qualified with the class name to keep it apart from other keys in the shared category.
	 */
	private static final String CACHE_KEY_CONTENT_MANAGERS = ContentManagerEntityStorageManager.class.getName() + ".CONTENT_MANAGERS";

	/**
	 * Each query sorts by name, so the list methods return entries in the database's name order.
	 */
	private static final String HQL_ALL_CONTENT_MANAGERS = "from ContentManagerEntity cm order by cm.name";
	private static final String HQL_ALL_STORAGE_PROVIDERS = "from ContentStorageProviderEntity p order by p.name";
	private static final String HQL_ALL_STORAGE_TYPES = "from ContentStorageTypeEntity t order by t.name";

	private ContentManagerEntityStorageManager()
	{
	}

	public static ContentManagerEntityStorageManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The content manager with the given id, from the cache when it is there (so its manager is built once);
	 * null if there is none.
	 */
	@SuppressWarnings("unchecked")
	public ContentManagerEntity retrieveContentManagerEntityWithId(TeamsIdentifier id, StorageContext context) throws BaseTeamsException
	{
		// A null id returns before the cache is touched, so it never causes a cache build.
		if (id == null)
		{
			return null;
		}
		// Callers get the same entity instances from this map across calls, until the cache entry
		// is removed.
		Map<TeamsIdentifier, ContentManagerEntity> cached = (Map<TeamsIdentifier, ContentManagerEntity>) CacheManager.getInstance()
				.getCachedObject(CACHE_CATEGORY, CACHE_KEY_CONTENT_MANAGERS);
		// On a miss the whole table is loaded and indexed by getEntityId. For example, three
		// managers become a three-entry map, and a lookup of a fourth id then returns null without
		// reloading.
		if (cached == null)
		{
			cached = new HashMap<TeamsIdentifier, ContentManagerEntity>();
			for (ContentManagerEntity entity : retrieveContentManagerEntityList(context))
			{
				cached.put(entity.getEntityId(), entity);
			}
			CacheManager.getInstance().setCachedObject(CACHE_CATEGORY, CACHE_KEY_CONTENT_MANAGERS, cached);
		}
		// A manager added to the database after the map was built is not found here until the
		// cache entry is removed, as createOrUpdateContentManager and deleteContentManager do.
		ContentManagerEntity entity = cached.get(id);
		if (entity == null && log.isDebugEnabled())
		{
			log.debug("No content manager with id " + id);
		}
		return entity;
	}

	/**
	 * The content manager with the given id, read from the database; null if there is none.
	 */
	public ContentManagerEntity retrieveContentManagerEntityById(TeamsIdentifier id, StorageContext context) throws BaseTeamsException
	{
		if (id == null)
		{
			return null;
		}
		try
		{
			// Session.get returns null for an unknown id rather than throwing.
			return context.getHibernateSession().get(ContentManagerEntity.class, id);
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.content.retrieve-content-manager", "Error reading content manager " + id + ": " + e, e);
		}
	}

	/**
	 * All content managers, by name.
	 */
	@SuppressWarnings("unchecked")
	public List<ContentManagerEntity> retrieveContentManagerEntityList(StorageContext context) throws BaseTeamsException
	{
		try
		{
			// Copied into a new ArrayList, so the caller gets a modifiable list.
			return new ArrayList<ContentManagerEntity>(context.getHibernateSession().createQuery(HQL_ALL_CONTENT_MANAGERS).list());
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.content.retrieve-content-manager", "Error reading content managers: " + e, e);
		}
	}

	/**
	 * All storage providers, by name.
	 */
	@SuppressWarnings("unchecked")
	public List<ContentStorageProvider> retrieveAllContentStorageProviders(StorageContext context) throws BaseTeamsException
	{
		List<ContentStorageProvider> providers = new ArrayList<ContentStorageProvider>();
		try
		{
			// Each entity is replaced by its getContentStorageProvider value; an empty table gives
			// an empty list, not null.
			for (ContentStorageProviderEntity entity : (List<ContentStorageProviderEntity>) context.getHibernateSession()
					.createQuery(HQL_ALL_STORAGE_PROVIDERS).list())
			{
				providers.add(entity.getContentStorageProvider());
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.content.retrieve-storage-provider", "Error reading storage providers: " + e, e);
		}
		return providers;
	}

	/**
	 * The storage provider with the given id; null if there is none.
	 */
	public ContentStorageProvider retrieveContentStorageProviderById(TeamsIdentifier id, StorageContext context) throws BaseTeamsException
	{
		// For a null id, getStorageProviderEntity returns null without a query, so this method
		// returns null too.
		ContentStorageProviderEntity entity = getStorageProviderEntity(id, context.getHibernateSession());
		return entity == null ? null : entity.getContentStorageProvider();
	}

	/**
	 * All storage types, by name.
	 */
	@SuppressWarnings("unchecked")
	public List<ContentStorageType> retrieveAllContentStorageTypes(StorageContext context) throws BaseTeamsException
	{
		List<ContentStorageType> types = new ArrayList<ContentStorageType>();
		try
		{
			for (ContentStorageTypeEntity entity : (List<ContentStorageTypeEntity>) context.getHibernateSession()
					.createQuery(HQL_ALL_STORAGE_TYPES).list())
			{
				types.add(entity.getContentStorageType());
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.content.retrieve-storage-type", "Error reading storage types: " + e, e);
		}
		return types;
	}

	/**
	 * The storage type with the given id; null if there is none.
	 */
	public ContentStorageType retrieveContentStorageTypeById(TeamsIdentifier id, StorageContext context) throws BaseTeamsException
	{
		ContentStorageTypeEntity entity = getStorageTypeEntity(id, context.getHibernateSession());
		return entity == null ? null : entity.getContentStorageType();
	}

	/**
	 * Whether a content manager built from the given description connects to its store.
	 */
	public Boolean validateContentManagerConnection(ContentManagerInfo info, StorageContext context) throws BaseTeamsException
	{
		// The entity exists in memory only: it is never handed to the session, and the context
		// argument is not read.
		ContentManagerEntity entity = new ContentManagerEntity();
		entity.setId(info.getId());
		entity.setName(info.getName());
		entity.setEldanexContentManagerClassname(info.getClassName());
		entity.setStorageRoot(info.getStorageRoot());
		entity.setAttributesMap(info.getAttributeMap());
		try
		{
			// Only a BaseTeamsException is turned into FALSE with a warning; runtime exceptions
			// propagate to the caller.
			return Boolean.valueOf(entity.getEldanexContentManager().validateConnection());
		}
		catch (BaseTeamsException e)
		{
			log.warn("Content manager " + info.getId() + " could not be initialized: " + e.getMessage());
			return Boolean.FALSE;
		}
	}

	/**
	 * Creates the described content managers (isUpdate false; an id in use is refused) or changes the
	 * existing ones (isUpdate true; an unknown id is refused). The storage provider must exist.
	 */
	public void createOrUpdateContentManager(List<ContentManagerInfo> infos, boolean isUpdate, StorageContext context) throws BaseTeamsException
	{
		// All entries share one session and are flushed once after the loop. A refusal part-way
		// stops the loop with a BaseTeamsException, which the HibernateException catch does not
		// wrap.
		Session session = context.getHibernateSession();
		try
		{
			for (ContentManagerInfo info : infos)
			{
				// The entity is loaded in both modes so the two checks below can tell a new id
				// from an existing one.
				ContentManagerEntity entity = session.get(ContentManagerEntity.class, info.getId());
				if (isUpdate && entity == null)
				{
					throw new BaseTeamsException("message.error.content.content-manager-not-found",
							"Content manager " + info.getId() + " does not exist.");
				}
				if (!isUpdate && entity != null)
				{
					throw new BaseTeamsException("message.error.content.duplicate-content-manager",
							"Content manager " + info.getId() + " already exists.");
				}
				// Entity is null here only in create mode; a fresh entity takes the requested id.
				if (entity == null)
				{
					entity = new ContentManagerEntity();
					entity.setId(info.getId());
				}
				// info.getStorageProvider() must be non-null. A null entity id from it gives a
				// null provider and so the refusal below.
				ContentStorageProviderEntity provider = getStorageProviderEntity(info.getStorageProvider().getEntityId(), session);
				if (provider == null)
				{
					throw new BaseTeamsException("message.error.content.missing.content.manager.storage-provider",
							"Storage provider " + info.getStorageProvider().getEntityId() + " does not exist.");
				}
				entity.setName(info.getName());
				entity.setEldanexContentManagerClassname(info.getClassName());
				entity.setStorageRoot(info.getStorageRoot());
				entity.setSystemContentManager(info.isSystemContentManager());
				entity.setStorageProvider(provider);
				// A storage type is not required: an unknown or null type id simply stores null as
				// the type.
				entity.setStorageType(info.getStorageType() == null ? null : getStorageTypeEntity(info.getStorageType().getEntityId(), session));
				// The attribute map is copied, so later changes to the caller's map do not reach
				// the entity; a null map becomes an empty one.
				entity.setAttributesMap(info.getAttributeMap() == null ? new HashMap<String, String>()
						: new HashMap<String, String>(info.getAttributeMap()));
				session.saveOrUpdate(entity);
			}
			// Flushing here makes database errors appear as a HibernateException inside this try,
			// where they are wrapped.
			session.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.content.save-content-manager", "Error saving content managers: " + e, e);
		}
		// Reached only after a successful flush; when an exception is thrown, the cached map is
		// left as it was.
		CacheManager.getInstance().removeCachedObject(CACHE_CATEGORY, CACHE_KEY_CONTENT_MANAGERS);
	}

	/**
	 * Deletes the content manager with the given id (an unknown id is refused).
	 */
	public void deleteContentManager(TeamsIdentifier id, StorageContext context) throws BaseTeamsException
	{
		Session session = context.getHibernateSession();
		try
		{
			// An unknown id raises a BaseTeamsException, which passes the HibernateException catch
			// unchanged.
			ContentManagerEntity entity = session.get(ContentManagerEntity.class, id);
			if (entity == null)
			{
				throw new BaseTeamsException("message.error.content.content-manager-not-found", "Content manager " + id + " does not exist.");
			}
			session.delete(entity);
			session.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.content.delete-content-manager", "Error deleting content manager " + id + ": " + e, e);
		}
		// Removing the map keeps retrieveContentManagerEntityWithId from returning the deleted
		// entity.
		CacheManager.getInstance().removeCachedObject(CACHE_CATEGORY, CACHE_KEY_CONTENT_MANAGERS);
	}

	/**
	 * Shared by the provider lookups and createOrUpdateContentManager; a null id gives null
	 * without a query.
	 */
	private ContentStorageProviderEntity getStorageProviderEntity(TeamsIdentifier id, Session session) throws BaseTeamsException
	{
		if (id == null)
		{
			return null;
		}
		try
		{
			return session.get(ContentStorageProviderEntity.class, id);
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.content.retrieve-storage-provider", "Error reading storage provider " + id + ": " + e, e);
		}
	}

	/**
	 * Same pattern for storage types; a null or unknown id gives null rather than an error.
	 */
	private ContentStorageTypeEntity getStorageTypeEntity(TeamsIdentifier id, Session session) throws BaseTeamsException
	{
		if (id == null)
		{
			return null;
		}
		try
		{
			return session.get(ContentStorageTypeEntity.class, id);
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.content.retrieve-storage-type", "Error reading storage type " + id + ": " + e, e);
		}
	}
}
