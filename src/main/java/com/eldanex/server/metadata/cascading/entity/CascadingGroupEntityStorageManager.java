package com.eldanex.server.metadata.cascading.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.security.util.SQLQueryCleanser;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.DomainValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.metadata.CascadingDomainManager;
import com.eldanex.server.metadata.entity.CascadingGroupEntity;
import com.eldanex.server.metadata.entity.CascadingTableElementEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Singleton that loads, stores and caches cascading groups, their elements and their lookup
 * values. All three caches live in the "METADATA_INFO" region under the keys below. Every write
 * path calls clearCache so that the next read rebuilds them from the database.
 */
public class CascadingGroupEntityStorageManager {

	/** The log. */
	private final static Log log = LogFactory.getLog(CascadingGroupEntityStorageManager.class);

	public static final String CASCADING_GROUPS_CACHE_KEY = CascadingGroupEntityStorageManager.class.getName() +"-CASCADING_GROUPS_CACHE_KEY";
	public static final String CASCADING_GROUP_ELEMENTS_CACHE_KEY = CascadingGroupEntityStorageManager.class.getName() +"-CASCADING_GROUP_ELEMENTS_CACHE_KEY";
	public static final String CASCADING_DOMAIN_VALUES_CACHE_KEY = CascadingGroupEntityStorageManager.class.getName() +"-CASCADING_DOMAIN_VALUES_CACHE_KEY";


	public static final String ALL_CASCADING_GROUP_NAMED_QUERY         = "com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.ALL_CASCADING_GROUP_NAMED_QUERY";
	public static final String CASCADING_GROUP_BY_ID_QUERY             = "com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.CASCADING_GROUP_BY_ID_QUERY";
	public static final String CASCADING_GROUP_BY_NAME_QUERY           = "com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.CASCADING_GROUP_BY_NAME_QUERY";
	public static final String CASCADING_GROUP_DOMAIN_TABLE_NAME_QUERY= "com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.CASCADING_GROUP_DOMAIN_TABLE_NAME_QUERY";
	public static final String CASCADING_TABLE_ELEMENTS_QUERY          = "com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.CASCADING_TABLE_ELEMENTS_QUERY";
	public static final String RETRIEVE_CASCADING_TABLE_ELEMENTS_BY_DOMAIN_ID_QUERY          = "com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.RETRIEVE_CASCADING_TABLE_ELEMENTS_BY_DOMAIN_ID_QUERY";

	//Create a singleton instance
	private static final CascadingGroupEntityStorageManager _instance = new CascadingGroupEntityStorageManager();
	/**
	 * Private so that getInstance is the only way to reach the shared instance.
	 */
	private CascadingGroupEntityStorageManager(){
		//do nothing
	}


	/**
	 * Gets the single instance of CascadingGroupEntityStorageManager.
	 * 
	 * @return single instance of CascadingGroupEntityStorageManager
	 */
	public final static CascadingGroupEntityStorageManager getInstance(){
		return _instance;
	}


	/**
	 * Initialize cascading domain.
	 * 
	 * @param groupEntity the group entity
	 * @param resources the resources
	 * 
	 * @throws BaseTeamsException the base teams exception
	 */
	private void initializeCascadingDomain(CascadingGroupEntity groupEntity, ServerPluginResources resources) throws BaseTeamsException {
		if(log.isDebugEnabled()){
			log.debug(">>initializeDomain()");
			log.debug("Loading class " + groupEntity.getGroup().getImplementationClass());
		}
		try {
			// The implementation class is created reflectively through its public no-argument
			// constructor. A class that is not a CascadingDomainManager fails with a
			// ClassCastException, which is not caught here and propagates as is.
			CascadingDomainManager mgr = (CascadingDomainManager)Class.forName(groupEntity.getGroup().getImplementationClass()).newInstance();
			log.debug("Class loaded.");
			// The manager must be initialized with the group's attributes before it is attached
			// and asked for values.
			mgr.initialize(groupEntity.getGroup().getAttributes());
			log.debug("Manager initialized.");
			groupEntity.setDomainManager(mgr);
			//Get the values so when the domain is accessed values are available 
			mgr.retrieveFieldValueToCascadingDomainValueMap(groupEntity.getGroup(), resources);
			// The call above warms the manager so values are ready when the domain is first used.
			// The values are then removed from the group itself, so the group object never carries
			// its value set.
			groupEntity.getGroup().setCascadingDomainValues(null);			
		} catch (InstantiationException e) {
			String msg = "InstantiationException for class " + groupEntity.getGroup().getImplementationClass() +':' + e;
			log.error(msg,e);
			throw new BaseTeamsException("message.error.common.invalid-configuration", 
					msg,e);
		} catch (IllegalAccessException e) {
			String msg = "IllegalAccessException for class " + groupEntity.getGroup().getImplementationClass() +':' + e;
			log.error(msg,e);
			throw new BaseTeamsException("message.error.common.invalid-configuration", 
					msg,e);
		} catch(ClassNotFoundException e){
			String msg = "ClassNotFoundException for class " + groupEntity.getGroup().getImplementationClass() +':' + e;
			log.error(msg,e);
			throw new BaseTeamsException("message.error.common.invalid-configuration", 
					msg,e);
		}
		log.debug("<<initializeDomain()");		
	}


