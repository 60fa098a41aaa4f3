package com.eldanex.server.asset.metadata.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Storage access methods for AssetMetadataFieldLock Entities
 *
 */
public class AssetMetadataFieldLockStorageManager
{
	private static final Log	log	= LogFactory.getLog(AssetMetadataFieldLockStorageManager.class);

	/**
	 * A simple method to create a lock entity on the database. No authorization checks are performed here. Please
	 * make sure that the user is authorized to perform this operation before calling this method
	 * 
	 * @param locks
	 * @param context
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void createLocks(Collection<AssetMetadataFieldLock> locks, StorageContext context, SecuritySession session)
			throws BaseTeamsException
	{
		Session hiberSession = context.getHibernateSession();

		for (AssetMetadataFieldLock lockEntity : locks)
		{
			log.debug("saving :" + lockEntity);
			if (!hiberSession.contains(lockEntity))
			{
				hiberSession.saveOrUpdate(lockEntity);
			}
		}

		hiberSession.flush();
	}

	/**
	 * A simple method to delete locks from the database. No authorization checks are performed here. Please make sure
	 * that the user is authorized to perform this operation before calling this method
	 * 
	 * @param locks
	 * @param context
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void unlock(Collection<AssetMetadataFieldLock> locks, StorageContext context, SecuritySession session)
			throws BaseTeamsException
	{
		Session hiberSession = context.getHibernateSession();

		for (AssetMetadataFieldLock lockEntity : locks)
		{
			log.debug("removing :" + lockEntity);

			hiberSession.delete(lockEntity);
		}

		hiberSession.flush();
	}

	/**
	 * Fetches a map of AssetIdentifier to metadata field lock ids for the passed in asset identifiers
	 * 
	 * @param assetIds
	 * @param context
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public Map<AssetIdentifier, List<TeamsIdentifier>> getMapOfAssetIdsToMetadataFieldIds(
			List<AssetIdentifier> assetIds, StorageContext context, SecuritySession session)
			throws BaseTeamsException
	{
		List<AssetMetadataFieldLock> locks = getAssetMetadataFieldLocks(assetIds, context, session);

		Map<AssetIdentifier, List<TeamsIdentifier>> assetIdToMetadataFieldIdMap = new HashMap<AssetIdentifier, List<TeamsIdentifier>>();
		AssetIdentifier assetId = null;

		for (AssetMetadataFieldLock lockEntity : locks)
		{
			assetId = lockEntity.getAssetId();
			TeamsIdentifier fieldIdentifier = lockEntity.getMetadataFieldId();

			List<TeamsIdentifier> metadataFieldIds = null;
			if (assetIdToMetadataFieldIdMap.containsKey(assetId))
			{
				metadataFieldIds = assetIdToMetadataFieldIdMap.get(assetId);
			}
			else
			{
				metadataFieldIds = new LinkedList<TeamsIdentifier>();
			}

			metadataFieldIds.add(fieldIdentifier);

			assetIdToMetadataFieldIdMap.put(assetId, metadataFieldIds);
		}

		return assetIdToMetadataFieldIdMap;
	}

	public List<AssetMetadataFieldLock> getAssetMetadataFieldLocks(List<AssetIdentifier> assetIdentifiers, StorageContext context,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">> getAssetMetadataFieldLocks()");

		List<String> ids = new ArrayList<String>();
		for (AssetIdentifier id : assetIdentifiers)
		{
			ids.add(id.asString());
		}

		Session hibernateSession = context.getHibernateSession();

		StringBuilder hql = new StringBuilder();

		hql.append("FROM AssetMetadataFieldLock ");
		hql.append("WHERE assetId in (:assetIds)");

		Query query = hibernateSession.createQuery(hql.toString());

		List<AssetMetadataFieldLock> result = HibernateUtil.executeBatchableQueryWithParamList(query, "assetIds", ids);

		log.trace("<< getAssetMetadataFieldLocks()");

		return result;
	}
	
	/**
	 * Fetch a list of locks for the passed in asset identifier
	 * 
	 * @param assetIdentifier
	 * @param context
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<AssetMetadataFieldLock> getLocksForAsset(AssetIdentifier assetIdentifier, StorageContext context,
			SecuritySession session) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();

		StringBuilder hql = new StringBuilder();

		hql.append("FROM AssetMetadataFieldLock ");
		hql.append("WHERE assetId = :assetId");

		Query query = hibernateSession.createQuery(hql.toString());
		query.setString("assetId", assetIdentifier.getTeamsId());

		List<AssetMetadataFieldLock> result = query.list();

		return result;
	}
}
