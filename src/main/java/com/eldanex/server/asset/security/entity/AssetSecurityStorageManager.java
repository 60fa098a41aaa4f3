package com.eldanex.server.asset.security.entity;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.storage.StorageContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Manager for asset security information.
 */
public final class AssetSecurityStorageManager implements TeamsStorageManager
{
	private static final Log log = LogFactory.getLog( AssetSecurityStorageManager.class );

	//queries used
	private static final String RETRIEVE_ACD_FOR_ID_QUERY = "com.eldanex.server.asset.security.entity.AssetSecurityStorageManager.RETRIEVE_ACD_FOR_ID";
	/**
	 * Names of named queries, looked up through the Hibernate session; each must match a query
	 * defined in the mapping.
	 */
	private static final String RETRIEVE_ACD_FOR_IDS_QUERY = "com.eldanex.server.asset.security.entity.AssetSecurityStorageManager.RETRIEVE_ACD_FOR_IDS";
	private static final String RETRIEVE_ACD_FOR_ID_QUERY_FOR_ADMIN = "com.eldanex.server.asset.security.entity.AssetSecurityStorageManager.RETRIEVE_ACD_FOR_ID_FOR_ADMIN";
	private static final String RETRIEVE_ACD_FOR_IDS_QUERY_FOR_ADMIN = "com.eldanex.server.asset.security.entity.AssetSecurityStorageManager.RETRIEVE_ACD_FOR_IDS_FOR_ADMIN";
	private static final String RETRIEVE_PRIVATE_CONTAINERS = "com.eldanex.server.asset.security.entity.AssetSecurityStorageManager.RETRIEVE_PRIVATE_CONTAINERS";
	
	
	//singleton
	private static final AssetSecurityStorageManager _instance = new AssetSecurityStorageManager();


	/**
	 * Private constructor used by singleton.
	 */
	private AssetSecurityStorageManager()
	{
	}

	/**
	 * Returns the singleton instance of this Manager.
	 * @return the singleton instance of this Manager.
	 */
	public static final AssetSecurityStorageManager getInstance()
	{
		// One shared instance; the class keeps no per-call state in fields.
		return _instance;
	}

	/**
	 * @return an admin descriptor
	 */
	public AccessControlDescriptor getAdministratorDescriptor()
	{
		if( log.isTraceEnabled() ) log.trace( "::getAdministratorDescriptor()" );

		// A new descriptor on every call, so a caller changing it does not affect other assets.
		AccessControlDescriptor ret = new AccessControlDescriptor();
		// Grants every name SecurityPermissions returns, so a newly added permission is granted to
		// administrators without changes here.
		String[] permissionNames = SecurityPermissions.getPermissionNames();
		for( int i=0; i < permissionNames.length; ++i )
		{
			ret.setPermission( permissionNames[i], true );
		}

		return ret;
	}

	/**
	 * Retrieves the Access Control Descriptor(ACD) assoicated
	 * with the specified asset id, user id.
	 *
	 * @param assetId the id of the Asset to retrieve associated 
	 * Access Control Descriptor(ACD)
	 * @param session the user requesting the ACD.
	 * @param context the StorageContext under which the request is being
	 *                  processed.
	 * @return the persistent Access Control Descriptor(ACD) associated with the asset id and user.
	 * @throws BaseTeamsException
	 */
	public AccessControlDescriptor retrieveAccessControlDescriptorForAsset( AssetIdentifier assetId,
													SecuritySession session, StorageContext context )
		throws BaseTeamsException
	{
		if( log.isTraceEnabled() ) log.trace( ">>retrieveAccessControlDescriptorForAsset()" );

		if( log.isDebugEnabled() ) log.debug( "Retrieve descriptor for asset " + assetId + " and user " + session.getUserId() );

		
		AccessControlDescriptor ret = null;
		
		AssetIdentifier[] assetIdArray = new AssetIdentifier[1];
		assetIdArray[0] = assetId;
		// Delegates to the batch method with a one-element array; returns null when no descriptor
		// comes back for this asset.
		ret = (AccessControlDescriptor)retrieveAccessControlDescriptorsForAssets( assetIdArray, session, context )
													.getAssociatedObjectForAssetId( assetId );
		if( log.isDebugEnabled() ) log.debug( "<<retrieveAccessControlDescriptorForAsset()" );

		return ret;
	}