	/**
	 * Adds the or update cascading group.
	 * 
	 * @param entity the entity
	 * @param storageContext the storage context
	 * 
	 * @throws BaseTeamsException the base teams exception
	 */
	public void addOrUpdateCascadingGroup(CascadingGroupEntity entity, StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>addOrUpdateCascadingFieldGroup()");
		Session hiberSession = storageContext.getHibernateSession();

		try {
			//Get the number of elements
			int noOfElements = retriveCascadingElements(entity.getGroup().getDomainTableName(), storageContext).size();
			entity.getGroup().setNoOfElements(noOfElements);

			//Pass the entity to the session to persist it
			hiberSession.saveOrUpdate(entity);

			//Flush entry to db
			hiberSession.flush();

			//Be sure any cache is flushed
			clearCache();

		} catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.metadata.admin.cascading.group.add",
					"Unable adding or updating cascading field group" + bte, bte);
		}
		log.trace("<<addOrUpdateCascadingFieldGroup()");
	}


	/**
	 * Delete cascading group.
	 * 
	 * @param entity the entity
	 * @param storageContext the storage context
	 * 
	 * @throws BaseTeamsException the base teams exception
	 */
	public void deleteCascadingGroup(CascadingGroupEntity entity, StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>deleteCascadingFieldGroup()");
		Session hiberSession = storageContext.getHibernateSession();

		//Get group id
		TeamsIdentifier fieldDomainId = entity.getGroup().getId();

		try {
			//Delete
			hiberSession.delete(entity);

			//Flush entry to db
			hiberSession.flush();

			//Be sure any cache is flushed
			clearCache();

		} catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.metadata.admin.cascading.group.delete",
					"Unable deleting cascading field group" + bte, bte);
		}
		log.trace("<<deleteCascadingFieldGroup()");
	}


	/**
	 * Retrieve all cascading groups.
	 * 
	 * @param loadElements whether to load the elements and cache the groups
	 * @param resources the resources
	 * 
	 * @return the map
	 * 
	 * @throws BaseTeamsException the base teams exception
	 */
	public Map<TeamsIdentifier, CascadingGroupEntity> retrieveAllCascadingGroups(boolean loadElements, ServerPluginResources resources) throws BaseTeamsException {
		log.trace(">>retrieveAllCasacdignFieldGroups()");
		StorageContext context = resources.getStorageContext();
		//Groups are cached - check
		Map<TeamsIdentifier, CascadingGroupEntity> entityMap = 
			(Map<TeamsIdentifier, CascadingGroupEntity>)
			CacheManager.getInstance().getCachedObject(
					"METADATA_INFO", 
					CASCADING_GROUPS_CACHE_KEY);

		if (loadElements){
			// A cached map with no entries counts as not yet built, so an empty result is looked
			// up again on every call.
			if(entityMap == null || entityMap.values().size() == 0){
				//Cache not yet built, so build it
				//Must use linked hash map so we preserve the ordering given by query
				entityMap = new LinkedHashMap<TeamsIdentifier, CascadingGroupEntity>();
				try {
					//Load all cascading groups
					Session s = context.getHibernateSession();
					Query q = s.getNamedQuery(ALL_CASCADING_GROUP_NAMED_QUERY);
					boolean debug = log.isDebugEnabled();
					List<CascadingGroupEntity> l = q.list();
					for (CascadingGroupEntity entity : l) {
						if(debug) log.debug("Loaded entity " + entity.getGroup().getId());									
						// Elements are attached before the domain manager is initialized, so the
						// manager sees the group's element map.
						entity.getGroup().setElementMap(getElementsForGroup(context, entity));
						entityMap.put(entity.getGroup().getId(), entity);
						// A group without an implementation class falls back to the default
						// manager, so the initialization check below always passes.
						if(entity.getGroup().getImplementationClass() == null || entity.getGroup().getImplementationClass().length() == 0)
							entity.getGroup().setImplementationClass("com.eldanex.server.metadata.admin.entity.DefaultCascadingDomainManager");

						//Initialize the group's domain manager
						if(entity.getGroup().getImplementationClass() != null && entity.getGroup().getImplementationClass().length() > 0)
							initializeCascadingDomain(entity, resources);

						if(!loadElements)
							entity.getGroup().setElementMap(null);

					}  
				}//try
				catch (HibernateException he) {
					throw new BaseTeamsException("message.error.metadata.cannot-load-cascading-field-group","Unable to load cascading groups : " + he,he);
				}

				//Set metadata cache
				CacheManager.getInstance().setCachedObject(
						"METADATA_INFO", 
						CASCADING_GROUPS_CACHE_KEY, 
						entityMap);

			}	
		}
		else{
			//Load without elements; the cached groups are cleared afterwards
			entityMap = new LinkedHashMap<TeamsIdentifier, CascadingGroupEntity>();
			try {
				//Load all cascading groups
				Session s = context.getHibernateSession();
				Query q = s.getNamedQuery(ALL_CASCADING_GROUP_NAMED_QUERY);
				boolean debug = log.isDebugEnabled();
				List<CascadingGroupEntity> l = q.list();
				for (CascadingGroupEntity entity : l) {
					if(debug) log.debug("Loaded entity " + entity.getGroup().getId());									
					entityMap.put(entity.getGroup().getId(), entity);
					if(entity.getGroup().getImplementationClass() == null || entity.getGroup().getImplementationClass().length() == 0)
						entity.getGroup().setImplementationClass("com.eldanex.server.metadata.admin.entity.DefaultCascadingDomainManager");

					//Initialize the group's domain manager
					if(entity.getGroup().getImplementationClass() != null && entity.getGroup().getImplementationClass().length() > 0)
						initializeCascadingDomain(entity, resources);

					if(!loadElements)
						entity.getGroup().setElementMap(null);

				}  
			}//try
			catch (HibernateException he) {
				throw new BaseTeamsException("message.error.metadata.cannot-load-cascading-field-group","Unable to load cascading groups : " + he,he);
			}

			//Clear metadata cache
			CacheManager.getInstance().setCachedObject(
					"METADATA_INFO", 
					CASCADING_GROUPS_CACHE_KEY, 
					null);
		}

		log.trace(">>retrieveAllCasacdignFieldGroups()");
		return entityMap;
	}   	 


	/**
	 * Retrieve field value to cascading domain value map.
	 * 
	 * @param groupEntity the group entity
	 * @param context the context
	 * @param session the session
	 * 
	 * @return the map
	 * 
	 * @throws BaseTeamsException the base teams exception
	 */
	public Map<Object, CascadingDomainValue> retrieveFieldValueToCascadingDomainValueMap(CascadingGroupEntity groupEntity,
			StorageContext context, SecuritySession session) throws BaseTeamsException{
		log.debug(">>retrieveFieldValueToCascadingDomainValueMap()");		
		Map<TeamsIdentifier, Map<Object, CascadingDomainValue>> cachedValueMaps = 
			(Map<TeamsIdentifier, Map<Object, CascadingDomainValue>>)
			CacheManager.getInstance().getCachedObject(
					"METADATA_INFO", 
					CASCADING_DOMAIN_VALUES_CACHE_KEY);	

		// The new empty map is stored before any values are loaded. Later puts therefore change
		// the object the cache already holds.
		if(cachedValueMaps == null){
			cachedValueMaps = new LinkedHashMap<TeamsIdentifier, Map<Object, CascadingDomainValue>> ();  
			//Set metadata cache
			CacheManager.getInstance().setCachedObject(
					"METADATA_INFO", 
					CASCADING_DOMAIN_VALUES_CACHE_KEY, 
					cachedValueMaps);					
		}

		// Values are cached per group id. A group that is not cacheable is never put, so its
		// values are loaded again on every call.
		Map<Object, CascadingDomainValue> valueMap = cachedValueMaps.get(groupEntity.getGroup().getId()); 		
		if(valueMap == null){	
			//Values for group not loaded or not cacheable; load them
			valueMap = loadCascadingDomainValues(groupEntity, context, session);
			//If group is cachable, cache it
			if(groupEntity.getGroup().isCacheable())
				cachedValueMaps.put(groupEntity.getGroup().getId(), valueMap);
		}

		// The map is written back even when it was just read from the cache. This keeps the cache
		// entry pointing at the map that was changed.
		if(cachedValueMaps != null && !cachedValueMaps.isEmpty()){
			//Overwrite cache
			CacheManager.getInstance().setCachedObject(
					"METADATA_INFO", 
					CASCADING_DOMAIN_VALUES_CACHE_KEY, 
					cachedValueMaps);									
		}

		log.debug("<<retrieveFieldValueToCascadingDomainValueMap()");
		return valueMap;		
	}


	/**
	 * Load cascading domain values.
	 * 
	 * @param groupEntity the group entity
	 * @param context the context
	 * @param session the session
	 * 
	 * @return the map
	 * 
	 * @throws BaseTeamsException the base teams exception
	 */
	private Map<Object, CascadingDomainValue> loadCascadingDomainValues(CascadingGroupEntity groupEntity, StorageContext context, SecuritySession session) throws BaseTeamsException{
		log.debug(">>loadCascadingDomainValues()");		
		CascadingGroup group = groupEntity.getGroup();
		if(log.isDebugEnabled())
			log.debug("Loading values for cascading group " + group.getId());
				
		// Falls back to the default manager when no manager was attached. The error messages still
		// name the group's configured class, not the default that failed to load.
		CascadingDomainManager mgr = null;
		if(groupEntity.getDomainManager()!=null){
			mgr = groupEntity.getDomainManager();
		}
		else{
			//Load default manager class		
			try {
				log.debug("Using domain manager for values...");
				mgr = (CascadingDomainManager)
				Class.forName("com.eldanex.server.metadata.admin.entity.DefaultCascadingDomainManager").
				newInstance();
			} catch (InstantiationException e) {
				String msg = "InstantiationException for class " + groupEntity.getGroup().getImplementationClass() +':' + e;
				log.error(msg,e);
				throw new BaseTeamsException("message.error.common.invalid-configuration",
						msg,e);
			} catch (IllegalAccessException e) {
				String msg = "IllegalAccessException for class " + groupEntity.getGroup().getImplementationClass()+':' + e;
				log.error(msg,e);
				throw new BaseTeamsException("message.error.common.invalid-configuration", 
						msg,e);
			} catch(ClassNotFoundException e){
				String msg = "ClassNotFoundException for class " + groupEntity.getGroup().getImplementationClass() +':' + e;
				log.error(msg,e);
				throw new BaseTeamsException("message.error.common.invalid-configuration", 
						msg,e);
			}
		}

		//Retrieve labels		
		Map<Object, CascadingDomainValue> valueMap = 
			mgr.retrieveFieldValueToCascadingDomainValueMap(group, new ServerPluginResources(context, session));
		if(log.isDebugEnabled())
			log.debug("Retrieved map " + valueMap);
		log.debug("<<loadCascadingDomainValues()");		
		return valueMap;		
	}


	/**
	 * Retrieve cascading group by id.
	 * 
	 * @param cascadingGroupId the cascading group id
	 * @param resources the resources
	 * 
	 * @return the cascading group entity
	 */
	public CascadingGroupEntity retrieveCascadingGroupById(TeamsIdentifier cascadingGroupId, ServerPluginResources resources) throws BaseTeamsException{
		log.trace(">>retrieveCascadingGroupById()");
		StorageContext context = resources.getStorageContext();
		//Metadata is cached - check
		Map<TeamsIdentifier, CascadingGroupEntity> entityMap = new HashMap<TeamsIdentifier, CascadingGroupEntity>();
		entityMap = (Map<TeamsIdentifier, CascadingGroupEntity>)
		CacheManager.getInstance().getCachedObject(
				"METADATA_INFO", 
				CASCADING_GROUPS_CACHE_KEY);

		CascadingGroupEntity groupEntity = null;

		// Goes to the database when the cache is missing, empty, or lacks this id. A group loaded
		// here goes into a local map only, so the group cache is not updated by this method.
		if(entityMap == null || entityMap.values().size() ==0 || !(entityMap == null || entityMap.containsKey(cascadingGroupId))){
			//Not in cache, load it from the database
			//Must use linked hash map so we preserve the ordering given by query
			entityMap = new LinkedHashMap<TeamsIdentifier, CascadingGroupEntity>();
			try {
				//Load the cascading group
				Session s = context.getHibernateSession();
				Query q = s.getNamedQuery(CASCADING_GROUP_BY_ID_QUERY);
				q.setParameter("cascadingGroupId", cascadingGroupId.getTeamsId());
				boolean debug = log.isDebugEnabled();
				List<CascadingGroupEntity> l = q.list();
				for (CascadingGroupEntity entity : l) {
					if(debug) log.debug("Loaded entity " + entity.getGroup().getId());									
					entity.getGroup().setElementMap(getElementsForGroup(context, entity));
					if(entity.getGroup().getImplementationClass() == null || entity.getGroup().getImplementationClass().length() == 0)
						entity.getGroup().setImplementationClass("com.eldanex.server.metadata.admin.entity.DefaultCascadingDomainManager");

					//Initialize the group's domain manager
					if(entity.getGroup().getImplementationClass() != null && entity.getGroup().getImplementationClass().length() > 0)
						initializeCascadingDomain(entity, resources);
					// The id query is expected to return at most one row. If it returns more, the
					// last row is the one returned.
					groupEntity = entity;
					entityMap.put(entity.getGroup().getId(), entity);
				}  
			}//try
			catch (HibernateException he) {
				throw new BaseTeamsException("message.error.metadata.cannot-load-cascading-field-group","Unable to load cascading groups : " + he,he);
			}
		}		
		else if(entityMap != null && entityMap.containsKey(cascadingGroupId)){
			groupEntity = entityMap.get(cascadingGroupId);			
		}//else

		log.trace("<<retrieveCascadingGroupById()");
		return groupEntity;
	}


	/**
	 * Retrieve cascading group by names.
	 * 
	 * @param cascadingGroupNames the cascading group names
	 * @param resources the resources
	 * 
	 * @return the list< cascading group entity>
	 */
	public List<CascadingGroupEntity> retrieveCascadingGroupByNames(List<String> cascadingGroupNames, ServerPluginResources resources) throws BaseTeamsException{
		log.trace(">>retrieveCascadingGroupByNames()");
		StorageContext context = resources.getStorageContext();

		List<CascadingGroupEntity> groupEntity = new ArrayList<CascadingGroupEntity>();

		try {
			//Load the named cascading groups
			Session s = context.getHibernateSession();
			Query q = s.getNamedQuery(CASCADING_GROUP_BY_NAME_QUERY);
			// Names are bound as a list parameter for an IN-style named query.
			q.setParameterList("cascadingGroupNames", cascadingGroupNames);
			boolean debug = log.isDebugEnabled();
			List<CascadingGroupEntity> l = q.list();
			for (CascadingGroupEntity entity : l) {
				if(debug) log.debug("Loaded entity " + entity.getGroup().getId());									
				entity.getGroup().setElementMap(getElementsForGroup(context, entity));
				if(entity.getGroup().getImplementationClass() == null || entity.getGroup().getImplementationClass().length() == 0)
					entity.getGroup().setImplementationClass("com.eldanex.server.metadata.admin.entity.DefaultCascadingDomainManager");

				//Initialize the group's domain manager
				if(entity.getGroup().getImplementationClass() != null && entity.getGroup().getImplementationClass().length() > 0)
					initializeCascadingDomain(entity, resources);
				groupEntity.add(entity);
			}  
		}//try
		catch (HibernateException he) {
			throw new BaseTeamsException("message.error.metadata.cannot-load-cascading-field-group","Unable to load cascading groups : " + he,he);
		}

		log.trace("<<retrieveCascadingGroupByNames()");
		return groupEntity;
	}


	/**
	 * Gets the elements for group.
	 * 
	 * @param context the context
	 * @param entity the entity
	 * 
	 * @return the elements for group
	 * 
	 * @throws BaseTeamsException the base teams exception
	 */
	private Map<Integer, CascadingElement> getElementsForGroup(StorageContext context, CascadingGroupEntity entity)throws BaseTeamsException{
		Map<Integer, CascadingElement> elementMap = new LinkedHashMap<Integer, CascadingElement>();
		Map<TeamsIdentifier,Map<Integer, CascadingElement>> groupElementMap = 
			(Map<TeamsIdentifier,Map<Integer, CascadingElement>>)
			CacheManager.getInstance().getCachedObject("METADATA_INFO", CASCADING_GROUP_ELEMENTS_CACHE_KEY);

		boolean getElementsFromDB = false;

		// Both a missing cache and an empty cache count as a miss.
		if(groupElementMap == null || groupElementMap.isEmpty())
			getElementsFromDB = true;
		else if(groupElementMap.get(entity.getGroup().getId()) == null)
			getElementsFromDB = true;			

		if(getElementsFromDB){
			// On a miss the whole element cache is replaced by a map that holds only this group.
			// Cached entries for other groups are dropped and reload on their next request.
			groupElementMap = new LinkedHashMap<TeamsIdentifier,Map<Integer, CascadingElement>>();

			// A group without a domain table name gets an empty element map, and that empty map is
			// still cached.
			if(entity.getGroup() != null && entity.getGroup().getDomainTableName() != null){
				List<CascadingTableElementEntity> elementEntities = retriveCascadingElements(entity.getGroup().getDomainTableName(), context);
				if(elementEntities != null && !elementEntities.isEmpty()){
					for (CascadingTableElementEntity elem : elementEntities) {
						// Keyed by sequence number. If two elements share a sequence, the later
						// one in the query result wins.
						elementMap.put(elem.getElement().getSeq(), elem.getElement());
					}
				}
			}
			//Add elements to group map
			groupElementMap.put(entity.getGroup().getId(), elementMap);
			//Set metadata cache
			CacheManager.getInstance().setCachedObject("METADATA_INFO", CASCADING_GROUP_ELEMENTS_CACHE_KEY, groupElementMap);
		}
		else{
			elementMap = groupElementMap.get(entity.getGroup().getId());
		}

		return elementMap;
	}


	/**
	 * Retrive cascading elements.
	 * 
	 * @param domainTableName the domain table name
	 * @param context the context
	 * 
	 * @return the list< cascading table element entity>
	 * 
	 * @throws BaseTeamsException the base teams exception
	 */
	public List<CascadingTableElementEntity> retriveCascadingElements(String domainTableName, StorageContext context) throws BaseTeamsException {
		log.trace(">>retriveCascadingElements()");
		List<CascadingTableElementEntity> elementEntities = null;
		try {
			//Load the elements of the table
			Session s = context.getHibernateSession();
			Query q = s.getNamedQuery(CASCADING_TABLE_ELEMENTS_QUERY);
			q.setParameter("domainTableName", domainTableName.toUpperCase());
			boolean debug = log.isDebugEnabled();
			if(debug) log.debug("Executing Query " + q.getQueryString());
			elementEntities = q.list();			
		}//try
		catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.metadata.cannot-load-cascading-elements",
					"Unable to retrieve cascading elements " + bte, bte);
		}
		log.trace("<<retriveCascadingElements()");
		return elementEntities;
	}


	/**
	 * Retrive cascading elements by domain id.
	 * 
	 * @param domainId the domain id
	 * @param context the context
	 * 
	 * @return the list< cascading table element entity>
	 * 
	 * @throws BaseTeamsException the base teams exception
	 */
	public List<CascadingTableElementEntity> retriveCascadingElementsByDomainId(String domainId,
			StorageContext context) throws BaseTeamsException  
	{
		log.trace(">>retriveCascadingElements()");
		List<CascadingTableElementEntity> elementEntities = null;
		try {

			//Load the elements of the domain
			Session s = context.getHibernateSession();
			Query q = s.getNamedQuery(RETRIEVE_CASCADING_TABLE_ELEMENTS_BY_DOMAIN_ID_QUERY);
			// The domain id is upper-cased before binding, just like the table name above.
			q.setParameter("domainId", domainId.toUpperCase());
			boolean debug = log.isDebugEnabled();
			if(debug) log.debug("Executing Query " + q.getQueryString());
			elementEntities = q.list();			
		}//try
		catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.metadata.cannot-load-cascading-elements",
					"Unable to retrieve cascading elements " + bte, bte);
		}
		log.trace("<<retriveCascadingElements()");
		return elementEntities;
	}


	/**
	 * Retrieve cascading elements map.
	 * 
	 * @param domainTableName the domain table name
	 * @param context the context
	 * 
	 * @return the map
	 * 
	 * @throws BaseTeamsException the base teams exception
	 */
	public Map<Integer, CascadingElement> retrieveCascadingElementsMap(String domainTableName,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>retriveCascadingElementsMap()");
		Map<Integer, CascadingElement> elementMap = new HashMap<Integer, CascadingElement>();

		List<CascadingTableElementEntity> elementEntities = retriveCascadingElements(domainTableName, context);
		if(elementEntities != null && !elementEntities.isEmpty()){
			for (CascadingTableElementEntity elem : elementEntities) {
				elementMap.put(new Integer(elem.getElement().getSeq()), elem.getElement());
			}
		}
		log.trace("<<retriveCascadingElementsMap()");
		return elementMap;
	}


	/**
	 * Adds the cascading elements.
	 * 
	 * @param elementEntities the element entities
	 * @param context the context
	 * 
	 * @throws BaseTeamsException the base teams exception
	 */
	public void addCascadingElements (List<CascadingTableElementEntity> elementEntities, StorageContext context) throws BaseTeamsException{
		log.trace(">>addCascadingElements()");
		Session hibernateSession = context.getHibernateSession();
		//Add elements to table		
		try{		
			// Saving goes through the batch helper. The caches are cleared only if no
			// HibernateException was thrown.
			HibernateUtil.batchSaveEntities(elementEntities, hibernateSession);

			//Be sure any cache is flushed
			clearCache();

		} catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.metadata.admin.cascading.element.add", 
					"Unable to add cascading elements " + bte, bte);
		}
		log.trace("<<addCascadingElements()");
	}	


	/**
	 * Delete cascading elements.
	 * 
	 * @param elementEntities the element entities
	 * @param context the context
	 * 
	 * @throws BaseTeamsException the base teams exception
	 */
	public void deleteCascadingElements (List<CascadingTableElementEntity> elementEntities, StorageContext context) throws BaseTeamsException{
		log.trace(">>deleteCascadingElements()");
		Session hibernateSession = context.getHibernateSession();
		//Delete elements from table		
		try{		
			HibernateUtil.batchDeleteEntities(elementEntities, hibernateSession);

			//Be sure any cache is flushed
			clearCache();

		} catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.metadata.admin.cascading.element.delete", 
					"Unable to delete cascading elements " + bte, bte);
		}
		log.trace("<<deleteCascadingElements()");
	}	


	/**
	 * Retrive cascading group domain table names.
	 * 
	 * @param context the context
	 * 
	 * @return the domain table names
	 * 
	 * @throws BaseTeamsException the base teams exception
	 */
	public List<String> retriveCascadingGroupDomainTableNames(StorageContext context) throws BaseTeamsException {
		log.trace(">>retriveCascadingGroupDomainTableNames()");
		List<String> tableNames = new ArrayList<String>();
		Session s = context.getHibernateSession();
		try {
			Query q = s.getNamedQuery(CASCADING_GROUP_DOMAIN_TABLE_NAME_QUERY);
			boolean debug = log.isDebugEnabled();
			if(debug) log.debug(" Executing query " + CASCADING_GROUP_DOMAIN_TABLE_NAME_QUERY);
			tableNames =  q.list();			

		}//try
		catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.metadata.invalid-data",
					"Error getting domain table names of cascadign groups" + bte, bte);
		}
		log.trace("<<retriveCascadingGroupDomainTableNames()");
		return tableNames;
	}


	/**
	 * Retrieve cascading lookup values.
	 * 
	 * @param tableName the table name
	 * @param throwException the throw exception
	 * @param context the context
	 * @param session the session
	 * 
	 * @return the map
	 * 
	 * @throws BaseTeamsException the base teams exception
	 */
	public Map<Object, CascadingDomainValue> retrieveCascadingLookupValues(String tableName, boolean throwException
			, StorageContext context, SecuritySession session)throws BaseTeamsException { 
		Map<Object, CascadingDomainValue> valueMap = new LinkedHashMap<Object, CascadingDomainValue> ();		

		Statement s = null;
		ResultSet rs = null;
		StringBuffer queryFromElements = null;

		List<CascadingTableElementEntity> elemEntities = CascadingGroupEntityStorageManager.getInstance().retriveCascadingElements(tableName, context);

		if(elemEntities != null && !elemEntities.isEmpty()){
			//Separate out into a map of seq, cascading element
			Map<Integer, CascadingElement> elementMap = new HashMap<Integer, CascadingElement>();
			for (CascadingTableElementEntity entity : elemEntities) {
				elementMap.put(new Integer(entity.getElement().getSeq()), entity.getElement());
			}

			//Query from them
			queryFromElements = new StringBuffer("Select code, "); 
			StringBuffer columnNames = new StringBuffer(" ");
			//Sort by key
			List keys = new ArrayList(elementMap.keySet());
			Collections.sort(keys);

			for (Iterator keyIterator = keys.iterator(); keyIterator.hasNext();) {
				Object k = keyIterator.next();
				columnNames.append(elementMap.get(k).getId().getColumnName());
				//append comma
				if(keyIterator.hasNext()) columnNames.append(" , ");
			}

			//Validate the table name				
			if(!SQLQueryCleanser.isValidDatabaseObjectIdentifier(tableName)){
				log.error("Database identifier for the table" + tableName + " is not valid.");
				String msg = "Database identifier for the table" + tableName + " is not valid.";
				throw new BaseTeamsException("message.error.common.invalid-configuration", 
						msg);
			}			

			//Append table name
			queryFromElements.append(columnNames).append("  from ").append (tableName);
			try {
				//Use the storage context's JDBC connection
				Connection c = context.getJDBCConnection();
				s = c.createStatement();
				if(log.isDebugEnabled())log.debug("Executing SQL [" + queryFromElements + ']');
				rs = s.executeQuery(queryFromElements.toString());
				log.debug("Query complete.");
				//Map the returned values to objects


				while(rs.next()) {		      
					Object fieldValue = null;

					CascadingDomainValue cascadingDomainValue = new CascadingDomainValue();
					// Column 1 is always "code", because the select starts with it.
					fieldValue = rs.getString(1);

					cascadingDomainValue.setFieldValue(fieldValue);

					//Map element value:
					//This is the translated value used for display
					Map<Integer, DomainValue> elementValues = new HashMap<Integer, DomainValue>(elementMap.size());	
					for (Iterator elementKeyIterator = keys.iterator(); elementKeyIterator.hasNext();) {
						Integer k = (Integer)elementKeyIterator.next();
						CascadingElement element = elementMap.get(k);
						// Values are read by column name, so their order in the select does not
						// matter here.
						Object displayCode = rs.getObject(element.getId().getColumnName());
						//Translate if a value is set
						if(displayCode != null){				   
							TeamsIdentifier elementDoaminId = element.getDomainId();
							// The element's domain and its value map are looked up for every
							// non-null cell of every row.
							MetadataFieldDomainEntity domainEntity = MetadataFieldDomainEntityStorageManager.getInstance().retrieveDomainById(elementDoaminId, context, session);				       
							Map<Object, DomainValue> domainValues = MetadataFieldDomainEntityStorageManager.getInstance().
							retrieveFieldValueToDomainValueMap(domainEntity, context, session);
							//Convert to the domain's datatype so the code matches the keys of the domain values
							if("CHAR".equals(domainEntity.getDomain().getDatatype()))
								displayCode = new String(displayCode.toString());
							else if("INTEGER".equals(domainEntity.getDomain().getDatatype()))
								displayCode = new Integer(displayCode.toString());
							else if("NUMBER".equals(domainEntity.getDomain().getDatatype()))
								displayCode = new BigDecimal(displayCode.toString());
							//Translate (this is the value to display)
							DomainValue displayValue = domainValues.get(displayCode);
							elementValues.put(k, displayValue);
						}
					}
					cascadingDomainValue.setElementValues(elementValues);
					// Keyed by the code string. Rows with duplicate codes keep only the last row.
					valueMap.put(cascadingDomainValue.getFieldValue(), cascadingDomainValue);
				}
			}            
			catch(SQLException e) {
				String msg = "An error occurred while executing the SQL query for the cascading table " + tableName + 
				". The SQL is [" + queryFromElements +	"]. Please validate the SQL. Error:" + e;
				log.error(msg,e);
				throw new BaseTeamsException("message.error.common.invalid-configuration", 
						msg, e);
			}
			finally{
				// Runs on success and on failure, so the statement and result set are always
				// released.
				JDBCUtil.closeStatementAndResultSetWithoutSQLException(s, rs);
			}
		}
		//If the table has no elements, throw an exception when requested
		else if(throwException)
			throw new BaseTeamsException("message.error.common.invalid-configuration", 
					"Cascading table [" + tableName + "] does not have any elements ");



		return valueMap;
	}


	/**
	 * Clear cache.
	 */
	private void clearCache(){
		//Set metadata cache back to null
		CacheManager.getInstance().setCachedObject(
				"METADATA_INFO", 
				CASCADING_GROUPS_CACHE_KEY, 
				null
		);
		//Set metadata cache back to null
		CacheManager.getInstance().setCachedObject(
				"METADATA_INFO", 
				CASCADING_GROUP_ELEMENTS_CACHE_KEY, 
				null
		);
		//Set metadata cache back to null
		CacheManager.getInstance().setCachedObject(
				"METADATA_INFO", 
				CASCADING_DOMAIN_VALUES_CACHE_KEY, 
				null
		);

	}

}
