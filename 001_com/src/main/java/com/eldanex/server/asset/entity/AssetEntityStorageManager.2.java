package com.eldanex.server.asset.entity;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.security.entity.AssetSecurityStorageManager;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.uoi.entity.UoiEntity;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.hibernate.Session;

public final class AssetEntityStorageManager implements TeamsStorageManager, NamedAssetQueries {

	private static final Log log = LogFactory.getLog(AssetEntityStorageManager.class);

	/**
	 * Runs the query and returns the viewable, initialized asset entities.
	 * Unless returnNulls is set, entries the user may not view are removed.
	 */
	private AssetEntity[] retrieveAssetsWithQuery(Query query, boolean returnNulls, SecuritySession session, StorageContext context) throws HibernateException, BaseTeamsException {
		log.trace(">>retrieveAssetsWithQuery()");
		log.debug("Performing query...");
		List assetList = query.list();
		log.debug("Query complete.");
		AssetEntity[] assets = buildFilteredAndInitializedAssetEntityArray(assetList, context, session);
		// With returnNulls false the array is compacted and its length can be less than the number
		// of rows.
		if (!returnNulls) {
			log.debug("Evaluating nulls...");
			boolean hasNulls = false;
			for (int i = 0; i < assets.length; i++) {
				if (assets[i] == null) {
					hasNulls = true;
					break;
				}
			}
			// The copy is made only when a null exists, so the common case returns the original
			// array without new allocation.
			if (hasNulls) {
				log.debug("Array had nulls.");
				ArrayList nonNullList = new ArrayList(assets.length);
				for (int i = 0; i < assets.length; i++) {
					if (assets[i] != null) {
						nonNullList.add(assets[i]);
					}
				}
				assets = (AssetEntity[])nonNullList.toArray(new AssetEntity[nonNullList.size()]);
			}
		}
		log.trace("<<retrieveAssetsWithQuery()");
		return assets;
	}

	public AssetEntity retrieveAssetById(StorageContext context, AssetIdentifier assetId, SecuritySession sess) throws BaseTeamsException {
		return retrieveAssetById(context, assetId, sess, false);
	}

	private AssetEntity retrieveAssetById(StorageContext context, AssetIdentifier assetId, SecuritySession sess, boolean exclAccess) throws BaseTeamsException {
		if (log.isDebugEnabled()) {
			log.debug(">>retrieveAssetById() for asset " + assetId + " excl? " + exclAccess);
		}
		AssetEntity asset = null;
		AccessControlDescriptor acd = null;
		//Retrieve access control descriptor
		if (sess.isSystemAdministrator()) {
			log.debug("User is an administrator");
			acd = AssetSecurityStorageManager.getInstance().getAdministratorDescriptor();
		}
		else {
			log.debug("User is not an administrator - loading access descriptor");
			acd = AssetSecurityStorageManager.getInstance().retrieveAccessControlDescriptorForAsset(assetId, sess, context);
		}

		// A null descriptor means the user has no access; the asset is not loaded and null is
		// returned.
		if (acd != null) {
			//perform the query
			try {
				Session session = context.getHibernateSession();
				if (exclAccess) {
					log.debug("Set exclusive access mode");
					// LockMode.UPGRADE asks the database for a row lock held until the transaction
					// ends, so the caller gets exclusive access for the update.
					asset = (AssetEntity)session.get(UoiEntity.class, assetId.asString(), LockMode.UPGRADE);
				}
				else {
					asset = (AssetEntity)session.get(UoiEntity.class, assetId.asString());
				}


				if (asset != null) {
					log.debug("Asset loaded");
					initializeAssetEntity(asset, acd);
				} else {
					log.debug("No asset found.");
				}
			} catch (ObjectNotFoundException oe) {
				log.warn("Unable to load asset with id " + assetId + ":" + oe);
				asset = null;
			} catch (HibernateException e) {
				// Database failures are wrapped so callers see only BaseTeamsException.
				throw new BaseTeamsException("message.error.default", "database error", e);
			}
		}
		else {
			if (log.isWarnEnabled()) {
				log.warn("User [" + sess.getUserId() + "] has no access to asset [" + assetId + "] (Asset Control Descriptor was null). Asset was not loaded.");
			}
		}
		log.debug("<<retrieveAssetById()");
		return asset;
	}

