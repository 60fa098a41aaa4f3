/*
 * Singleton storage manager that saves and reads transient assets: groups of asset ids stored
 * under one collection id drawn from a database sequence, all sharing one expiration date.
 * Creation first runs a named delete query, then saves one TransientAssetEntity per id and
 * flushes. Retrieval loads the rows for a collection id with a named query and keeps only the ids
 * whose access control descriptor grants the view permission. All work goes through the Hibernate
 * session and JDBC connection of the caller's StorageContext. Hibernate exceptions are rethrown as
 * BaseTeamsException with a database error key.
 */
package com.eldanex.server.asset.admin.entity;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.admin.TransientAssetId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.security.entity.AssetSecurityStorageManager;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class AssetAdminStorageManager implements TeamsStorageManager
{
	/**
	 * Log.
	 */
    private static final Log log = LogFactory.getLog(AssetAdminStorageManager.class);
    
	/**
	 * Singleton instance.
	 */
	private static final AssetAdminStorageManager instance =
		new AssetAdminStorageManager();
	
	
	/**
	 * Each createTransientAssets call draws one value from this sequence and uses it as the
	 * collection id of every row it saves.
	 */
	private static final String TRANSIENT_ASSETS_SEQUENCE = "transient_assets_seq";

    /**
     * Names of the Hibernate named queries executed by this manager..
     */
    private static final String TRANSIENT_ASSET_QUERY = AssetAdminStorageManager.class.getName() + ".TRANSIENT_ASSET_QUERY";
    /**
     * Named queries are looked up under the class's fully qualified name plus a suffix, for
     * example
     * "com.eldanex.server.asset.admin.entity.AssetAdminStorageManager.TRANSIENT_ASSET_DELETE_QUERY".
     * The mapping must declare them under exactly these names.
     */
    private static final String TRANSIENT_ASSET_DELETE_QUERY = AssetAdminStorageManager.class.getName() + ".TRANSIENT_ASSET_DELETE_QUERY";

	
	// Prevent outside instantiation.
	private AssetAdminStorageManager()
	{
	}
	
	/**
	 * Retrieve singleton instance.
	 */
	public static final AssetAdminStorageManager getInstance()
	{
		// The shared instance holds only constants; all session and connection state comes in
		// through the StorageContext arguments.
		return instance;
	}

	
	/**
	 * Creates a number of TransientAssets that share one collection id and expire after the timeout.
	 * Expired TransientAssets are deleted first.
	 * 
	 * @param assetIds
	 * @param timeout timeout in seconds
	 * @param context
	 * @param session
	 * @return Long the collection id of the TransientAssets that were created.
	 * @throws BaseTeamsException
	 */
	public Long createTransientAssets(AssetIdentifier[] assetIds, Long timeout, StorageContext context,SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>CreateTransientAssets");
		// The purge runs before a sequence value is drawn, so if it throws, no collection id is
		// used up.
		deleteExpiredTransientAssets(context);
		Long returnValue = null;
		
		Session hibersession = context.getHibernateSession();
		Connection conn = context.getJDBCConnection();
		//Get next sequence number
		long sequenceValue = SequenceUtil.getNextValueInSequence(TRANSIENT_ASSETS_SEQUENCE,conn );
		
		//Expire timeout seconds from now
		Date expirationDate = new Date();
		long nowInMillseconds = expirationDate.getTime();
		// The timeout is in seconds, converted to milliseconds: a timeout of 300 gives an expiry
		// 300000 ms from now. A null timeout throws NullPointerException here.
		expirationDate.setTime(nowInMillseconds + (timeout.longValue() * 1000L));
		
		try
		{
			// An empty assetIds array saves no rows but still uses up a sequence value and returns
			// it; a null array throws NullPointerException.
			for ( int i = 0; i < assetIds.length; i++ )
			{
				//create a TransientAsset
				AssetIdentifier assetId = assetIds[i];
				// The row key combines the shared collection id with the asset id, so one
				// collection holds one row per asset.
				TransientAssetId transientAssetId = new TransientAssetId(new Long(sequenceValue), assetId);
				TransientAssetEntity entity = new TransientAssetEntity(transientAssetId, expirationDate);
				
				//insert entity into DB
				hibersession.save(entity);
			}
			// Flushing inside the try sends the inserts now, so Hibernate errors are wrapped here
			// instead of appearing later at commit.
			hibersession.flush();
		}
		catch ( HibernateException e )
		{
		 	throw new BaseTeamsException("message.error.common.database.error", "Hibernate Exception.", e );
		}
		
		returnValue = new Long(sequenceValue);
		
		log.trace("<<<CreateTransientAssets");
	 	return returnValue;
	}


	/**
	 * Runs the named delete query with no parameters, so any expiry cutoff has to come from the
	 * query definition itself; the affected row count is ignored.
	 */
	private void deleteExpiredTransientAssets(StorageContext context) throws BaseTeamsException
	{
		log.trace(">>>DeleteExpiredTransientAssets");
		Session hibersession = context.getHibernateSession();
		try
		{
			Query query = hibersession.getNamedQuery(TRANSIENT_ASSET_DELETE_QUERY);
			query.executeUpdate();

		}
		catch ( HibernateException e )
		{
		 	throw new BaseTeamsException("message.error.common.database.error", "Hibernate Exception.", e );
		}
		log.trace("<<<DeleteExpiredTransientAssets");
	}
	
	/**
	 * Retrieves the AssetIdentifiers for a particular collectionId that the session may view.
	 * 
	 * @param collectionId 
	 * @throws BaseTeamsException
	 */
	public AssetIdentifier[] RetrieveTransientAssets(Long collectionId, StorageContext context, SecuritySession session) throws BaseTeamsException
	{
		// The guard avoids building the message string when tracing is off.
		if ( log.isTraceEnabled() )
		{
			log.trace(">>>RetrieveTransientAssets. Looking up assetIds for collectionId [" + collectionId + "].");
		}
		Session hibersession = context.getHibernateSession();
		AssetIdentifier[] returnValue = null;
		
		try
		{
			Query query = hibersession.getNamedQuery(TRANSIENT_ASSET_QUERY);
			query.setParameter("colId", collectionId);
			List entityList = query.list();
			
			// No rows gives null rather than an empty array. Rows that exist but none of which may
			// be viewed give an empty array, so callers must handle both.
			if ( entityList == null || (entityList != null && entityList.size() == 0) )
			{
				log.debug("RetrieveTransientAssets query got no results. Returning null.");
				
				log.trace("<<<RetrieveTransientAssets");
				return null;
			}
			
			AssetIdentifier resultSetAssetIds[] = new AssetIdentifier[entityList.size()];
			
			for ( int i = 0; i < entityList.size(); i++ )
			{
				TransientAssetEntity entity = (TransientAssetEntity) entityList.get(i);
				// The asset id is stored as a string in the composite key and is rebuilt into an
				// AssetIdentifier.
				String assetIdStr = entity.getTransientAssetId().getAssetId();
				AssetIdentifier assetId = new AssetIdentifier(assetIdStr);
				resultSetAssetIds[i] = assetId;
				
				if ( log.isDebugEnabled() )
				{
					log.debug("Found assetId [" + assetIdStr + "]");
				}
			}
			
			List allowedAssetIds = new ArrayList();
			
			// Access descriptors for all found ids are fetched in one call. The output order
			// follows the map's getAssetIds, not the query's row order.
			AssetIdMap assetIdMap = AssetSecurityStorageManager.getInstance().retrieveAccessControlDescriptorsForAssets(resultSetAssetIds,session,context);
			AssetIdentifier[] mapKeys = assetIdMap.getAssetIds();
			
			for (int i = 0; i < mapKeys.length; i++)
			{
				AssetIdentifier mapKey =  mapKeys[i];
				AccessControlDescriptor acd = (AccessControlDescriptor)assetIdMap.getAssociatedObjectForAssetId(mapKey);
				//verify permission
				if(acd.hasPermission("text.securityPolicy.permission.AssetViewPermission"))
				{
					allowedAssetIds.add(mapKey);
				}
			}
			
			// For example, 5 rows with 3 viewable ids give an array of 3.
			returnValue = new AssetIdentifier[allowedAssetIds.size()];
			allowedAssetIds.toArray(returnValue);
			
		}
		catch ( HibernateException e )
		{
		 	throw new BaseTeamsException("message.error.common.database.error", "Hibernate Exception.", e );
		}
		
		log.trace("<<<RetrieveTransientAssets");
		
		return returnValue;
		
	}
}
