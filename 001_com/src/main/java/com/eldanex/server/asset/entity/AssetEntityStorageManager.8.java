package com.eldanex.server.asset.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.LockedAssetsCriteria;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.TeamsStorageManager;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class AssetEntityStorageManager implements TeamsStorageManager, NamedAssetQueries{

	private static final Log log = LogFactory
			.getLog(AssetEntityStorageManager.class);

	
	/**
	 * This maps a sort key, matched case-insensitively, to extra select columns for the distinct
	 * queries; unknown keys yield "". The lock-owner keys alias the user-name column as lockOwner.
	 * sortOrder is not used here. A null sortBy throws, but the only caller passes a non-empty
	 * value.
	 */
	private String getSortColumns(String sortBy, String sortOrder) {
		String sortColumn = null;

		if (sortBy.equalsIgnoreCase("name")) {
			sortColumn = "lower(assets.asset.name)";

		} else if (sortBy.equalsIgnoreCase("contentLockOwner")) {
			sortColumn = "assets.asset.contentState,assets.contentLockStateUserName as lockOwner";
		} else if (sortBy.equalsIgnoreCase("contentLockDate")) {
			sortColumn = "assets.asset.contentState,assets.asset.contentLockStateLastUpdateDate";
		} else if (sortBy.equalsIgnoreCase("metadataLockOwner")) {
			sortColumn = "assets.asset.assetState,assets.metadataLockStateUserName as lockOwner";
		} else if (sortBy.equalsIgnoreCase("metadataLockDate")) {
			sortColumn = "assets.asset.assetState,assets.asset.assetLockStateLastUpdateDate";
		} else if (sortBy.equalsIgnoreCase("id")) {
			sortColumn = "assets.id";
		} else
			sortColumn = "";
		return sortColumn;
	}
	/**
	 * This builds the HQL for locked-asset searches from the criteria and session. Deleted assets
	 * are excluded in every mode. Assets whose content is SEL_DEL are excluded on the content-lock
	 * side.
	 */
	private String createLockAssetsByCriteriaQuery(
			LockedAssetsCriteria lockAssetsCriteria, SecuritySession session) {
		log.trace(">>createLockAssetsByCriteriaQuery");
		StringBuffer queryString = new StringBuffer();
		StringBuffer subQueryString = new StringBuffer();

		if (lockAssetsCriteria != null) {

			String sortingCondition = "";

			String sortColumns = "";
			if (lockAssetsCriteria.getLockedAssetsSortOptions() != null) {
				String sortOrder = "asc";
				String sortBy = "name";

				// A sort order of 0 means ascending and 1 means descending. Any other value keeps
				// the default "asc".
				if (lockAssetsCriteria.getLockedAssetsSortOptions()
						.getSortOrder() == 0)
					sortOrder = "asc";
				else if (lockAssetsCriteria.getLockedAssetsSortOptions()
						.getSortOrder() == 1)
					sortOrder = "desc";

				// A null sortBy keeps the default "name". An empty string skips sorting entirely
				// because of the check below.
				if (lockAssetsCriteria.getLockedAssetsSortOptions().getSortBy() != null)
					sortBy = lockAssetsCriteria.getLockedAssetsSortOptions()
							.getSortBy();

				if (sortBy != null && !sortBy.isEmpty()) {
					sortingCondition = getSortingCondition(sortBy, sortOrder);
					sortColumns = getSortColumns(sortBy, sortOrder);
				}
			}

			// Each criteria mode builds one of three forms: an administrator query with no access
			// joins, a query for non-administrators allowed to see other users' locks, and a query
			// for non-administrators limited to their own locks. An unrecognised mode, or null
			// criteria, returns an empty string.
			if (lockAssetsCriteria.getCriteriaMode() == LockedAssetsCriteria.CRITERIA_MODE.LOCK_OWNER) {

				// Administrators get a plain "from" query with no select list and no access joins,
				// so the plain sort condition is enough for them.
				if (session.isSystemAdministrator()) {
					queryString
							.append("from com.eldanex.server.uoi.entity.UoiEntity assets where (assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and lower(assets.contentLockStateUserName) like '%")
							.append(lockAssetsCriteria.getLockOwner()
									.toLowerCase().replace("'", "''"))
							.append("%' ")
							.append("or assets.asset.assetState='LOCKED' and assets.asset.assetState !='DELETED' and lower(assets.metadataLockStateUserName) like '%")
							.append(lockAssetsCriteria.getLockOwner()
									.toLowerCase().replace("'", "''")).append("%') ")
							.append(sortingCondition);

				} else {
					/*
					 * ACL relation DB table: securitypermissions,
					 * securitypolicyuois, usergroupusers
					 */

					if (lockAssetsCriteria.isAllowedToViewOtherUserLockedAssets()) {
						// On SQL Server and PostgreSQL, the sort columns are added to the "select
						// distinct" list, and the order clause is rewritten by
						// sortingConditionWithAliasColumnName. Other databases select only the
						// asset and use the plain sort condition.
						if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer
								|| DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
							queryString
									.append("select distinct assets")
									.append(sortColumns != null ? (sortColumns
											.isEmpty() ? "" : ("," + sortColumns))
											: "");
						else
							queryString.append("select distinct assets");

						// For non-administrators, a locked asset is returned only when a
						// permission row for one of the user's groups, under the asset's security
						// policy, grants edit rights for the kind of lock (content or metadata).
						// The lock owner text is matched as a case-insensitive substring.
						queryString
								.append(" from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp,com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu where (assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and spp.contentEditPermission='Y' and lower(assets.contentLockStateUserName) like '%")
								.append(lockAssetsCriteria.getLockOwner()
										.toLowerCase().replace("'", "''"))
								.append("%' or ")
								.append("assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED' and spp.metadataEditPermission='Y' and lower(assets.metadataLockStateUserName) like '%")
								.append(lockAssetsCriteria.getLockOwner()
										.toLowerCase().replace("'", "''")).append("%') and ")
								.append("spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId ='")
								.append(session.getUserId().asString())
								.append("' and ")
								.append("spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and ")
								.append("spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId ");
						// This must be kept in step with the select list built above. The
						// rewritten order clause refers to columns or aliases that exist only when
						// sortColumns was added to the select.
						if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer
								|| DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
							queryString
									.append(this
											.sortingConditionWithAliasColumnName(sortingCondition));
						else
							queryString.append(sortingCondition);
					} else if (!lockAssetsCriteria
							.isAllowedToViewOtherUserLockedAssets()) {
						if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer
								|| DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
							queryString
									.append("select distinct assets")
									.append(sortColumns != null ? (sortColumns
											.isEmpty() ? "" : ("," + sortColumns))
											: "");
						else
							queryString.append("select distinct assets");

						// In this branch the user must also hold the lock. The lock-holder id is
						// compared with the session user id, as well as the owner-name substring
						// match.
						queryString
								.append(" from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp,com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu where (assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and assets.asset.contentLockStateUserId.teamsId='")
								.append(session.getUserId().asString())
								.append("' and spp.contentEditPermission='Y' and lower(assets.contentLockStateUserName) like '%")
								.append(lockAssetsCriteria.getLockOwner()
										.toLowerCase().replace("'", "''"))
								.append("%' or ")
								.append("assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED' and assets.asset.assetLockStateUserId.teamsId='")
								.append(session.getUserId().asString())
								.append("' and spp.metadataEditPermission='Y' and lower(assets.metadataLockStateUserName) like '%")
								.append(lockAssetsCriteria.getLockOwner()
										.toLowerCase().replace("'", "''")).append("%') and ")
								.append("spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId ='")
								.append(session.getUserId().asString())
								.append("' and ")
								.append("spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and ")
								.append("spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId ");

						if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer
								|| DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
							queryString
									.append(this
											.sortingConditionWithAliasColumnName(sortingCondition));
						else
							queryString.append(sortingCondition);
					}
				}// else not system administrator
			} else if (lockAssetsCriteria.getCriteriaMode() == LockedAssetsCriteria.CRITERIA_MODE.ASSET_IDS) {

				// The administrator form here has no owner filter and no sorting of its own.
				// Ordering is appended after the id filter below, because the id filter must come
				// before any order clause.
				if (session.isSystemAdministrator()) {
					queryString
							.append("from com.eldanex.server.uoi.entity.UoiEntity assets where (assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' or assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED')");
				} else {
					if (lockAssetsCriteria
							.isAllowedToViewOtherUserLockedAssets()) {
						if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer
								|| DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
							queryString
									.append("select distinct assets")
									.append(sortColumns != null ? (sortColumns
											.isEmpty() ? "" : ("," + sortColumns))
											: "");
						else
							queryString.append("select distinct assets");

						// This branch relies on the order-by being appended after the id filter,
						// unlike the other modes, which append it immediately.
						queryString
								.append(" from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp,com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu where (assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and spp.contentEditPermission='Y' or assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED' and spp.metadataEditPermission='Y') and ")
								.append("spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId = '"
										+ session.getUserId().asString() + "' and ")
								.append("spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and ")
								.append("spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId ");
					} else if (!lockAssetsCriteria
							.isAllowedToViewOtherUserLockedAssets()) {
						if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer
								|| DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
							queryString
									.append("select distinct assets")
									.append(sortColumns != null ? (sortColumns
											.isEmpty() ? "" : ("," + sortColumns))
											: "");
						else
							queryString.append("select distinct assets");

						queryString
								.append(" from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp,com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu where (assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and assets.asset.contentLockStateUserId.teamsId='")
								.append(session.getUserId().asString())
								.append("' and spp.contentEditPermission='Y' or ")
								.append("assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED' and assets.asset.assetLockStateUserId.teamsId='")
								.append(session.getUserId().asString())
								.append("' and spp.metadataEditPermission='Y') and ")
								.append("spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId = '")
								.append(session.getUserId().asString())
								.append("' and ")
								.append("spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and ")
								.append("spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId ");
					}
				}

				List<AssetIdentifier> assetIds = lockAssetsCriteria
						.getAssetIds();
				// Ids are written into the query as quoted literals in groups of up to 999, with
				// the groups joined by "or". For example, 2500 ids give groups of 0-999, 999-1998
				// and 1998-2500. An empty or null id list adds no id filter at all.
				if (assetIds != null && assetIds.size() > 0) {
					// the ids are split into "in" lists of at most 999 entries each
					int startIndex = 0;
					int endIndex = 999;
					subQueryString.append(" and (");

					// The loop only emits full groups of 999, and only while more ids remain after
					// the group. The last group, whether full or partial, is handled after the
					// loop.
					while (endIndex < assetIds.size()) {
						subQueryString.append("assets.id in (");
						List<AssetIdentifier> subAssetIds = assetIds.subList(
								startIndex, endIndex);
						for (AssetIdentifier assetIdentifier : subAssetIds) {
							// Single quotes inside an id are doubled so the literal stays closed
							// within the query string.
							subQueryString.append("'"
									+ assetIdentifier.asString().replace("'", "''") + "',");
						}
						// This drops the trailing comma left after the last quoted id. It relies
						// on the group being non-empty, which holds because endIndex is always
						// greater than startIndex.
						subQueryString.deleteCharAt(subQueryString.length() - 1);
						subQueryString.append(") or ");
						startIndex = endIndex;
						endIndex += 999;
					}
					// This is reached only when the loop already consumed every id, which cannot
					// happen given the loop condition. In that case the trailing " or " (4
					// characters) left by the loop is removed.
					if (startIndex == assetIds.size()) {
						subQueryString.delete(subQueryString.length() - 4,
								subQueryString.length());
					} else {
						// This takes the remaining ids from startIndex to the end. For 1000 ids
						// the loop emits 0-999 and this emits the single id at index 999.
						List<AssetIdentifier> subAssetIds = assetIds.subList(
								startIndex, assetIds.size());
						if (subAssetIds != null && subAssetIds.size() > 0) {
							subQueryString.append("assets.id in (");
							for (AssetIdentifier assetIdentifier : subAssetIds) {
								subQueryString.append("'"
										+ assetIdentifier.asString().replace("'", "''") + "',");
							}
							subQueryString.deleteCharAt(subQueryString.length() - 1);
							subQueryString.append(")");
						}
					}
					// This closes the "and (" opened before the groups, so the whole id filter
					// binds as one term after the access conditions.
					subQueryString.append(")");
				}
				// append subquery String to query
				queryString.append(subQueryString);
				// Set result ordering
				if (session.isSystemAdministrator()) {
					queryString.append(sortingCondition);
				} else {
					if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer
							|| DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
						queryString
								.append(this
										.sortingConditionWithAliasColumnName(sortingCondition));
					else
						queryString.append(sortingCondition);
				}
			} else if (lockAssetsCriteria.getCriteriaMode() == LockedAssetsCriteria.CRITERIA_MODE.ASSET_NAME) {
				// Name matching is a case-insensitive substring match on the asset name. The name
				// must be non-null in this mode.
				String assetName = lockAssetsCriteria.getAssetName()
						.toLowerCase();
				// Underscores are escaped because they are wildcards in "like". The queries below
				// declare backslash as the escape character, so a literal underscore in the name
				// matches only an underscore. The percent sign is not escaped, so it still acts as
				// a wildcard.
				assetName = assetName.replace("_", "\\_");
				// Quote doubling runs after underscore escaping. Neither replacement touches the
				// other's output, so this order only keeps the two steps independent.
				assetName = assetName.replace("'", "''");

				// In the administrator name query, the "and" on the deleted-state condition binds
				// only to the metadata-lock branch, because "and" takes precedence over "or".
				if (session.isSystemAdministrator()) {
					queryString
							.append("from com.eldanex.server.uoi.entity.UoiEntity assets where (assets.asset.contentState='LOCKED' and lower(assets.name) like '%")
							.append(assetName)
							.append("%' escape '\\')")
							.append(" or (assets.asset.assetState='LOCKED' and lower(assets.name) like '%")
							.append(assetName)
							.append("%' escape '\\') ")
							.append("and (assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL')")
							.append(sortingCondition);
				} else {
					/*
					 * ACL relation DB table: securitypermissions,
					 * securitypolicyuois, usergroupusers
					 */
					if (lockAssetsCriteria.isAllowedToViewOtherUserLockedAssets()) {
						if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer
								|| DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
							queryString
									.append("select distinct assets")
									.append(sortColumns != null ? (sortColumns
											.isEmpty() ? "" : ("," + sortColumns))
											: "");
						else
							queryString.append("select distinct assets");

						queryString
								.append(" from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp,com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu where (assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and spp.contentEditPermission='Y' and lower(assets.name) like '%")
								.append(assetName)
								.append("%' escape '\\' or ")
								.append("assets.asset.assetState='LOCKED' and assets.asset.assetState !='DELETED' and spp.metadataEditPermission='Y' and lower(assets.name) like '%")
								.append(assetName)
								.append("%' escape '\\') and ")
								.append("spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId = '")
								.append(session.getUserId().asString())
								.append("' and ")
								.append("spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and ")
								.append("spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId ");
						if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer
								|| DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
							queryString
									.append(this
											.sortingConditionWithAliasColumnName(sortingCondition));
						else
							queryString.append(sortingCondition);
					} else if (!lockAssetsCriteria
							.isAllowedToViewOtherUserLockedAssets()) {
						if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer
								|| DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
							queryString
									.append("select distinct assets")
									.append(sortColumns != null ? (sortColumns
											.isEmpty() ? "" : ("," + sortColumns))
											: "");
						else
							queryString.append("select distinct assets");
						queryString
								.append(" from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp,com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu where (assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and assets.asset.contentLockStateUserId.teamsId='")
								.append(session.getUserId().asString())
								.append("' and spp.contentEditPermission='Y' and lower(assets.name) like '%")
								.append(assetName)
								.append("%' escape '\\' or ")
								.append("assets.asset.assetState='LOCKED' and assets.asset.assetState !='DELETED' and assets.asset.assetLockStateUserId.teamsId='")
								.append(session.getUserId().asString())
								.append("' and spp.metadataEditPermission='Y' and lower(assets.name) like '%")
								.append(assetName)
								.append("%' escape '\\') and ")
								.append("spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId = '")
								.append(session.getUserId().asString())
								.append("' and ")
								.append("spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and ")
								.append("spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId ");
						if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer
								|| DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
							queryString
									.append(this
											.sortingConditionWithAliasColumnName(sortingCondition));
						else
							queryString.append(sortingCondition);
					}
				}// else not system administrator
			}
		}
		log.trace("<<createLockAssetsByCriteriaQuery");
		return queryString.toString();
	}

}