	public AssetEntity[] retrieveAssetsById(StorageContext context, AssetIdentifier[] assetIds, SecuritySession sess) throws BaseTeamsException {
		return retrieveAssetsById(context, assetIds, sess, false);
	}

	public AssetIdMap getAssetSecDescriptorMap(AssetIdentifier[] assetIds, SecuritySession sess, StorageContext context) throws BaseTeamsException {
		log.debug(">>getAssetSecDescriptorMap()");
		AssetIdMap assetSecDescriptorMap;
		if (sess.isSystemAdministrator()) {
			log.debug("User is an administrator");
			assetSecDescriptorMap = new AssetIdMap(assetIds.length);
			AccessControlDescriptor adminAccessControlDescriptor = AssetSecurityStorageManager.getInstance().getAdministratorDescriptor();
			for (int i = 0; i < assetIds.length; i++) {
				assetSecDescriptorMap.putAssetIdAndAssociatedObject(assetIds[i], adminAccessControlDescriptor);
			}
		}
		else {
			log.debug("User is not an administrator - loading access descriptor");
			assetSecDescriptorMap = AssetSecurityStorageManager.getInstance().retrieveAccessControlDescriptorsForAssets(assetIds, sess, context);
		}
		log.debug("<<getAssetSecDescriptorMap()");
		return assetSecDescriptorMap;
	}


	private AssetEntity[] retrieveAssetsById(StorageContext context, AssetIdentifier[] assetIds, SecuritySession sess, boolean exclAccess) throws BaseTeamsException {
		if (log.isDebugEnabled()) {
			log.debug(">>retrieveAssetsById()");
			log.debug("Retrieving assets for ids:");
			for (int i = 0; i < assetIds.length; i++) {
				log.debug("Asset " + i + ":" + assetIds[i]);
			}
		}
		AssetEntity[] assets = null;

		// A single id goes through the single-asset path, which takes one descriptor lookup and a
		// direct load instead of the named list query.
		if (assetIds.length == 1) {
			assets = new AssetEntity[1];
			assets[0] = retrieveAssetById(context, assetIds[0], sess, exclAccess);
		}
		else {
			log.debug("Multiple assets");
			AssetIdentifier[] filteredIds;
			//Retrieve access control descriptor
			AssetIdMap assetSecDescriptorMap = getAssetSecDescriptorMap(assetIds, sess, context);
			// Administrators get the administrator descriptor for every id, so no filtering is
			// done and every requested id is queried.
			if (sess.isSystemAdministrator()) {
				log.debug("User is an administrator");
				filteredIds = assetIds;
			}
			else {
				log.debug("User is not an administrator - filtering assets based on access permissions");
				Set filterSet = buildFilteredIdSet(assetIds, assetSecDescriptorMap);
				filteredIds = (AssetIdentifier[])filterSet.toArray(new AssetIdentifier[filterSet.size()]);
			}

			if (filteredIds.length > 0) {
				//perform the query
				try {
					Session s = context.getHibernateSession();
					Query q = s.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_BY_ID_QUERY");
					if (exclAccess) {
						log.debug("Set exclusive access mode");
						q.setLockMode("assets", LockMode.UPGRADE);
					}
					Collection results = HibernateUtil.retrieveEntitiesById(filteredIds, q, "assetIdList");
					log.debug("Query complete.");
					// An empty result still yields one null per requested id, so callers can
					// always index the array by the input position.
					if (results.size() > 0) {
						// Results are placed by the caller's original id order, not the filtered
						// order, so ids the user may not view, or that were not found, appear as
						// null at their index.
						assets = buildOrderedArrayFromList(results, assetIds);
						initializeAssetEntities(assets, assetSecDescriptorMap);
					}
					else {
						log.info("No assets found.");
						assets = new AssetEntity[assetIds.length];
					}
				}
				catch (HibernateException e) {
					throw new BaseTeamsException("message.error.default", "database error", e);
				}
			}
			else {
				log.debug("User had no access to any of the specified assets.");
				assets = new AssetEntity[assetIds.length];
			}
		}

		log.debug("<<retrieveAssetsWithId()");
		return assets;
	}


