/*
 * Stores, deletes and looks up asset metadata field lock entities through the Hibernate session of
 * the given StorageContext. createLocks and unlock change rows and flush before returning. The
 * lookups either group lock field ids by asset, using getAssetMetadataFieldLocks, or list the
 * locks of one asset. Under GENERAL_INFO/LOCKED_METADATA_FIELDS the cache holds "true" or "false":
 * createLocks sets "true", hasLockedMetadataFields fills it from a row count on a miss, and unlock
 * leaves it unchanged.
 */
package com.eldanex.server.asset.metadata.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Class which manages creating, removing and looking up asset metadata field locks.
 */
public class AssetMetadataFieldLockStorageManager
{
	private static final Log log = LogFactory.getLog( AssetMetadataFieldLockStorageManager.class );

		
	public void createLocks( 
		Collection<AssetMetadataFieldLock> locks,
		StorageContext context,
		SecuritySession session )
		throws BaseTeamsException
	{		
		Session hiberSession = context.getHibernateSession();
		for ( AssetMetadataFieldLock lockEntity : locks )
		{
			log.debug("saving :" + lockEntity);
			// Locks already attached to the session skip saveOrUpdate, and the flush below writes
			// any changes made to them.
			if ( !hiberSession.contains( lockEntity ) )
			{
				hiberSession.saveOrUpdate( lockEntity);
			}						
		}
		// the flag is cached as a string, see hasLockedMetadataFields
		CacheManager.getInstance().setCachedObject("GENERAL_INFO",
				 "LOCKED_METADATA_FIELDS", Boolean.valueOf(true).toString());
		// The flush runs the pending inserts and updates before the method returns, so errors from
		// the database surface here.
		hiberSession.flush();		
	}
	
	
	public void unlock(
		Collection<AssetMetadataFieldLock> locks,
		StorageContext context,
		SecuritySession session )
		throws BaseTeamsException
	{		
		Session hiberSession = context.getHibernateSession();
		for ( AssetMetadataFieldLock lockEntity : locks )
		{
			log.debug("removing :" + lockEntity);
			// The delete is only queued here, and the flush after the loop runs it.
			hiberSession.delete( lockEntity );						
		}

		hiberSession.flush();		
	}
	
	/**
	 * A map is returned, which holds AssetIdentifier as the key 
	 * and List (which holds TeamsIdentifiers as entry elements) as the value. 
	 * 
	 * @param assetIds
	 * @param context
	 * @param session
	 * @return the locked metadata field ids per asset id
	 * @throws BaseTeamsException
	 */
	public Map<AssetIdentifier, List<TeamsIdentifier>> getMapOfAssetIdsToMetadataFieldIds( 
		List<AssetIdentifier> assetIds,
		StorageContext context,
		SecuritySession session )
		throws BaseTeamsException
	{
		// Any empty or unknown asset id yields no locks and so no key in the map, never an empty
		// list.
		List<AssetMetadataFieldLock> locks = getAssetMetadataFieldLocks( assetIds, context, session );				
		Map<AssetIdentifier, List<TeamsIdentifier>> assetIdToMetadataFieldIdMap = 
			new HashMap<AssetIdentifier, List<TeamsIdentifier>>();
				
		// populate the list of asset identifiers and their corresponding locked metadata fields
		AssetIdentifier assetId = null;		
		for ( AssetMetadataFieldLock lockEntity : locks )
		{
			assetId = lockEntity.getAssetId();
			TeamsIdentifier fieldIdentifier = lockEntity.getMetadataFieldId();
			List<TeamsIdentifier> metadataFieldIds = null;
			
			// For example, locks (A,f1), (B,f2), (A,f3) give {A:[f1,f3], B:[f2]}. Field ids keep
			// the order in which the query returned them, and duplicates are kept.
			if ( assetIdToMetadataFieldIdMap.containsKey( assetId ) )
			{
				metadataFieldIds = assetIdToMetadataFieldIdMap.get( assetId );
			}
			else
			{
				metadataFieldIds = new LinkedList<TeamsIdentifier>();
			}
			
			metadataFieldIds.add( fieldIdentifier );
			// Putting the list back is only needed for a new list, and re-putting an existing list
			// replaces it with itself.
			assetIdToMetadataFieldIdMap.put( assetId, metadataFieldIds );
		}
		
		return assetIdToMetadataFieldIdMap;		
	}
	

