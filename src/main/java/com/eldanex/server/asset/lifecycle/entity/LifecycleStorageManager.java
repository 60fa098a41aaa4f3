/*
 * Persists and reads LifecycleEntity records through the Hibernate session carried by the caller's
 * StorageContext, so the caller owns that session and its transaction. The one shared instance is
 * reached only through getInstance. Writes go one entity at a time with a flush after each. Reads
 * run a named query bound to the asset ids, then detach every loaded entity before returning them
 * as a list. Hibernate failures in either path are rethrown as BaseTeamsException with the common
 * database-error message key.
 */
package com.eldanex.server.asset.lifecycle.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 *
 *  Responsible for loading and saving Lifecycle info
 */
public class LifecycleStorageManager implements TeamsStorageManager {
	private static final Log log = LogFactory.getLog(LifecycleStorageManager.class);

	/**
	 * Name passed to getNamedQuery in retrieveLifecycleEntities; it has to match the name under
	 * which the query is declared in the Hibernate mapping.
	 */
	private static final String RETRIEVE_LIFECYCLE_ENTITIES_BY_ASSET_IDS = "com.eldanex.server.asset.lifecycle.entity.BrandConfigurationStorageManager.RETRIEVE_LIFECYCLE_ENTITIES_BY_ASSET_IDS";

	private static final LifecycleStorageManager _instance = new LifecycleStorageManager();
	
	private LifecycleStorageManager(){
	}
	
	public static final LifecycleStorageManager getInstance(){
		return _instance;
	}
	
	/**
	 * 
	 * @param entities
	 * @param context
	 * @param session
	 */
	public void addUpdateLifecycleEntities(List<LifecycleEntity> entities, StorageContext context, SecuritySession session) throws BaseTeamsException {
		Session hiberSession = context.getHibernateSession();
		// An empty list does nothing. Flushing inside the loop sends each entity's SQL at once, so
		// a failing entity stops the loop while the ones before it are already flushed.
		for (LifecycleEntity entity : entities) {
			try {
				hiberSession.saveOrUpdate(entity);
				hiberSession.flush();
			} catch (HibernateException e) {
				throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
			}			
		}
	}
	
	/**
	 * 
	 * @param assetIdList
	 * @param context
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<LifecycleEntity> retrieveLifecycleEntities(List<AssetIdentifier> assetIdList, StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveLifecycleEntities()");
		Collection<LifecycleEntity> results = null;
		// The ids go to HibernateUtil as an array bound to the query parameter named assetIds.
		AssetIdentifier[] assetIds = assetIdList.toArray(new AssetIdentifier[0]);
		try {
			Session hibernateSession = context.getHibernateSession();
			Query query = hibernateSession.getNamedQuery(RETRIEVE_LIFECYCLE_ENTITIES_BY_ASSET_IDS);
			results = HibernateUtil.retrieveEntitiesById(assetIds, query, "assetIds");
			for (LifecycleEntity entity : results) {
				// Evicting detaches the entity, so later edits by the caller are not written back
				// when the session is next flushed.
				hibernateSession.evict(entity);
			}
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
		//convert the results to a list
		List<LifecycleEntity> list = new ArrayList<LifecycleEntity>(results);
		log.trace("<<retrieveLifecycleEntities()");
		return list;
	}
}
