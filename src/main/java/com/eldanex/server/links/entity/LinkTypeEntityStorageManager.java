package com.eldanex.server.links.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.LinkType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Responsible for central storage and retrieval of LinkTypeEntity objects.
 * Through this class, the notion of caching to optimize read operations
 * is externalized and isolated from the LinkTypeEntity concept itself.
 *  
 */
public final class LinkTypeEntityStorageManager implements TeamsStorageManager
{
	private static final Log log = LogFactory.getLog(LinkTypeEntityStorageManager.class);
	
	private static final String DISTINCT_LINK_TYPES_FOR_SOURCES_QUERY = "com.eldanex.server.links.entity.LinkTypeEntityStorageManager.DISTINCT_LINK_TYPES_FOR_SOURCES"; 
	private static final String DISTINCT_LINK_TYPES_FOR_SOURCES_QUERY_FOR_ADMIN = "com.eldanex.server.links.entity.LinkTypeEntityStorageManager.DISTINCT_LINK_TYPES_FOR_SOURCES_FOR_ADMIN";
	private static final String RETRIEVE_ALL_LINK_TYPES_QUERY = "com.eldanex.server.links.entity.LinkTypeEntityStorageManager.RETRIEVE_ALL_LINK_TYPES";
	private static final String LINK_TYPE_MAP_CACHE_KEY = "com.eldanex.server.links.entity.LinkTypeEntityStorageManager-LINK_TYPE_MAP";
	
	private static final LinkTypeEntityStorageManager _instance = new LinkTypeEntityStorageManager();

	private LinkTypeEntityStorageManager()
	{

	}
	
	/**
	 * Returns the singleton instance of the storage manager class.
	 * 
	 * @return
	 */
	public static final LinkTypeEntityStorageManager getInstance()
	{
		return _instance;
	}
	
	
	/**
	 * Saves the given link type as a new entity and clears the link type cache.
	 * 
	 * @param linkType
	 * @param context
	 * @return The saved entity.
	 * @throws BaseTeamsException  
	 */
	public LinkTypeEntity createLinkTypeEntity(LinkType linkType, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>createLinkTypeEntity()");
		
		if(log.isDebugEnabled())
		{
			log.debug("Saving new link type " + linkType);
		}
		//CREATE AN ENTITY INSTANCE WRAPPING THE GIVEN LINK TYPE
		LinkTypeEntity entity = new LinkTypeEntity(linkType);
				
		//SAVE THE ENTITY
		try
		{
			Session hibernateSession = context.getHibernateSession();
			hibernateSession.save(entity);
			hibernateSession.flush();
			
		} catch(HibernateException e) {
			
			String msg = new StringBuffer("HibernateException while creating link type ")
				.append(linkType).append(':').append(e).toString();
			log.error(msg, e);		
			throw new BaseTeamsException("message.error.default", msg, e);
		}
		
		clearCacheAndNotify();
		
		log.trace("<<createLinkTypeEntity()");
		return (entity);
	}
	
	
	