	/**
	 * Given a list of AssetIdentifiers, returns the corresponding AssetMetadataFieldLock's
	 * 
	 *   
	 * @param assetIdentifiers
	 * @param context
	 * @param session
	 * @return the locks of the given assets
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<AssetMetadataFieldLock> getAssetMetadataFieldLocks( 
		List<AssetIdentifier> assetIdentifiers, 
		StorageContext context,
		SecuritySession session )
		throws BaseTeamsException
	{
		log.trace(">> getAssetMetadataFieldLocks()");
		// the query parameter list takes the ids as strings
		List<String> ids = new ArrayList<String>();
		for ( AssetIdentifier id : assetIdentifiers )
		{
			// The ids are converted with asString because the query parameter list is compared as
			// strings.
			ids.add( id.asString() );
		}	
					
		Session hibernateSession = context.getHibernateSession();
		StringBuilder hql = new StringBuilder();
		hql.append( "FROM AssetMetadataFieldLock " );
		hql.append( "WHERE assetId in (:assetIds)" );
		Query query = hibernateSession.createQuery( hql.toString() );
		// The helper binds the string list to the :assetIds parameter and runs the query.
		List<AssetMetadataFieldLock> result = HibernateUtil.executeBatchableQueryWithParamList( query, "assetIds", ids );
		log.trace("<< getAssetMetadataFieldLocks()");
		return result;
	}
	
	
	@SuppressWarnings("unchecked")
	public List<AssetMetadataFieldLock> getLocksForAsset (
			AssetIdentifier assetIdentifier,
			StorageContext context,
			SecuritySession session )
			throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		StringBuilder hql = new StringBuilder();
		hql.append( "FROM AssetMetadataFieldLock " );
		hql.append( "WHERE assetId = :assetId" );
		Query query = hibernateSession.createQuery( hql.toString() );
		// This binds getTeamsId, whereas getAssetMetadataFieldLocks binds asString, so the stored
		// assetId column must match this form.
		query.setString( "assetId", assetIdentifier.getTeamsId() );
		return query.list();		
	}
	
	public boolean hasLockedMetadataFields (
			StorageContext context)
			throws BaseTeamsException
	{
		String hasLockedFields = 
			(String) CacheManager.getInstance().getCachedObject(
					"GENERAL_INFO",
					"LOCKED_METADATA_FIELDS");
		
		boolean bHasLockedFields = false;
		
		// On a cache miss the rows are counted once, and the result is cached as the string "true"
		// or "false" for later calls.
		if (hasLockedFields == null)
		{
			long count = 0;
			Session hibernateSession = context.getHibernateSession();
			StringBuilder hql = new StringBuilder();
			hql.append("SELECT COUNT(ame) FROM AssetMetadataFieldLock ame ");	
			Query query = hibernateSession.createQuery(hql.toString());
			
			// COUNT yields a single row, so the loop keeps that value, and count stays 0 if no row
			// comes back.
			for (Iterator it = query.iterate(); it.hasNext();)
			{
				count = ((Long) it.next()).longValue();
			}
			
			bHasLockedFields = count > 0;
			
			CacheManager.getInstance().setCachedObject("GENERAL_INFO",
					 "LOCKED_METADATA_FIELDS", 
					new Boolean(bHasLockedFields).toString());
		}
		else
		{
			// Boolean.valueOf gives true only for "true" in any case, so any other cached string
			// reads as false.
			bHasLockedFields = Boolean.valueOf(hasLockedFields).booleanValue();
		}
		
		return bHasLockedFields;
	}
	
	
	
}
