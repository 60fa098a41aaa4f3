package com.eldanex.server.asset.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.LockedAssetsCriteria;
import com.eldanex.asset.LockedAssetsSortOptions;
import com.eldanex.asset.selection.SelectionContextPropertyFilters;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroupImportTemplate;
import com.eldanex.server.asset.util.SelectionContextPropertyFiltersAdapter;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.storage.StorageContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public final class AssetEntityStorageManager
		implements TeamsStorageManager, NamedAssetQueries {
	private static final Log log = LogFactory.getLog(AssetEntityStorageManager.class);

	public Integer retrieveLockedAssetsCount(SecuritySession session, LockedAssetsCriteria criteria, StorageContext context) throws BaseTeamsException {
		log.debug(">>retrieveLockedAssetsCount()");
		String q = "";
		int count = 0;
		List<AssetEntity> assetList = null;
		try {
			Session hibersession = context.getHibernateSession();
			// System administrators count every locked asset that is not deleted or selected for
			// deletion, with no owner or permission filter.
			if (session.isSystemAdministrator()) {
				q = "select count(*) from com.eldanex.server.uoi.entity.UoiEntity assets " +
						"where (assets.asset.contentState='LOCKED' or assets.asset.assetState='LOCKED') " +
						"and (assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL')";

				Query query = hibersession.createQuery(q);
				count = ((Long) query.uniqueResult()).intValue();
			} else {
				// With this flag, a non-administrator counts locked assets they may edit through
				// any of their groups, whoever holds the lock. Without it, only locks held by the
				// user are counted.
				if (criteria != null && criteria.isAllowedToViewOtherUserLockedAssets()) {
					// The joins over groups and permissions can match one asset many times, so
					// only distinct assets are counted.
					q = "select count(distinct assets) " +
							"from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp," +
							"com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu " +
							"where (assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and spp.contentEditPermission='Y' or " +
							"assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED' and spp.metadataEditPermission='Y') and " +
							"spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId = :userId and " +
							"spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and " +
							"spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId";
				} else {
					q = "select count(distinct assets) " +
							"from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp," +
							"com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu " +
							"where (assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and assets.asset.contentLockStateUserId.teamsId=:userId and spp.contentEditPermission='Y' or " +
							"assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED' and assets.asset.assetLockStateUserId.teamsId=:userId and spp.metadataEditPermission='Y') and " +
							"spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId = :userId and " +
							"spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and " +
							"spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId";
				}
				Query query = hibersession.createQuery(q);
				// The same userId parameter binds every :userId occurrence in the query.
				query.setParameter("userId", session.getUserId().toString());
				count = ((Long) query.uniqueResult()).intValue();
			}
		} catch (HibernateException he) {
			String msg = "Unable to retrieve locked assets for user - " + session.getUserId().asString();
			throw new BaseTeamsException(
					"message.error.retrieving-count-of-locked-assets", msg, he, session.getUserId());
		}
		log.trace("<<retrieveLockedAssetsCount()");
		return count;
	}

	/**
	 * Both lock-owner name paths become the alias lockOwner, so the order-by clause matches the
	 * alias used by the sort columns in the select list. Anything else in the condition is left as
	 * it is.
	 */
	private String sortingConditionWithAliasColumnName(String sortCondition ) {
		String sortingConditionWithAliasName = "";
		
		sortingConditionWithAliasName = sortCondition.replace("assets.contentLockStateUserName", "lockOwner");
		
		sortingConditionWithAliasName = sortingConditionWithAliasName.replace("assets.metadataLockStateUserName", "lockOwner");
		return sortingConditionWithAliasName;
	}

	public AssetEntity[] retrieveCurrentUserPagedLockedAssets(SecuritySession session,
			LockedAssetsSortOptions lockedAssetsSortOptions, int pageIndex, int pageSize, StorageContext context) throws BaseTeamsException {
		log.debug(">>retrieveCurrentUserPagedLockedAssets() pageIndex " + pageIndex + " pageSize "
				+ pageSize);
		List<AssetEntity> assetList = null;
		AssetEntity[] assets = null;
		try {
			Session hibersession = context.getHibernateSession();
			String sortingCondition = "";
			String sortColumns = "";
			// setting sorting information for lockedassets
			if(lockedAssetsSortOptions!=null ){
				String sortOrder = "asc";
				String sortBy = "name";
				if(lockedAssetsSortOptions.getSortOrder()==0){
					sortOrder = "asc";
				}
				else if(lockedAssetsSortOptions.getSortOrder()==1){
					sortOrder = "desc";
				}
				if(lockedAssetsSortOptions.getSortBy()!=null){
					sortBy = lockedAssetsSortOptions.getSortBy();
				}
				if(sortBy!=null && !sortBy.isEmpty() ){
					sortingCondition= this.getSortingCondition(sortBy, sortOrder);
					sortColumns= this.getSortColumns(sortBy, sortOrder);
				}
			
			}
			
			
			// The administrator query filters only on lock-state users. It skips the permission
			// joins, so no distinct is needed.
			if (session.isSystemAdministrator()) {
				String q = "from com.eldanex.server.uoi.entity.UoiEntity assets "+
						"where (assets.asset.contentState='LOCKED' or assets.asset.assetState='LOCKED')" +
						"and (assets.asset.contentStateUserId.teamsId=:userId or assets.asset.assetStateUserId.teamsId=:userId) " +
						"and (assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL') "+sortingCondition;

				Query query = hibersession.createQuery(q);
				query.setParameter("userId", session.getUserId().toString());
				// pageIndex counts from 1. For example, pageIndex 3 with pageSize 20 starts at row
				// 40 and returns at most 20 rows.
				query.setFirstResult((pageIndex-1) * pageSize);
				query.setMaxResults(pageSize);
				assetList = query.list();

			} else {
				// On SQL Server and PostgreSQL the order-by columns of a SELECT DISTINCT must also
				// appear in the select list. This branch therefore selects the sort columns and
				// orders by the lockOwner alias instead of the user-name path.
				if(DatabaseConfiguration.DB_TYPE ==DatabaseConfiguration.DatabaseType.SQLServer
						|| DatabaseConfiguration.DB_TYPE ==DatabaseConfiguration.DatabaseType.Postgresql) {
					// the sort columns are selected as well, so each row is an array with the asset first
					String q = "select distinct assets,"+sortColumns+" " +
							"from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp," +
							"com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu " +
							"where "+
							"(assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and assets.asset.contentLockStateUserId.teamsId=:userId and spp.contentEditPermission='Y' or " +
							"assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED' and assets.asset.assetLockStateUserId.teamsId=:userId and spp.metadataEditPermission='Y') and " +
							"spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId = :userId and " +
							"spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and "+
							 "spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId "+sortingConditionWithAliasColumnName(sortingCondition);
					Query query = hibersession.createQuery(q);
					query.setParameter("userId", session.getUserId().toString());
					query.setFirstResult((pageIndex-1) * pageSize);
					query.setMaxResults(pageSize);
					// Each row is an Object[] with the asset at index 0 followed by the sort
					// columns. Only the asset is kept, and the row order from the query is
					// preserved.
					List temp = query.list();
					if(temp!=null){
						assetList= new ArrayList<AssetEntity>();
						for (int i=0;i<temp.size();i++){
						  Object[] objArr = (Object[])temp.get(i);
						   assetList.add((AssetEntity)objArr[0]);
						}
					}
				} else {
					// Other databases accept ordering by paths that are not selected, so only the
					// asset is selected.
					String q = "select distinct assets " +
							"from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp," +
							"com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu " +
							"where (assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and assets.asset.contentLockStateUserId.teamsId=:userId and spp.contentEditPermission='Y' or " +
							"assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED' and assets.asset.assetLockStateUserId.teamsId=:userId and spp.metadataEditPermission='Y') and " +
							"spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId = :userId and " +
							"spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and " +
							"spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId "+sortingCondition;
					Query query = hibersession.createQuery(q);
					query.setParameter("userId", session.getUserId().toString());
					query.setFirstResult((pageIndex-1) * pageSize);
					query.setMaxResults(pageSize);
					assetList = query.list();
				}
			}
			// The result is never null, and an empty page gives an empty array.
			if (assetList.size() > 0) {
				assets = assetList.toArray(new AssetEntity[assetList.size()]);
			} else {
				assets = new AssetEntity[0];
			}
		} catch (HibernateException he) {
			String msg = "Unable to retrieve locked assets for user - " + session.getUserId().asString();
			throw new BaseTeamsException(
					"message.error.retrieving-locked-paged-assets", msg, he, session.getUserId());
		}
		log.trace("<<retrieveCurrentUserPagedLockedAssets()");
		return assets;
	}



	public Integer retrieveCurrentUserLockedAssetsCount(SecuritySession session,StorageContext context) throws BaseTeamsException {
		log.debug(">>retrieveCurrentUserLockedAssetsCount()");
		int count = 0;
		try {
		Session hibersession =context.getHibernateSession();
		List<AssetEntity> assetList = null;

		// Unlike the non-administrator query, this count has no permission joins, so count(*)
		// gives one row per asset.
		if (session.isSystemAdministrator()) {
			String q = "select count(*) from com.eldanex.server.uoi.entity.UoiEntity assets "+
					"where (assets.asset.contentState='LOCKED' and assets.asset.contentLockStateUserId.teamsId=:userId) or (assets.asset.assetState='LOCKED' and assets.asset.assetLockStateUserId.teamsId=:userId) and (assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL')";

			Query query = hibersession.createQuery(q);
			query.setParameter("userId", session.getUserId().toString());
			count = ((Long)query.uniqueResult()).intValue();

		} else {
			// Only locks held by the user on assets they may edit are counted. Content locks need
			// content edit permission, and metadata locks need metadata edit permission.
			String q = "select count(distinct assets) " +
					"from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp," +
					"com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu " +
					"where (assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and assets.asset.contentLockStateUserId.teamsId=:userId and spp.contentEditPermission='Y' or " +
					"assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED' and assets.asset.assetLockStateUserId.teamsId=:userId and spp.metadataEditPermission='Y') and " +
					"spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId = :userId and " +
					"spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and " +
					"spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId";

			Query query = hibersession.createQuery(q);
			query.setParameter("userId", session.getUserId().toString());
			count = ((Long)query.uniqueResult()).intValue();
		}
		}
		catch (HibernateException he) {
			String msg = "Unable to retrieve locked assets for user - " + session.getUserId().asString();
			throw new BaseTeamsException(
					"message.error.retrieving-count-of-locked-assets", msg, he, session.getUserId());
		}
		log.trace("<<retrieveCurrentUserLockedAssetsCount()");
		return count;
	}

	/**
	 * returns the ids of the given assets filtered by deleted state, content type filters and user permissions.
	 */

	public List<TeamsIdentifier> filterAssetsWithPermission(
			List<TeamsIdentifier> assetIds, List<String> permissions,
			boolean includeDeletedAssets,
			SelectionContextPropertyFilters propertyFilters,
			StorageContext context, SecuritySession session) throws BaseTeamsException {
		List<TeamsIdentifier> result = new ArrayList<TeamsIdentifier>();
		List<AssetIdentifier> assetIdsList = new ArrayList<AssetIdentifier>();
		for(TeamsIdentifier teamsId:assetIds){
			assetIdsList.add(new AssetIdentifier(teamsId.asString()));
		}
	    AssetEntity[] assets = this.retrieveAssetsById(context, assetIdsList.toArray(new AssetIdentifier[0]), session);
	    SelectionContextPropertyFiltersAdapter propertyFilterAdapter =new SelectionContextPropertyFiltersAdapter(propertyFilters);
		for(AssetEntity asset: assets){
			// Deleted and select-deleted assets are dropped unless includeDeletedAssets is true.
			if(asset!=null && (includeDeletedAssets || (!asset.getAsset().isDeleted() && !asset.getAsset().isSelectDeleted()) )){
				// A content-type check applies only when content-type filters were supplied.
				if(propertyFilterAdapter.isHaveContentTypeFilters()){
					if(!propertyFilterAdapter.checkContentType(asset.getContentType())){
						continue;
					}
				}
				if(session.isSystemAdministrator()){
					result.add(asset.getAsset().getAssetId());
				}else{
					boolean assetHasAllPermissions=true;
					// Every listed permission must be granted; the first one missing excludes the
					// asset. A null or empty list admits every asset that passed the earlier
					// filters.
					if(permissions!=null && permissions.size()!=0){
						for(String permission:permissions){
							if(!(asset.getAsset().getAccessControlDescriptor().hasPermission(permission))){
								assetHasAllPermissions=false;
								break;
							}
						}
						if(assetHasAllPermissions) result.add(asset.getAsset().getAssetId());
					}else{
						result.add(asset.getAsset().getAssetId());
					}
				}
			}
		}
		return result;
	}


	/**
	 * Retrieve User group import template map, cached after the first load
	 * @param context
	 * @return Import template id and Set of its User Group ids
	 * @throws BaseTeamsException
	 */
	public Map<String, Set<Long>> retreiveTemplateGroupsMap(StorageContext context) throws BaseTeamsException {
		// A cached map is returned as it is, without querying the database.
		Map<String, Set<Long>> uGroupTemplateMap  = (Map<String, Set<Long>>) CacheManager.getInstance().getCachedObject("IMPORT","USER_GROUP_TEMPLATES");
		if(uGroupTemplateMap != null) {
			return uGroupTemplateMap;
		}
		Query query = context.getHibernateSession().getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_TEMPLATE_USERGROUPS_MAP");
		// Keys are import template ids, and each value holds the distinct user group ids linked to
		// that template. Templates with no rows do not appear as keys.
		Map<String, Set<Long>> templateGroupsMap = new HashMap<String, Set<Long>>();
		List<UserGroupImportTemplate> userGroupTemplates =query.list();
		for(UserGroupImportTemplate userGroupTemplate:userGroupTemplates){
			// The set is created the first time its template id is seen, so later rows for the
			// same template add to the same set.
			if(templateGroupsMap.get(userGroupTemplate.getImportTemplateId()) == null) templateGroupsMap.put(userGroupTemplate.getImportTemplateId(), new HashSet<Long>());
			templateGroupsMap.get(userGroupTemplate.getImportTemplateId()).add(userGroupTemplate.getUserGroupId());
		}
		// The map is cached under IMPORT/USER_GROUP_TEMPLATES, so later calls return this same
		// instance.
		CacheManager.getInstance().setCachedObject("IMPORT", "USER_GROUP_TEMPLATES", templateGroupsMap);
		return templateGroupsMap;
	}

	/**
	 * @return a list of all import template IDs, or null if the query returns no list
	 * @throws BaseTeamsException
	 */
	public List<AssetIdentifier> retrievePropertyTempalteIDS(StorageContext context) throws BaseTeamsException {

		List<AssetIdentifier> assetIdList = null;

		log.debug(">>retrievePropertyTempalteIDS()");
		try {

			Session hibernateSession = context.getHibernateSession();

			Query q = hibernateSession
					.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_IMPORT_TEMPLATE_IDS");

			List rawAssetIdList = q.list();

			if (rawAssetIdList != null) {

				assetIdList = new ArrayList<AssetIdentifier>(rawAssetIdList
						.size());

				for (Object assetId : rawAssetIdList) {

					// Each raw value is converted through toString into an AssetIdentifier, in
					// query order.
					assetIdList.add(new AssetIdentifier(assetId.toString()));
				}
			}

			log.debug("Query complete.");

		} catch (HibernateException e) {
			throw new BaseTeamsException(
					"message.error.common.database.error",
					"database error, unable to retrieve property template ids.",
					e);
		}
		log.debug("<<retrievePropertyTempalteIDS()");
		return assetIdList;
	}
	
	public long getAssetCountByContentType(String contentType, StorageContext context) throws BaseTeamsException {
		long count = 0l;
		try {
			// A null content type returns 0 without opening a query.
			if(contentType==null)return 0l;
			Session hiberSession = context.getHibernateSession();
			Query query = hiberSession.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ASSET_COUNT_BY_CONTENT_TYPE");
			query.setParameter("contentType", contentType);
			// The count query returns a Long, which is unboxed into the long result.
			count = (Long) query.uniqueResult();
		} catch (HibernateException ex) {
			throw new BaseTeamsException(
					"message.error.retrieving-count-of-assets", "Error fetching asset count for content type : "+contentType, ex);
		}
		return count;
	}

	/**
	 * @param sortBy, sortOrder
	 * @return created sorting by condition, or null for an unknown sortBy
	 *
	 */
	private  String getSortingCondition(String sortBy,String sortOrder)
	{
		// Unknown sortBy values leave sortingBy null, so the method returns null rather than an
		// empty string.
		String sortingBy = null;
		String sortingCondition = null;
		// Names are matched ignoring case. Ordering on the lowercased name keeps names that differ
		// only in case together.
		if(sortBy.equalsIgnoreCase("name")){
			sortingBy= "lower(assets.asset.name)";
		}else if(sortBy.equalsIgnoreCase("contentLockOwner")) {
			// The lock state is sorted in the opposite direction to the one requested, and the
			// owner name follows as a second key. The trailing sortOrder appended below then
			// applies to the owner name. The == test works because sortOrder only ever holds the
			// literals "asc" or "desc".
			sortingBy = "assets.asset.contentState"+(sortOrder=="asc" ? " desc" : " asc")+","+"assets.contentLockStateUserName";
		}else if(sortBy.equalsIgnoreCase("contentLockDate")) {
			// Example: sortBy "contentLockDate" with sortOrder "asc" gives " order by
			// assets.asset.contentState desc,assets.asset.contentLockStateLastUpdateDate asc".
			sortingBy = "assets.asset.contentState"+(sortOrder=="asc" ? " desc" : " asc")+","+"assets.asset.contentLockStateLastUpdateDate";
		}else if(sortBy.equalsIgnoreCase("metadataLockOwner")) {
			sortingBy = "assets.asset.assetState"+(sortOrder=="asc" ? " desc" : " asc")+","+"assets.metadataLockStateUserName";
		}else if(sortBy.equalsIgnoreCase("metadataLockDate")) {
			sortingBy = "assets.asset.assetState"+(sortOrder=="asc" ? " desc" : " asc")+","+"assets.asset.assetLockStateLastUpdateDate";
		}else if(sortBy.equalsIgnoreCase("id")){
			// The id is sorted directly, with no lock-state key in front.
			sortingBy= "assets.id";
		}else
		{
			sortingBy = null;
		}
		if(sortingBy != null){
			sortingCondition = " order by "+sortingBy+" "+sortOrder;
		}
		return sortingCondition;
	}

}