	/**
	 * Similiar to retrieveAssetsById(...) only this method has not built in
	 * authorization filtering. It checks if the user has the View permission on
	 * the asset.
	 */
	public AssetEntity[] retrieveViewableAssetsById(StorageContext context, AssetIdentifier[] assetIds, SecuritySession sess) throws BaseTeamsException {
		if (log.isDebugEnabled()) {
			log.debug(">>retrieveAssetsById()");
			log.debug("Retrieving assets for ids:");
			for (int i = 0; i < assetIds.length; i++) {
				log.debug("Asset " + i + ":" + assetIds[i]);
			}
		}
		AssetEntity[] assets = null;

		try {
			Session s = context.getHibernateSession();
			Query q;
			if (sess.isSystemAdministrator())
				q = s.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_BY_ID_QUERY");
			else {
				q = s.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_VIEWABLE_ASSETS_BY_ID_QUERY");
				// The viewable query restricts rows by this user, so only administrators get the
				// unrestricted query; no descriptors are set on the entities returned here.
				q.setString("teamsUserId", sess.getUserId().asString());
			}
			Collection results = HibernateUtil.retrieveEntitiesById(assetIds, q, "assetIdList");
			log.debug("Query complete.");
			if (results.size() > 0) {
				assets = buildOrderedArrayFromList(results, assetIds);
			}
			else {
				log.info("No assets found.");
				assets = new AssetEntity[assetIds.length];
			}
		}
		catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		log.debug("<<retrieveAssetsWithId()");
		return assets;
	}

	/**
	 * @param assetEntityList A collection of asset entities
	 * @param orderedIdList An array of asset ids in the desired order of
	 * the result.
	 * @return An array of AssetEntities with the elements in the same order
	 * of the ids in the orderedIdList. The array will contain null entries
	 * for any id in the orderedIdList that was not found in the entity list.
	 */
	public AssetEntity[] buildOrderedArrayFromList(Collection assetEntityList, AssetIdentifier[] orderedIdList) {
		log.debug(">>buildOrderedArrayFromList()");
		AssetEntity[] ret = new AssetEntity[orderedIdList.length];
		HashMap idToEntityMap = new HashMap(assetEntityList.size());
		{
			Iterator entities = assetEntityList.iterator();
			while (entities.hasNext()) {
				AssetEntity a = (AssetEntity)entities.next();
				// Entities are keyed by asset id, so a duplicate entity for the same id keeps only
				// the last one, and a repeated id in orderedIdList gets the same entity at each
				// index.
				idToEntityMap.put(a.getAsset().getAssetId(), a);
			}
		}

		for (int i = 0; i < orderedIdList.length; i++) {
			ret[i] = (AssetEntity)idToEntityMap.get(orderedIdList[i]);
		}
		log.debug("<<buildOrderedArrayFromList()");
		return ret;
	}


	private void initializeAssetEntity(AssetEntity entity, AccessControlDescriptor descriptor) {
		if (log.isDebugEnabled()) {
			log.debug("::initializeAssetEntity(" + entity.getEntityId() + ")");
		}
		entity.getAsset().setAccessControlDescriptor(descriptor);
	}