	/**
	 * 
	 * @param linkTypeEntity
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void deleteLinkTypeEntity(LinkTypeEntity linkTypeEntity, 
            							StorageContext context)
            								throws BaseTeamsException
	{
		log.trace(">>deleteLinkTypeById()");

		if(log.isDebugEnabled())
		{
			log.debug("Deleting link type "  + linkTypeEntity.getLinkType().getId());
		}

		//DELETE THE ENTITY
		try
		{
			Session hibernateSession = context.getHibernateSession();
			hibernateSession.delete(linkTypeEntity);
			hibernateSession.flush();
			
		} catch(HibernateException e) {
			
			throw new BaseTeamsException("message.error.default", 
												"database error", e);
		}
		
		clearCacheAndNotify();
		
		log.trace("<<deleteLinkTypeById()");
		
		return;
	}
	
	
	
	/**
	 * Updates the given link type entity on the associated storage.
	 * 
	 * @param linkTypeEntity The entity to update, which will have been previously
	 * updated with the new link type definition.
	 * 
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void updateLinkTypeEntity(LinkTypeEntity linkTypeEntity, 
            								StorageContext context)
            									throws BaseTeamsException
	{
		log.trace(">>updateLinkTypeEntity()");

		if(log.isDebugEnabled())
		{
			log.debug("Updating link type " + linkTypeEntity);
		}

		//UPDATE THE ENTITY
		try
		{
			Session hibernateSession = context.getHibernateSession();
			hibernateSession.update(linkTypeEntity);
			hibernateSession.flush();
			
		} catch(HibernateException e) {
			
			throw new BaseTeamsException("message.error.default", 
											"database error", e);
		}
		
		clearCacheAndNotify();
		
		log.trace("<<updateLinkTypeEntity()");
		return;
	}
	
	/**
	 * Returns all link types as an id map, loading and caching it if it is
	 * not cached yet.
	 * 
	 * @param context
	 * @return  Maps from linkTypeId (TeamsIdentifier) to the LinkTypeEntity 
	 * instance for the given id. Never null.
	 * 
	 * @throws BaseTeamsException
	 */
	public TeamsIdMap retrieveLinkTypeIdToLinkTypeEntityMap(StorageContext context)
            													throws BaseTeamsException
   	{
   		log.trace(">>retrieveLinkTypeIdToLinkTypeEntityMap()");
   		
		TeamsIdMap ret = null;
		
		try
		{
			//DETERMINE IF WE ALREADY HAVE THE LINK TYPE MAP CACHED
			ret = (TeamsIdMap)CacheManager.getInstance().getCachedObject("LINK_INFO", 
																	LINK_TYPE_MAP_CACHE_KEY);
			//IF NOT, QUERY FOR, BUILD, AND CACHE IT
			if(ret == null)
			{
				log.info("Link type map not cached - loading it...");
				
				Session hibernateSession = context.getHibernateSession();
				Query query = hibernateSession.getNamedQuery(RETRIEVE_ALL_LINK_TYPES_QUERY);
				List list = query.list();
				
				ret = new TeamsIdMap(list.size());
				Iterator linkTypes = list.iterator();
				
				boolean debug = log.isDebugEnabled();
				
				while(linkTypes.hasNext())
				{
					//CASTING THE LINK TYPES BACK TO LINK TYPE ENTITY INSTANCES
					LinkTypeEntity linkType = (LinkTypeEntity)linkTypes.next();
					
					ret.putTeamsIdAndAssociatedObject(linkType.getEntityId(), linkType);
					
					if(debug)
					{
						log.debug("Loaded link type " + linkType.getEntityId());
					}
				}
				
				//CACHE THE LINK INFORMATION FOR FUTURE CALLS
				CacheManager.getInstance().setCachedObject("LINK_INFO", 
														LINK_TYPE_MAP_CACHE_KEY, 
														ret);
				log.info("Link type map cached.");
		
			}
		} catch(HibernateException e) {
			
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		
		log.trace(">>retrieveLinkTypeIdToLinkTypeEntityMap()");
		
		return (ret);
	}
	
	
	/**
	 * Retrieves a list of association type ids associated with the given
	 * set of source object ids.
	 * 
	 * @param sourceIds The source object ids to consider.
	 * 
	 * @param context
	 * 
	 * @return Maps from each of the given source ids to a list of the 
	 * association type ids for which at least one association exists 
	 * from that source object id. Source ids which are not associated 
	 * with any association types are not present in the map. 
	 * 
	 * @throws BaseTeamsException
	 */
	public TeamsIdMap retrieveSourceIdToLinkTypeIdListMap(TeamsIdentifier[] sourceIds,
	        												StorageContext context,
	        												SecuritySession session)
            													throws BaseTeamsException
	{
		log.trace(">>retrieveSourceIdToLinkTypeIdMap()");
		
		TeamsIdMap ret = new TeamsIdMap(sourceIds.length);
		
		try
		{			
			Session hibernateSession = context.getHibernateSession();
			
			Query query = null;
			
			if(!session.isSystemAdministrator())
			{
				query = hibernateSession.getNamedQuery(DISTINCT_LINK_TYPES_FOR_SOURCES_QUERY);
				query.setString("teamsUserId", session.getUserId().asString());
			}
			else
			{
				query = hibernateSession.getNamedQuery(DISTINCT_LINK_TYPES_FOR_SOURCES_QUERY_FOR_ADMIN);
			}
			
			List results = HibernateUtil.executeBatchableQueryWithParamList(query, 
							"teamsIdList", Arrays.asList(TeamsIdUtil.buildStringArrayFromIds(sourceIds)));
			
			log.debug("Executing query...");
			
			Iterator rows = results.iterator();
			
			log.debug("Query complete.");
			
			TeamsIdentifier lastId = null;
			
			//THIS WILL HOLD THE LIST OF TYPES SEEN SO FAR
			//FOR THE CURRENT SOURCE ID
			ArrayList typeIdList = null;
			
			boolean debug = log.isDebugEnabled();
			
			//LOOP THROUGH EACH OF THE ROWS AND TABULATE THE RESULT
			while(rows.hasNext())
			{
				//CASTING THE RESULT BACK TO OBJECT[]
				//WHERE [0] CONTAINS SRC ID AND [1]
				//CONTAINS TYPE ID
				Object[] row = (Object[])rows.next();
				
				TeamsIdentifier srcId = new TeamsIdentifier((String)row[0]);
				
				//IF WE'RE AT A NEW SRC ID, CREATE A NEW LIST
				if(lastId == null || !lastId.equals(srcId))
				{
					typeIdList = new ArrayList();
					ret.putTeamsIdAndAssociatedObject(srcId, typeIdList);
				}
				
				typeIdList.add(new TeamsIdentifier((String)row[1]));
				lastId = srcId;
				
				if(debug)
				{
					log.debug("Processed row with src:" + srcId + ",type:" + row[1]);
				}
			}
		} catch(HibernateException e) {
			
			throw new BaseTeamsException("message.error.default", 
											"database error", e);
		}
		
		log.trace("<<retrieveSourceIdToLinkTypeIdMap()");
		return (ret);
	}

	
	private void clearCacheAndNotify() throws BaseTeamsException
	{
		log.trace(">>clearCacheAndNotify()");
		CacheManager.getInstance().removeCachedObject("LINK_INFO", 
														LINK_TYPE_MAP_CACHE_KEY);
		
		log.debug("Cache cleared.");
		
		CacheManager.getInstance().broadcastRemoveCachedObject("TEAMS/cache", 
																"LINK_INFO", 
																LINK_TYPE_MAP_CACHE_KEY);
		
		log.trace("<<clearCacheAndNotify()");
	}
	
	
	/**
	 * Returns the link type with the given id (from the cached link type map), null when there is none.
	 */
	public LinkType retrieveLinkTypeById(String linkTypeId, StorageContext context) throws BaseTeamsException
	{
		if (linkTypeId == null)
		{
			return null;
		}
		LinkTypeEntity entity = (LinkTypeEntity) retrieveLinkTypeIdToLinkTypeEntityMap(context)
				.getAssociatedObjectForTeamsId(new TeamsIdentifier(linkTypeId));
		return entity == null ? null : entity.getLinkType();
	}

	/**
	 * Clears the local cache. Does not broadcast to the cluster.
	 */
	public void clearLocalCache()
	{
		log.trace(">>clearLocalCache()");
		CacheManager.getInstance().removeCachedObject("LINK_INFO", 
														LINK_TYPE_MAP_CACHE_KEY);
		log.trace("<<clearLocalCache()");
	}
}
