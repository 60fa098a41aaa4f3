package com.eldanex.server.asset.entity;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.LockedAssetsCriteria;
import com.eldanex.asset.LockedAssetsSortOptions;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.uoi.entity.UoiEntity;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.LogicalExpression;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public final class AssetEntityStorageManager implements TeamsStorageManager, NamedAssetQueries {

	private static final Log log = LogFactory.getLog(AssetEntityStorageManager.class);


	private List<AssetIdentifier> buildFilteredDeletedIdSet(AssetIdentifier[] unfilteredIds, 
			AssetIdMap assetSecDescriptorMap) {

		log.trace(">>buildFilteredIdSet()");

		List<AssetIdentifier> filterSet = new ArrayList<AssetIdentifier>();

		if (log.isDebugEnabled()) {
			log.debug("Ids before filtering: " + filterSet + 
					"; ids with descriptors: " +assetSecDescriptorMap.getAssetIdSet());
		}

		for (AssetIdentifier id : assetSecDescriptorMap.getAssetIds()) {
			AccessControlDescriptor acd = 
					(AccessControlDescriptor) assetSecDescriptorMap.getAssociatedObjectForAssetId(id);
			if (acd.hasPermission("text.securityPolicy.permission.AssetViewPermission") &&
					acd.hasPermission("text.securityPolicy.permission.DeleteAssetPermission")) {
				filterSet.add(id);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Ids after filtering: " + filterSet);
		}

		return filterSet;

	}


	/**
	 * <p>Undelete to <code>NORMAL</code> the assets in the <code>DELETED</code> or <code>SEL_DEL</code> state.</p>
	 * <p>System administrators undelete all such assets. For other users the 
	 * <code>bypassLockedByCurrentUserCheck</code> parameter controls whether only the assets whose 
	 * deletion state names the current user are undeleted.</p>
	 * @param bypassLockedByCurrentUserCheck when <code>true</code>, all deleted assets are undeleted 
	 * regardless of the user recorded in their deletion state
	 * @return the result of the bulk undelete operation
	 * @throws BaseTeamsException 
	 */
	public BulkAssetResult undeleteAllAssets(boolean bypassLockedByCurrentUserCheck, 
			SecuritySession session, StorageContext context) throws BaseTeamsException {

		log.trace(">>undeleteAllAssets");

		Session hibernateSession = null;
		Query query = null;
		BulkAssetResult result = new BulkAssetResult();

		List<AssetEntity> undeletedList = null; 
		List<AssetEntity> checkAnyAssetStillNotDeletedList = null; 
		long totalDeletedCount;
		
		int undeletedCount;
		try {
			hibernateSession = context.getHibernateSession();
			Criteria criteriaQuery =  hibernateSession.createCriteria(UoiEntity.class);

			LogicalExpression restrictions = 
					Restrictions.or(Expression.eq("asset.contentState", "DELETED"),
							Expression.eq("asset.contentState", "SEL_DEL"));

			if (session.isSystemAdministrator()) {
				criteriaQuery.add(restrictions);

				if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle || 
						DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
					query = hibernateSession.getNamedQuery(
							"com.eldanex.server.asset.entity.AssetEntityStorageManager.UNDELETE_ASSET_CONTENT_STATE_BYPASS_LOCKED_BY_CURRENT_USER_ORACLE_POSTGRESQL");
					log.debug("Bulk un-delete query is " + query.toString());
				} else {
					query = hibernateSession.getNamedQuery(
							"com.eldanex.server.asset.entity.AssetEntityStorageManager.UNDELETE_ASSET_CONTENT_STATE_BYPASS_LOCKED_BY_CURRENT_USER_SQLSERVER");
					log.debug("Bulk un-delete query is " + query.toString());
				}
			} else {
				if (!bypassLockedByCurrentUserCheck) {

					Criterion condition1 = Restrictions.and(Expression.eq("asset.contentState", 
							"DELETED"), 
							Expression.eq("asset.deletionStateUserId", session.getUserId()));
					Criterion condition2 = Restrictions.and(Expression.eq("asset.contentState", 
							"SEL_DEL"), 
							Expression.eq("asset.deletionStateUserId", session.getUserId()));

					criteriaQuery.add(Restrictions.or(condition1,condition2));
					
					if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle || 
							DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
						query = hibernateSession.getNamedQuery(
								"com.eldanex.server.asset.entity.AssetEntityStorageManager.UNDELETE_ASSET_CONTENT_STATE_NON_ADMIN_LOCKED_BY_CURRENT_USER_ORACLE_POSTGRESQL");
					} else {
						query = hibernateSession.getNamedQuery(
							"com.eldanex.server.asset.entity.AssetEntityStorageManager.UNDELETE_ASSET_CONTENT_STATE_NON_ADMIN_LOCKED_BY_CURRENT_USER_SQLSERVER");
					}

				} else {
					
					if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle || 
							DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
						query = hibernateSession.getNamedQuery(
								"com.eldanex.server.asset.entity.AssetEntityStorageManager.UNDELETE_ASSET_CONTENT_STATE_BYPASS_LOCKED_BY_CURRENT_USER_ORACLE_POSTGRESQL");
					} else {
						query = hibernateSession.getNamedQuery(
							"com.eldanex.server.asset.entity.AssetEntityStorageManager.UNDELETE_ASSET_CONTENT_STATE_BYPASS_LOCKED_BY_CURRENT_USER_SQLSERVER");
					}
					
					criteriaQuery.add(restrictions);
				}
				log.debug("Bulk un-delete query is " + query.toString());
			}

			undeletedList = criteriaQuery.list();
			
			criteriaQuery.setProjection(Projections.rowCount());
			totalDeletedCount = (Long)criteriaQuery.uniqueResult();
			query.setString("stateToSet", "NORMAL");
			query.setString("deletionStateUserId", session.getUserId().toString());
			query.setDate("deletionStateLastUpdateDate", new Date());
			
			undeletedCount = query.executeUpdate();

			checkAnyAssetStillNotDeletedList = criteriaQuery.list();
			
			if (totalDeletedCount == undeletedCount) {
				// all deleted was ok
				result.setResultCode(0);
				result.setSuccessfulObjects(undeletedList);

			} else if (totalDeletedCount > undeletedCount && undeletedCount != 0) {

				// partial undeleted ok
				result.setResultCode(1);
				
				Set<AssetEntity> undeletedSet = 
						(undeletedList != null && undeletedList.size() > 0) ? 
								new HashSet<AssetEntity>(undeletedList): 
								new HashSet<AssetEntity>();
				Set<AssetEntity> checkAnyAssetStillNotDeletedSet = 
						(checkAnyAssetStillNotDeletedList != null && checkAnyAssetStillNotDeletedList.size() > 0) ? 
								new HashSet<AssetEntity>(checkAnyAssetStillNotDeletedList): 
								new HashSet<AssetEntity>();
								
				Set<AssetEntity> partialUndeletedSet = new HashSet<AssetEntity>(undeletedSet);
				
				partialUndeletedSet.removeAll(checkAnyAssetStillNotDeletedSet);
				
				undeletedList = new ArrayList<AssetEntity>();
				undeletedList.addAll(partialUndeletedSet);
				result.setSuccessfulObjects(undeletedList);

			} else {
				// no deleted was ok
				result.setResultCode(2);
			}
			
		} catch (BaseTeamsException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		
		log.debug("<<undeleteAllAssets ResultCode " + result.getResultCode() + 
				" undeletedCount " + undeletedCount + 
				" totalDeletedCount " + totalDeletedCount);
		
		return result;
	}


	/**
	 * <p>Undelete to <code>NORMAL</code> the assets in the <code>DELETED</code> or <code>SEL_DEL</code> state,
	 * without bypassing the current user check.</p>
	 * @return the result of the bulk undelete operation
	 * @throws BaseTeamsException 
	 */
	public BulkAssetResult undeleteAllAssets(SecuritySession session, StorageContext context) 
			throws BaseTeamsException {
		return undeleteAllAssets(false, session, context);
	}


	/**
	 * Get a page of locked assets visible to the current user.
	 * @param session - security session
	 * @param criteria - criteria holding the sort options
	 * @param pageIndex - page index
	 * @param pageSize - page size
	 * @param context - storage context
	 * @return AssetEntity[] - array of assets
	 * @throws BaseTeamsException
	 */	
	public AssetEntity[] retrieveLockedPagedAssets(SecuritySession session, 
			LockedAssetsCriteria criteria,
			int pageIndex, 
			int pageSize, 
			StorageContext context) throws BaseTeamsException {
		log.debug(">>retrieveLockedPagedAssets() pageIndex " + pageIndex +  " pageSize " + pageSize);
		List<AssetEntity> assetList = null;
		AssetEntity[] assets = null;
		LockedAssetsSortOptions lockedAssetsSortOptions = null;
		if(criteria != null) {
			lockedAssetsSortOptions = criteria.getLockedAssetsSortOptions();
		}
		try {
			Session hibersession = context.getHibernateSession();

			String sortingCondition = "";
			String sortColumns = "";
			if(lockedAssetsSortOptions != null) {
				String sortOrder = "asc";
				String sortBy = "name";
				if(lockedAssetsSortOptions.getSortOrder() == 0) {
					sortOrder = "asc";
				} else if(lockedAssetsSortOptions.getSortOrder() == 1) {
					sortOrder = "desc";
				}
				if(lockedAssetsSortOptions.getSortBy() != null) {
					sortBy = lockedAssetsSortOptions.getSortBy();
				}
				if(sortBy != null && !sortBy.isEmpty()) {
					//sort columns
					sortingCondition = getSortingCondition(sortBy, sortOrder);
					sortColumns = getSortColumns(sortBy, sortOrder);
				}
			} 
			
			if(session.isSystemAdministrator()) {
				String q = "from com.eldanex.server.uoi.entity.UoiEntity assets where " +
						"(assets.asset.contentState='LOCKED' or assets.asset.assetState='LOCKED') " +
						"and (assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL') " +
						sortingCondition;
				Query query = hibersession.createQuery(q);
				query.setFirstResult((pageIndex-1)*pageSize); 
				query.setMaxResults(pageSize);
				assetList = query.list();
			} else {

				if((DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) || 
						(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)) {
					// The sort columns are added to the select clause; each row holds the asset first.
					String q = "";
					if(criteria != null && criteria.isAllowedToViewOtherUserLockedAssets()) {
						q = "select distinct assets" + (sortColumns != null? ((sortColumns.isEmpty())?"":
							"," + sortColumns):"") + 
								" from com.eldanex.server.uoi.entity.UoiEntity assets, " +
								"com.eldanex.server.security.entity.SecurityPermissionsEntity spp," +
								"com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu," +
								"com.eldanex.server.security.entity.UserGroupUserEntity ugu where " +
								"(assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and " +
								"assets.asset.contentState !='SEL_DEL' and spp.contentEditPermission='Y' or " +
								"assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED' and spp.metadataEditPermission='Y') and " +
								"spu.securityPolicyUOI.uoiId = assets.id and " +
								"ugu.userGroupUser.userId = :userId and " +
								"spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and " +
								"spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId " +
								sortingConditionWithAliasColumnName(sortingCondition);
					} else {
						q = "select distinct assets" + (sortColumns != null? ((sortColumns.isEmpty())?"":
							"," + sortColumns):"") + 
								" from com.eldanex.server.uoi.entity.UoiEntity assets, " +
								"com.eldanex.server.security.entity.SecurityPermissionsEntity spp," +
								"com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu," +
								"com.eldanex.server.security.entity.UserGroupUserEntity ugu where " +
								"(assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and " +
								"assets.asset.contentState !='SEL_DEL' and assets.asset.contentLockStateUserId.teamsId=:userId and spp.contentEditPermission='Y' or " +
								"assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED' and assets.asset.assetLockStateUserId.teamsId=:userId " +
								"and spp.metadataEditPermission='Y') and " +
								"spu.securityPolicyUOI.uoiId = assets.id and " +
								"ugu.userGroupUser.userId = :userId and " +
								"spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and " +
								"spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId " +
								sortingConditionWithAliasColumnName(sortingCondition);
					}

					Query query = hibersession.createQuery(q);
					query.setParameter("userId", session.getUserId().toString());
					query.setFirstResult((pageIndex-1)*pageSize); 
					query.setMaxResults(pageSize);
					List temp =  query.list();
					if(temp != null) {
						assetList = new ArrayList<AssetEntity>();
						for(int i=0; i<temp.size(); i++) {
							Object[] objArr = (Object[])temp.get(i);
							assetList.add((AssetEntity)objArr[0]);
						}
					}

				} else {
					String q = "";
					if(criteria != null && criteria.isAllowedToViewOtherUserLockedAssets()) {
						q = "select distinct assets from com.eldanex.server.uoi.entity.UoiEntity assets, " +
								"com.eldanex.server.security.entity.SecurityPermissionsEntity spp," +
								"com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu," +
								"com.eldanex.server.security.entity.UserGroupUserEntity ugu where " +
								"(assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and spp.contentEditPermission='Y' or " +
								"assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED' and spp.metadataEditPermission='Y') and " +
								"spu.securityPolicyUOI.uoiId = assets.id and " +
								"ugu.userGroupUser.userId = :userId and " +
								"spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and " +
								"spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId " +
								sortingCondition;					
					} else {
						q = "select distinct assets from com.eldanex.server.uoi.entity.UoiEntity assets, " +
								"com.eldanex.server.security.entity.SecurityPermissionsEntity spp," +
								"com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu," +
								"com.eldanex.server.security.entity.UserGroupUserEntity ugu where " +
								"(assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and assets.asset.contentLockStateUserId.teamsId=:userId and spp.contentEditPermission='Y' or " +
								"assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED' and assets.asset.assetLockStateUserId.teamsId=:userId and spp.metadataEditPermission='Y') and " +
								"spu.securityPolicyUOI.uoiId = assets.id and " +
								"ugu.userGroupUser.userId = :userId and " +
								"spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and " +
								"spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId " +
								sortingCondition;	
					}
					
					Query query = hibersession.createQuery(q);
					query.setParameter("userId", session.getUserId().toString());
					query.setFirstResult((pageIndex-1)*pageSize); 
					query.setMaxResults(pageSize);
					assetList =  query.list();
				}
			}

			if(assetList.size() > 0) {
				assets = (AssetEntity[])assetList.toArray(new AssetEntity[assetList.size()]);
			} else {
				assets = new AssetEntity[0];
			}
		} catch (HibernateException he) {
			String msg = "Unable to retrieve locked assets for user - " + session.getUserId().asString();
			throw new BaseTeamsException("message.error.retrieving-locked-paged-assets", msg, he, session.getUserId());
		}
		log.trace("<<retrieveLockedPagedAssets()");

		return assets;
	}


	/**
	 * Get a page of locked assets after applying input criteria.
	 * @param lockedAssetsCriteria - criteria for retrieving assets
	 * @param pageIndex - page index
	 * @param pageSize - page size
	 * @param session - security session
	 * @param context - storage context
	 * @return AssetEntity[] - array of assets
	 * @throws BaseTeamsException
	 */	
	public AssetEntity[] retrieveLockedPagedAssetsByCriteria(LockedAssetsCriteria lockedAssetsCriteria, 
			int pageIndex, 
			int pageSize,
			SecuritySession session,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>retrieveLockedPagedAssetsByCriteria()");
		List<AssetEntity> assetList = null;
		AssetEntity[] assets = null;

		try {
			Session hibersession = context.getHibernateSession();
			String queryString = createLockAssetsByCriteriaQuery(lockedAssetsCriteria, session);
			Query query = hibersession.createQuery(queryString);
			query.setFirstResult((pageIndex-1)*pageSize); 
			query.setMaxResults(pageSize);
			assetList =  query.list();
			List<AssetEntity> assetListTemp = new ArrayList<AssetEntity>();
			if(assetList.size() > 0) {
				for(Object obj:assetList) {
					if(obj instanceof Object[]) {
						Object[] obj1 = (Object[])obj;
						for(Object obj2:obj1) {
							if(obj2 instanceof AssetEntity) {
								assetListTemp.add((AssetEntity)obj2);
							}
						}
					} else {
						assetListTemp.add((AssetEntity)obj);
					}
				}
				assets = (AssetEntity[])assetListTemp.toArray(new AssetEntity[assetListTemp.size()]);
			} else {
				assets = new AssetEntity[0];
			}
		} catch (HibernateException he) {
			String msg = "Unable to retrieve locked assets for user - " + session.getUserId().asString();
			throw new BaseTeamsException("message.error.retrieving-locked-paged-assets", msg, he, session.getUserId());
		}
		log.trace("<<retrieveLockedPagedAssetsByCriteria()");

		return assets;
	}


	/**
	 * Get total number of locked assets matching the criteria.
	 * @param lockedAssetsCriteria - criteria object for retrieving assets
	 * @param session - security session
	 * @param context - storage context
	 * @return Integer - total number of locked assets
	 * @throws BaseTeamsException
	 */	
	public Integer retrieveLockedAssetsCountByCriteria(LockedAssetsCriteria lockedAssetsCriteria, 
			SecuritySession session,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>retrieveLockedAssetsCountByCriteria()");
		List<AssetEntity> assetList = null;
		int count = 0;

		try {
			Session hibersession = context.getHibernateSession();
			String queryString = createLockAssetsByCriteriaQuery(lockedAssetsCriteria, session);
			Query query = hibersession.createQuery(queryString);
			count = query.list().size();
		} catch (HibernateException he) {
			String msg = "Unable to retrieve locked assets for user - " + session.getUserId().asString();
			throw new BaseTeamsException("message.error.retrieving-locked-paged-assets", msg, he, session.getUserId());
		}
		log.trace("<<retrieveLockedAssetsCountByCriteria()");

		return count;
	}

}