	/**
	 * Retrieves the Access Control Descriptors(ACDs) assoicated
	 * with the specified asset ids.
	 *
	 * @param assetIds the ids of the Assets to retrieve associated 
	 * Access Control Descriptor(ACD)
	 * @param session the user requesting the ACDs.
	 * @param context the StorageContext under which the request is being
	 *                  processed.
	 * @return the persistent Access Control Descriptors(ACDs) associated with the
	 * assets ids and user. The AccessControlDescriptors are stored in an AssetIdMap 
	 * stored using the same keys as the corresponding asset ids.
	 * @throws BaseTeamsException
	 */
	public AssetIdMap retrieveAccessControlDescriptorsForAssets( AssetIdentifier[] assetIds,
													SecuritySession session, StorageContext context )
		throws BaseTeamsException
	{
		if( log.isTraceEnabled() ) log.trace( ">>retrieveAccessControlDescriptors()" );

		boolean debug = log.isDebugEnabled();
		AssetIdMap map = new AssetIdMap();

		Session hibernateSession = context.getHibernateSession();
		try
		{
			//if this is an admin user then build admin asset acl
			if( session.isSystemAdministrator() )
			{
				if( debug ) log.debug( "Is admin user." );

				// For a system administrator only the ids the admin query returns get a
				// descriptor; ids it does not return are left out of the map.
				Query adminQuery = hibernateSession.getNamedQuery( RETRIEVE_ACD_FOR_IDS_QUERY_FOR_ADMIN );
				// The ids are bound as the list parameter teamsIdList and may be run in batches.
				List idList = HibernateUtil.executeBatchableQueryWithParamList( adminQuery, "teamsIdList",
																TeamsIdUtil.buildStringListFromIds( assetIds ) );
				Iterator ids = idList.iterator();

				while( ids.hasNext() )
				{
					String id = (String)ids.next();

					//map asset id to admin descriptor
					map.putAssetIdAndAssociatedObject( new AssetIdentifier( id ), getAdministratorDescriptor() );

					if( debug ) log.debug( "Added admin descriptor for asset " + id );
				}

			}
			else
			{
				// Assets in the user's private containers get a descriptor with all permissions set.
		        Query privateContainerQuery = hibernateSession.getNamedQuery( RETRIEVE_PRIVATE_CONTAINERS );
	            // The private-container query is restricted to the requesting user, so only that
	            // user's own containers get full permissions.
	            privateContainerQuery.setParameter( "userId", session.getUserId().asString() );
				Collection<String> privateContainers = HibernateUtil.retrieveEntitiesById( assetIds, privateContainerQuery );

				Map<AssetIdentifier, AccessControlDescriptor> idToAcdMap = getAccessControlDescriptorForPrivateContainers( (List)privateContainers, 
																																session, context );

				// Determine which assets(if any) require normal security access; (these go to assetIdArray)
				AssetIdentifier[] assetIdArray = null;

				// Private containers take their full-permission descriptor from the map built
				// below; the remaining ids are copied into a smaller array for the normal query.
				// For example, 5 ids with 2 private containers leave an array of 3.
				if( !idToAcdMap.isEmpty() )
				{
					assetIdArray = new AssetIdentifier[assetIds.length - idToAcdMap.size()];
					int i=0;
					for( AssetIdentifier id : assetIds )
					{
						if( idToAcdMap.get( id ) != null )
						{
							map.putAssetIdAndAssociatedObject( id, idToAcdMap.get( id ) );
						}
						else
						{
							assetIdArray[i] = id;
							i++;
						}
					}
				}
				else
				{
					// With no private containers, every id goes to the normal query.
					assetIdArray = assetIds;
				}

				// Skips the query when every id was a private container.
				if( assetIdArray != null && assetIdArray.length > 0 )
				{
					Query q = hibernateSession.getNamedQuery( RETRIEVE_ACD_FOR_IDS_QUERY );
		            q.setParameter( "userId", session.getUserId().asString() );
					Collection<AccessControlDescriptorEntity> acdEntityCol = HibernateUtil.retrieveEntitiesById( assetIdArray, q );
		
					for( AccessControlDescriptorEntity acdEntity : acdEntityCol )
					{
						//map asset id to acd
						map.putAssetIdAndAssociatedObject( new AssetIdentifier( acdEntity.getIdOfAssociatedEntity() ),
															acdEntity.getAccessControlDescriptor() );
	
						// Ids with no descriptor row for this user are not added, so callers must
						// handle absent keys.
						if( debug ) log.debug( "Added acd " + acdEntity.getAccessControlDescriptor() + " for asset " + acdEntity.getIdOfAssociatedEntity() );
					}
				}
			}
		}
		catch( HibernateException e )
		{
			// Hibernate errors are wrapped in the generic exception with the cause kept.
			throw new BaseTeamsException( "message.error.default", "a database error occurred", e );
		}

		if( log.isTraceEnabled() ) log.trace( "<<retrieveAccessControlDescriptors()" );

		return map;
	}
	
	private Map<AssetIdentifier, AccessControlDescriptor> getAccessControlDescriptorForPrivateContainers( List<String> assetIdList, 
																											SecuritySession session, 
																											StorageContext context )
	throws BaseTeamsException
	{
		Map<AssetIdentifier, AccessControlDescriptor> idToAcdMap = new HashMap<AssetIdentifier, AccessControlDescriptor>();
		for( String assetId : assetIdList )
		{
			// Each private container gets its own full-permission descriptor instance.
			AccessControlDescriptor acd = getAdministratorDescriptor();
			idToAcdMap.put( new AssetIdentifier( assetId ), acd );
		}
		
		return idToAcdMap;
	}
}