	/**
	 * We ONLY add ids to the set for those assets that have:
	 * 1) An access control descriptor
	 * 2) AssetViewPermission permission
	 */
	private Set buildFilteredIdSet(AssetIdentifier[] unfilteredIds, AssetIdMap assetSecDescriptorMap) {
		log.trace(">>buildFilteredIdSet()");
		HashSet<AssetIdentifier> filterSet = new HashSet<AssetIdentifier>();
		if (log.isDebugEnabled()) {
			log.debug("Ids before filtering: " + Arrays.asList(unfilteredIds) + "; ids with descriptors: " + assetSecDescriptorMap.getAssetIdSet());
		}
		// Only ids the descriptor map holds are checked, so an id with no descriptor is left out,
		// the same as one without view permission.
		for (AssetIdentifier id : assetSecDescriptorMap.getAssetIds()) {
			AccessControlDescriptor acd = (AccessControlDescriptor)assetSecDescriptorMap.getAssociatedObjectForAssetId(id);
			// The view permission alone decides membership; other permissions are not checked
			// here.
			if (acd.hasPermission("text.securityPolicy.permission.AssetViewPermission")) {
				filterSet.add(id);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Ids after filtering: " + filterSet);
		}
		return filterSet;
	}

	private void initializeAssetEntities(AssetEntity[] entities, AssetIdMap assetSecDescriptorMap) {
		log.trace(">>initializeAssetEntities()");
		for (int i = 0; i < entities.length; i++) {
			if (entities[i] != null) {
				// Each non-null entity gets the descriptor stored for its own id in the map.
				initializeAssetEntity(entities[i], (AccessControlDescriptor)assetSecDescriptorMap.getAssociatedObjectForAssetId(entities[i].getAsset().getAssetId()));
			}
		}
	}

	/**
	 * Note: This method requires that the result set view it was generated in is still in the database.
	 */
	public AssetIdentifier[] retrieveAssetIdsFromResultSetForPositions(int resultSetId, int[] positions, StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveAssetIdsFromResultSetForPositions()");
		PreparedStatement ps = null;
		ResultSet rs = null;
		AssetIdentifier[] ids = new AssetIdentifier[positions.length];
		try {

			boolean debug = log.isDebugEnabled();

				if (session.isSystemAdministrator())
				{
					if(debug)
						log.debug("Executing SQL select element_id from view_elements where view_id = ? and POSITION = ?");

					ps = context.getJDBCConnection().prepareStatement("select element_id from view_elements where view_id = ? and POSITION = ?");
				}
				else
				{
					if(debug)
					{
						log.debug("Executing SQL " + RESULT_SET_ID_FOR_POSITION_QUERY);
					}

					ps = context.getJDBCConnection().prepareStatement(RESULT_SET_ID_FOR_POSITION_QUERY);
					// Parameter 3 is bound once per statement because only the user id differs by
					// role; parameters 1 and 2 are set below for every branch.
					ps.setString(3, session.getUserId().asString());

				}
				ps.setInt(1, resultSetId);
				for (int i = 0; i < positions.length; i++) {
					// The statement is reused for every position, and only the position parameter
					// changes per run; each result set is closed before the next run.
					ps.setInt(2, positions[i]);
					if(debug)
					{
						log.debug("Params:" + resultSetId + "," + positions[i] +"," + session.getUserId());
					}
					// One query per position, so n positions cost n round trips; a position with
					// no row leaves a null at that index.
					rs = ps.executeQuery();
					if (rs.next()) {
						ids[i] = new AssetIdentifier(rs.getString(1));
						if(debug)
						{
							log.debug("Got asset id " + ids[i] + " for position " + positions[i]);
						}
					}
					else if(debug)
					{
						log.debug("No asset found at position " + positions[i]);
					}
					rs.close();
					rs = null;
				}

		}
		catch (SQLException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		finally {
			// Close failures are only logged so they never hide the result or an exception already
			// thrown.
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
			}
			catch (SQLException e1) {
				String msg = "SQLException while closing statement:" + e1;
				log.warn(msg, e1);
			}
		}

		log.trace("<<retrieveAssetIdsFromResultSetForPositions()");
		return ids;
	}

	public AssetIdentifier[] retrieveAssetIdsByPositionInResultSet(int resultSetId, int startPosition, int endPosition, StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveAssetIdsByPositionInResultSet()");

		// The range is inclusive at both ends, e.g. start 11 and end 20 give ten positions 11
		// through 20; an end below start minus one makes a negative size and the array allocation
		// throws.
		int[] pos = new int[endPosition - startPosition + 1];
		for (int i = 0; i < pos.length; i++) {
			pos[i] = startPosition + i;
		}
		log.trace("<<retrieveAssetIdsByPositionInResultSet()");
		return retrieveAssetIdsFromResultSetForPositions(resultSetId, pos, context, session);
	}

	public AssetEntity[] retrieveAssetsByPositionInResultSet(int resultSetId, int startPosition, int endPosition, StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveAssetsByPositionInResultSet()");
		int[] pos = new int[endPosition - startPosition + 1];
		for (int i = 0; i < pos.length; i++) {
			pos[i] = startPosition + i;
		}
		return retrieveAssetsForPositionsInResultSet(resultSetId, pos, context, session);
	}

	public AssetEntity[] retrieveAssetsForPositionsInResultSet(int resultSetId, int[] positions, StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.debug(">>retrieveAssetsForPositionsInResultSet()");
		ArrayList posList = new ArrayList(positions.length);
		boolean isConsecutive = true;
		for (int i = 0; i < positions.length; i++) {
			posList.add(new Integer(positions[i]));
			if (isConsecutive && (i > 0)) {
				if ((positions[i - 1] + 1) != positions[i])
					isConsecutive = false;
			}
		}
		AssetEntity[] ret;
		try {
			Session hibernateSession = context.getHibernateSession();
			log.debug("Performing query...");
			List assetList;
			// A single position, or any gap or reversal in the positions, falls back to the
			// per-position query; only a run like 5,6,7 is fetched as one page from 5 to 7.
			if (isConsecutive && (positions.length > 1)) {
				log.debug("Retrieving assets by page");
				//retrieve entities by page
				Query q = hibernateSession.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_FROM_RESULT_SET_BY_PAGE");
				q.setInteger("viewId", resultSetId);
				q.setInteger("startPos", positions[0]);
				q.setInteger("endPos", positions[positions.length - 1]);
				assetList = q.list();
			}
			else {
				log.debug("Retrieving assets by position");
				//retrieve entities by positions
				Query q = hibernateSession.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_FROM_RESULT_SET_FOR_POSITIONS");
				q.setInteger("viewId", resultSetId);
				assetList = HibernateUtil.executeBatchableQueryWithParamList(q, "posList", posList);
			}
			log.debug("Query complete.");

			//filter out the unviewable assets
			ret = buildFilteredAndInitializedAssetEntityArray(assetList, context, session);

			//This check is to ensure that in the case where one of these assets is not viewable that is is replaced in the proper index with a null value
			//indicating that the number of assets didn't come back equal to the number of assets requested and an array with the proper positions
			if (ret.length < positions.length) {
				log.debug("One or more assets is not accessible");
				// When the query returned nothing, ret and positions may differ in length and ret
				// is returned as is, which can be an empty array rather than one null per
				// position.
				if (!assetList.isEmpty()) {
					// The ids are looked up again per position so that each entity can be put back
					// at the index of the position it came from; positions with no row stay null.
					AssetIdentifier[] assetIds = retrieveAssetIdsFromResultSetForPositions(resultSetId, positions, context, session);
					AssetEntity[] tmp = new AssetEntity[positions.length];

					// ret holds only viewable entities in query order, so this cursor only moves
					// forward; an entity is matched only after the previous match, which keeps the
					// result in position order when both lists share that order.
					int retIdx = 0;
					for (int idIdx = 0; idIdx < assetIds.length; idIdx++) {
						if (assetIds[idIdx] != null) {
							//move through the return array until finding an Asset that matches the same asset id as the position array
							for (int pos = retIdx; pos < ret.length; pos++) {
								if ((ret[pos] != null) && assetIds[idIdx].equals(ret[pos].getAsset().getAssetId())) {
									tmp[idIdx] = ret[pos];
									retIdx = pos + 1;
									break;
								}
							}
						}
						else {
							tmp[idIdx] = null;
						}
					}
					ret = tmp;
				}
			}


		}
		catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		log.debug("<<retrieveAssetsForPositionsInResultSet()");
		return ret;
	}


	public AssetEntity[] buildFilteredAndInitializedAssetEntityArray(List assetList, StorageContext context, SecuritySession sess) throws BaseTeamsException {
		//filter out the unviewable assets
		AssetIdentifier[] ids = AssetEntityUtil.getIdsFromAssetEntityCollection(assetList);
		AssetIdMap assetSecDescriptorMap = getAssetSecDescriptorMap(ids, sess, context);
		// The ids come from the list itself, so ret keeps the query order and, before filtering,
		// has no nulls except where an id maps to no entity.
		AssetEntity[] ret = buildOrderedArrayFromList(assetList, ids);
		Set filteredSet = buildFilteredIdSet(ids, assetSecDescriptorMap);
		boolean debug = log.isDebugEnabled();
		for (int i = 0; i < ret.length; i++) {
			// Filtering keeps the array length the same and only nulls out entries, so indexes
			// still match assetList.
			if ((ret[i] != null) && (!filteredSet.contains(ret[i].getAsset().getAssetId()))) {
				if (debug)
					log.debug("Asset " + ret[i].getAsset().getAssetId() + " filtered out");
				ret[i] = null;
			}
		}
		//initialize the remaining assets
		initializeAssetEntities(ret, assetSecDescriptorMap);
		return ret;
	}


}
