package com.eldanex.server.asset.entity;

import com.eldanex.asset.AssetDeleteCriteria;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetUnlockCriteria;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.uoi.entity.UoiEntity;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Storage manager for asset data
 */
public final class AssetEntityStorageManager 
			implements TeamsStorageManager , NamedAssetQueries
{
    /** Logger */
    private static final Log log = LogFactory.getLog(AssetEntityStorageManager.class);
    
    
	/**
	 * Returns the number of deleted assets the caller may see, optionally narrowed by name
	 * substring or by an id list. Admins are not filtered by permissions.
	 */
	public Integer retrieveDeletedAssetsCount( AssetDeleteCriteria assetDeleteCriteria,SecuritySession session,StorageContext context)
    		throws BaseTeamsException {
    	log.debug(">>retrieveDeletedAssetsCount() ");
    	Number count =null;
    	StringBuilder stringquery = new StringBuilder();
    	boolean  assetIds = false;
    	boolean  assetName = false;
    	boolean nonAdminUser = true;
    	try
    	{
    		Session hibersession = context.getHibernateSession();
    		if(session.isSystemAdministrator())
    		{
    			nonAdminUser = false;
    			// Counts assets in DELETED or SEL_DEL state. A CLIP is counted only when exactly
    			// one linked PV row is in NORMAL state. If it has zero or several such PV rows,
    			// the CASE yields something other than 1 and the clip is excluded. Other subtypes
    			// always yield 1.
    			stringquery.append("select COUNT(DISTINCT assets.UOI_ID) FROM UOIS assets"+
    					  		   " WHERE (CONTENT_STATE='DELETED' OR CONTENT_STATE='SEL_DEL')" +
    					  		   " AND 1 = ( CASE WHEN CONTENT_SUBTYPE='CLIP' THEN (SELECT COUNT(UOI_ID)FROM UOIS PV,teams_links tl WHERE (PV.UOI_ID = tl.DEST_VALUE)"+
                                   " AND tl.SRC_VALUE=assets.UOI_ID AND tl.LINK_TYPE='PV' AND PV.CONTENT_STATE = 'NORMAL') ELSE 1 END)");
    			
    			// The criteria enum is compared by name. When the criteria is null or its value is
    			// empty, no filter is added and every visible deleted asset is counted.
    			if (assetDeleteCriteria.getCriteria() != null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_NAME.name())) 
    			{
    		 		if (assetDeleteCriteria.getCriteriaValue() != null && !assetDeleteCriteria.getCriteriaValue().isEmpty())
    		 		{
    		 			assetName = true;
    		 			stringquery.append(" AND assets.name like :assetName ");
    		 		}
    		 	}else if(assetDeleteCriteria.getCriteria() != null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_IDS.name())){
    		 		if(assetDeleteCriteria.getCriteriaValue() != null && !assetDeleteCriteria.getCriteriaValue().isEmpty()){
    		 			assetIds = true;
    		    		stringquery.append(" AND assets.UOI_ID in  (:assetIds) " );
    		    	}
    		 	}
    		}
    		else
    		{
    			// Non-admins see a deleted asset only if one of their user groups holds a policy
    			// on it that grants both delete and view permission. COUNT(DISTINCT) keeps an
    			// asset reached through several groups or policies from being counted twice.
    			stringquery.append("select COUNT(DISTINCT assets.UOI_ID) from UOIS assets, SECURITY_POLICY_PERMISSIONS spp,"+
    		 	                   " SECURITY_POLICY_UOIS spu, USER_GROUP_USERS ugu"+
    				  	           " WHERE ((assets.CONTENT_STATE = 'DELETED') OR (assets.CONTENT_STATE = 'SEL_DEL')) AND spu.UOI_ID = assets.UOI_ID"+ 
    				  	           " AND ugu.USER_ID= :userId"+
    				  	           " AND spp.DELETE_ASSET_PERM='Y'"+
    				  	           " AND spp.ASSET_VIEW_PERM='Y'"+
    		 					   " AND spp.SEC_POLICY_ID = spu.SEC_POLICY_ID"+
    		 					   " AND spp.USER_GROUP_ID = ugu.USER_GROUP_ID"+
    		 					   " AND (1 =  (CASE WHEN CONTENT_SUBTYPE='CLIP' THEN (SELECT COUNT(UOI_ID)FROM UOIS PV,teams_links tl WHERE (PV.UOI_ID = tl.DEST_VALUE)"+ 
    		 					   " AND tl.SRC_VALUE=assets.UOI_ID AND tl.LINK_TYPE='PV' AND PV.CONTENT_STATE = 'NORMAL') ELSE 1 END))");
    			
    			if (assetDeleteCriteria.getCriteria() != null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_NAME.name())) 
    			{
    		 		if (assetDeleteCriteria.getCriteriaValue() != null && !assetDeleteCriteria.getCriteriaValue().isEmpty())
    		 		{
    		 			assetName = true;
    		 			stringquery.append(" AND assets.name like :assetName ");
    		 		}
    		 	}else if(assetDeleteCriteria.getCriteria() != null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE. ASSET_IDS.name())){
    		 		if(assetDeleteCriteria.getCriteriaValue() != null && !assetDeleteCriteria.getCriteriaValue().isEmpty()){
    		 			assetIds = true;
    		    		stringquery.append(" AND assets.UOI_ID in  (:assetIds) " );
    		    	}
    		 	}
    		}
    		// The SQL text is complete before this point; each parameter below is bound only when
    		// its placeholder was appended above, since binding a name the query lacks, or leaving
    		// a placeholder unbound, makes Hibernate fail.
    		SQLQuery sqlQuery = hibersession.createSQLQuery(stringquery.toString());
    		if(assetIds)
    		{
    			// The IN list is filled from getAssetIdList(), not from getCriteriaValue(), which
    			// only decides whether the filter applies. An empty list here would produce "in
    			// ()", which most databases reject.
    			sqlQuery.setParameterList("assetIds", assetDeleteCriteria.getAssetIdList());
    		}
    		if(assetName)
    		{
    			// Wraps the value in wildcards so the name filter is a substring match; "logo"
    			// becomes "%logo%". Any % or _ typed by the caller still acts as a wildcard.
    			sqlQuery.setParameter("assetName", "%" + assetDeleteCriteria.getCriteriaValue() + "%");
    		}
    		if(nonAdminUser)
    		{
    			// Only the non-admin query has the :userId placeholder, so admins never bind it.
    			sqlQuery.setParameter("userId", session.getUserId().asString());
    		}
    		count = (Number) sqlQuery.uniqueResult();
    		
    	}
    	catch(HibernateException  e)
        {
            throw new BaseTeamsException("message.error.default",
                    "database error", e);
        }
    	log.debug("<<retrieveDeletedAssetsCount() count "+count);
    	// A COUNT query always returns one row, so count is non-null once the query has run.
    	return count.intValue();
    }
    
    /**
     * Sets every LOCKED asset back to NORMAL, stamping the caller as the last lock updater.
     * Admins, or callers asking to unlock other users' locks, target all locked assets. Everyone
     * else targets only their own.
     */
    public BulkAssetResult unlockAllAssets(AssetUnlockCriteria assetUnlockCriteria,SecuritySession session,StorageContext context)
    		throws BaseTeamsException {
    	log.trace(">>unlockAllAssets");
    	Session hibernateSession = null;
		Query query = null;
		BulkAssetResult result = new BulkAssetResult();
    	try
    	{
    		hibernateSession = context.getHibernateSession();
    		Criteria criteriaQuery = hibernateSession.createCriteria(AssetEntity.class);
    		
    		if(session.isSystemAdministrator() || assetUnlockCriteria.isUnLockAssetsLockedByOtherUsers())
    		{
    			Criterion condition1 =  Expression.eq("asset.assetState","LOCKED");
    			criteriaQuery.add(condition1);
    			query = hibernateSession.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_METADATA_LOCK_STATE_ADMIN");
    			log.debug("Bulk release lock query is "+query.toString());
    		}
    		else
    		{
    			Criterion condition1 =  Restrictions.and(Expression.eq("asset.assetState","LOCKED"),Expression.eq("asset.assetLockStateUserId",session.getUserId()));
    			criteriaQuery.add(condition1);
    			query = hibernateSession.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_METADATA_LOCK_STATE_NON_ADMIN_WITHOUT_PERMISSION_CHECK");
    			log.debug("Bulk release lock query is "+query.toString());
    		}
    		// The count is taken before the update runs, so it reflects the locks that existed
    		// before unlocking. The result code compares this count with the number of rows the
    		// update changed.
    		criteriaQuery.setProjection(Projections.rowCount());
    		final List rowCount =  criteriaQuery.list();
    		// A rowCount projection returns a single Long, read from the first element.
    		final long totalLockCount = (Long) rowCount.get(0);
    		
    		query.setString("assetState", "NORMAL");
    		query.setString("assetLockStateUserId", session.getUserId().toString());
    		query.setDate("assetLockStateLastUpdateDate", new Date());
    		
    		final int unlockedCount = query.executeUpdate();
    		
    		// For determining the Result code
    		//0  -- Success All Assets are Unlocked Successfully 
    		//1 -- Success but few assets are not unlocked 
    		//2 -- Failed, All assets were not Unlocked 
    		if(totalLockCount == unlockedCount)
    		{
    			result.setResultCode(0);
    		}
    		else if(totalLockCount > unlockedCount && unlockedCount != 0)
    		{
    			result.setResultCode(1);
    		}
    		else
    		{
    			result.setResultCode(2);
    		}
    	}
    	catch(BaseTeamsException e)
        {
            throw new BaseTeamsException("message.error.default",
                    "database error", e);
        }
    	log.trace("<<unlockAllAssets");
    	return result;
    }
    
	/**
	 * Releases both metadata (asset state) locks and content locks. Admins release every such lock
	 * in one update. Non-admins release only locks they hold, and only where a group policy grants
	 * the matching edit permission.
	 */
	public BulkAssetResult releaseLockonAllAssets(AssetUnlockCriteria assetUnlockCriteria,SecuritySession session, StorageContext context)
			throws BaseTeamsException {
		log.trace(">>releaseLockonAllAssets");
		Session hibernateSession = null;
		Query query = null;
		int assetStateUnlockCount = 0;
		int contentStateUnlockCount = 0;
		BulkAssetResult result = new BulkAssetResult();
		try {
			hibernateSession = context.getHibernateSession();
			if (session.isSystemAdministrator()) {
				// Selects rows where content, asset, or both are LOCKED. Each row is counted once,
				// even when both locks are set.
				Criteria criteriaQuery = hibernateSession.createCriteria(UoiEntity.class);
				Criterion condition1 = Restrictions.and(Expression.eq("asset.contentState",
								"LOCKED"),
								Expression.eq("asset.assetState", "LOCKED"));
				Criterion condition2 = Restrictions.and(Expression.eq("asset.contentState",
								"LOCKED"),
								Expression.eq("asset.assetState", "NORMAL"));
				Criterion condition3 = Restrictions.and(Expression.eq("asset.contentState",
								"NORMAL"),
								Expression.eq("asset.assetState", "LOCKED"));
				Criterion condtion4 = Restrictions.or(condition1, condition2);
				Criterion condtion5 = Restrictions.or(condtion4, condition3);
				criteriaQuery.add(condtion5);

				query = hibernateSession.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_LOCK_STATE_ADMIN");
				log.debug("Bulk release lock query is "+query.toString());
				criteriaQuery.setProjection(Projections.rowCount());
				final List rowCount = criteriaQuery.list();
				final Long totalLockCount = (Long) rowCount.get(0);

				query.setString("assetState", "NORMAL");
				query.setString("assetLockStateUserId", session.getUserId().toString());
				query.setDate("assetLockStateLastUpdateDate", new Date());
				query.setString("contentState",
						"NORMAL");
				query.setString("contentLockStateUserId", session.getUserId().toString());
				query.setDate("contentLockStateLastUpdateDate", new Date());
				// The admin update result is compared row for row with the count above, so one row
				// whose two locks are both cleared counts once.
				final Long unlockedCount = (long) query.executeUpdate();

				// For determining the Result code
				//0 -- Success All Assets are Unlocked Successfully
				//1 -- Success but few assets are not unlocked
				//2 -- Failed, All assets were not Unlocked
				if (totalLockCount.intValue() == unlockedCount.intValue()) {
					result.setResultCode(0);
				} else if (totalLockCount.intValue() > unlockedCount.intValue()
						&& unlockedCount.intValue() != 0) {
					result.setResultCode(1);
				} else {
					result.setResultCode(2);
				}
			} 
			else 
			{
				String q;
				Query queryCount;
				Long totalLockCount;
				if (assetUnlockCriteria.isUnLockAssetsLockedByOtherUsers()) {
					// Content locks the caller holds on assets that are not deleted, where one of
					// the caller's groups has content edit permission. The user id is bound as a
					// string to both teamsId and the group-user id.
					q = "select count(distinct assets) from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp,com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu where (assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and assets.asset.contentLockStateUserId.teamsId=:userId and spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId = :userId and spp.contentEditPermission='Y' and spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId)";

					queryCount = hibernateSession.createQuery(q);
					queryCount.setParameter("userId", session.getUserId().toString());
					final Long contentLockCount = (Long) queryCount.uniqueResult();
					totalLockCount = contentLockCount;

					// Metadata locks the caller holds where a group has metadata edit permission.
					// An asset holding both lock types is counted once here and once in the query
					// above, matching the two separate updates below.
					q = "select count(distinct assets) from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp,com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu where (assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED' and assets.asset.assetLockStateUserId.teamsId=:userId and spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId = :userId and spp.metadataEditPermission='Y' and spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId)";

					queryCount = hibernateSession.createQuery(q);
					queryCount.setParameter("userId", session.getUserId().toString());
					final Integer assetLockCount = ((Long) queryCount.uniqueResult())
							.intValue();
					// Both branches build the same two counts. They differ only in which named
					// update queries run afterwards.
					totalLockCount = totalLockCount + assetLockCount;

					query = hibernateSession
							.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_METADATA_LOCK_STATE_NON_ADMIN_WITH_FET_RELEASE_ALL_ENABLED");
					query.setString("assetState", "NORMAL");
					query.setString("assetLockStateUserId", session.getUserId().toString());
					query.setDate("assetLockStateLastUpdateDate", new Date());
					assetStateUnlockCount = query.executeUpdate();

					query = hibernateSession
							.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_CONTENT_LOCK_STATE_NON_ADMIN_WITH_FET_RELEASE_ALL_ENABLED");
					query.setString("contentState", "NORMAL");
					query.setString("contentLockStateUserId", session.getUserId().toString());
					query.setDate("contentLockStateLastUpdateDate", new Date());
					contentStateUnlockCount = query.executeUpdate();

				} else {
					q = "select count(distinct assets) from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp,com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu where (assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and assets.asset.contentLockStateUserId.teamsId=:userId and spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId = :userId and spp.contentEditPermission='Y' and spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId)";

					queryCount = hibernateSession.createQuery(q);
					queryCount.setParameter("userId", session.getUserId().toString());
					final Long contentLockCount = (Long) queryCount.uniqueResult();
					totalLockCount = contentLockCount;

					q = "select count(distinct assets) from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp,com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu where (assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED' and assets.asset.assetLockStateUserId.teamsId=:userId and spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId = :userId and spp.metadataEditPermission='Y' and spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId)";

					queryCount = hibernateSession.createQuery(q);
					queryCount.setParameter("userId", session.getUserId().toString());
					final Long assetLockCount = (Long) queryCount.uniqueResult();
					totalLockCount = totalLockCount + assetLockCount;

					query = hibernateSession
							.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_METADATA_LOCK_STATE_NON_ADMIN");
					query.setString("assetState", "NORMAL");
					query.setString("assetLockStateUserId", session.getUserId().toString());
					query.setDate("assetLockStateLastUpdateDate", new Date());
					assetStateUnlockCount = query.executeUpdate();

					query = hibernateSession
							.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_CONTENT_LOCK_STATE_NON_ADMIN");
					query.setString("contentState", "NORMAL");
					query.setString("contentLockStateUserId", session.getUserId().toString());
					query.setDate("contentLockStateLastUpdateDate", new Date());
					contentStateUnlockCount = query.executeUpdate();

				}

				// The expected total is the sum of the two counts, so the codes compare the
				// combined number of locks released. Example: 3 content and 2 metadata locks
				// counted, with 5 released in total, gives 0.
				if (totalLockCount.intValue() == assetStateUnlockCount + contentStateUnlockCount) {
					result.setResultCode(0);
				} else if (totalLockCount.intValue() > assetStateUnlockCount
						+ contentStateUnlockCount && assetStateUnlockCount + contentStateUnlockCount != 0) {
					result.setResultCode(1);
				} else {
					result.setResultCode(2);
				}
				// query holds the content-lock update by now, so only that statement is logged.
				log.debug("Bulk release lock query is "+query.toString());
			}
		} catch (BaseTeamsException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		log.trace("<<releaseLockonAllAssets");
		return result;
    }
    
    @SuppressWarnings("unchecked")
	public List<AssetIdentifier> retrieveDeletedAssetIds(SecuritySession session,StorageContext context) 
    		throws BaseTeamsException {
    	log.trace(">>retrieveDeletedAssetIds()");
    	List<AssetIdentifier> assetIds=null;
    	final Session hibernateSession = context.getHibernateSession();
    	try
    	{
    		final Query query = hibernateSession.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_DELETED_ASSET_IDS");
    		// The named query returns ids as strings. Each one is wrapped as an AssetIdentifier
    		// before the security lookup.
    		final List<String> stringIds = query.list();
    		final AssetIdentifier[] ids = new AssetIdentifier[stringIds.size()];
    		for ( int i=0; i<stringIds.size(); i++)
    		{
    			ids[i] = new AssetIdentifier((String) stringIds.get(i));
    		}
    		// The id list is then narrowed using the security descriptor map for these ids, so the
    		// caller gets back only the ids that buildFilteredDeletedIdSet keeps.
    		final AssetIdMap assetSecDescriptorMap = getAssetSecDescriptorMap( ids, session, context);
    		assetIds = buildFilteredDeletedIdSet(ids, assetSecDescriptorMap);
    	}
    	catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.default",
                    "database error", e);
        }
		return assetIds;
	}
        
}
