/*
 * Persists and looks up asset entities through the Hibernate session and JDBC connection that each
 * caller's StorageContext supplies, using named queries, Criteria, HQL built at run time and
 * native SQL. Most read paths first build an AssetIdMap of AccessControlDescriptors: system
 * administrators get one shared administrator descriptor, and everyone else gets descriptors from
 * AssetSecurityStorageManager. These paths then drop ids whose descriptor lacks the view
 * permission, load the rest and attach each descriptor to its entity, returning arrays aligned to
 * the requested ids with nulls for gaps. Result-set methods translate positions in a stored view
 * into asset ids and entities. Bulk lock release and undelete count the matching rows, run a named
 * update and turn the two numbers into result code 0, 1 or 2. Locked-asset listings assemble HQL
 * that varies with administrator status, the right to see other users' locks and the configured
 * database type.
 */
package com.eldanex.server.asset.entity;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetDeleteCriteria;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetUnlockCriteria;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.DuplicateCheckRequestCriteria;
import com.eldanex.asset.LockedAssetsCriteria;
import com.eldanex.asset.LockedAssetsSortOptions;
import com.eldanex.asset.selection.SelectionContextPropertyFilters;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroupImportTemplate;
import com.eldanex.server.asset.security.entity.AssetSecurityStorageManager;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.asset.util.SelectionContextPropertyFiltersAdapter;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.uoi.entity.UoiEntity;
import com.eldanex.server.video.entity.VideoKeyframeEntityStorageManager;
import com.eldanex.server.video.entity.VideoProxyInfoStorageManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.LogicalExpression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;


/**
 * Single shared instance, built when the class initialises. No field holds per-call state, so
 * sessions, connections and user data all arrive as method arguments and one instance serves every
 * caller.
 */
public final class AssetEntityStorageManager implements
	TeamsStorageManager, NamedAssetQueries {

    /**
     * The log.
     */
    private static final Log log = LogFactory
            .getLog(AssetEntityStorageManager.class);
	/**
	 * Fully qualified names of Hibernate named queries, whose text Session.getNamedQuery resolves
	 * by name. Many methods below pass the same names as string literals instead of these
	 * constants, so a rename has to change the literal, the constant and the query definition
	 * together.
	 */
	private static final String RETRIEVE_ASSETS_FROM_RESULT_SET_FOR_POSITIONS = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_FROM_RESULT_SET_FOR_POSITIONS";
	private static final String RETRIEVE_ASSETS_FROM_RESULT_SET_BY_PAGE = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_FROM_RESULT_SET_BY_PAGE";
	private static final String RETRIEVE_ASSETS_BY_ID_QUERY_NAME = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_BY_ID_QUERY";
	private static final String RETRIEVE_VIEWABLE_ASSETS_BY_ID_QUERY_NAME = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_VIEWABLE_ASSETS_BY_ID_QUERY";
	private static final String RETRIEVE_ASSETS_CHECKED_OUT_BY_USER = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_CHECKED_OUT_BY_USER";
	/**
	 * Native SQL returning the element id stored at one position of a view. It matches only when a
	 * security policy attached to that element grants ASSET_VIEW_PERM='Y' to a user group
	 * containing the user. Bind order: 1 view id, 2 position, 3 user id. Several matching policies
	 * or groups repeat the same element across rows, and the reader uses only the first row.
	 */
	private static final String RESULT_SET_ID_FOR_POSITION_QUERY = new StringBuilder(300)
			.append("select ve.element_id from VIEW_ELEMENTS ve,")
			.append("\nsecurity_policy_permissions spp, security_policy_uois spu, user_group_users ugu")
			.append("\nwhere ve.VIEW_ID=?").append("\nand ve.POSITION = ?")
			.append("\nand spp.sec_policy_id = spu.sec_policy_id and spp.user_group_id = ugu.user_group_id")
			.append("\nand ugu.user_id = ? and spu.uoi_id = ve.ELEMENT_ID").append("\nand spp.ASSET_VIEW_PERM='Y'")
			.toString();
	/**
	 * Administrator form of the lookup above, without the permission join. It keeps the same order
	 * for parameters 1 and 2, so a caller can bind the view id once and re-bind only the position.
	 * retrieveAssetIdsFromResultSetForPositions prepares an identical literal rather than this
	 * constant.
	 */
	private static final String RESULT_SET_ID_FOR_POSITION_QUERY_FOR_ADMIN = "select element_id from view_elements where view_id = ? and POSITION = ?";
	/**
	 * Parameter name used by the list form of retrieveAssetsByExecutingNamedQuery when the caller
	 * passes null; the named query must then declare :valuesList.
	 */
	private static final String DEFAULT_VALUES_LIST_PARAM_NAME = "valuesList";
	private static final String GET_HIGHEST_VERSION_NUMBER_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_HIGHEST_VERSION_NUMBER_QUERY";
	private static final String GET_ALL_VERSIONS_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VERSIONS_QUERY";
	private static final String GET_ALL_VERSIONS_BY_ORIGINAL_ID_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VERSIONS_BY_ORIGINAL_ID_QUERY";
	private static final String GET_ALL_VERSIONS_BY_ORIGINAL_ID_WITH_SORT_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VERSIONS_BY_ORIGINAL_ID_WITH_SORT_QUERY";
	private static final String GET_ALL_VIEWABLE_VERSIONS_BY_ORIGINAL_ID_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VIEWABLE_VERSIONS_BY_ORIGINAL_ID_QUERY";
	private static final String GET_ALL_VIEWABLE_VERSIONS_BY_ORIGINAL_ID_WITH_SORT_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VIEWABLE_VERSIONS_BY_ORIGINAL_ID_WITH_SORT_QUERY";
	private static final String RETRIEVE_SEL_DELETED_ASSETS = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_SEL_DELETED_ASSETS";
	private static final String RETRIEVE_ASSET_POSITIONS_BY_ID_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSET_POSITIONS_BY_ID_QUERY";
	private static final String ASSET_METADATA_MODEL_LIST_DISTINCT = "com.eldanex.server.asset.entity.AssetEntityStorageManager.ASSET_METADATA_MODEL_LIST_DISTINCT";
	private static final String GET_ASSET_FROM_MASTER_OBJECT_ID = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ASSET_FROM_MASTER_OBJECT_ID";
	private static final String GET_ASSET_FROM_PREVIEW_OBJECT_ID = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ASSET_FROM_PREVIEW_OBJECT_ID";
	private static final String GET_ASSET_FROM_PDFRENDITION_OBJECT_ID = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ASSET_FROM_PDFRENDITION_OBJECT_ID";
	private static final String GET_ASSET_FROM_THUMBNAIL_OBJECT_ID = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ASSET_FROM_THUMBNAIL_OBJECT_ID";
	private static final String UPDATE_ASSET_LOCK_STATE_ADMIN = "com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_LOCK_STATE_ADMIN";
	private static final String UPDATE_ASSET_CONTENT_LOCK_STATE_NON_ADMIN = "com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_CONTENT_LOCK_STATE_NON_ADMIN";
	private static final String UPDATE_ASSET_CONTENT_LOCK_STATE_NON_ADMIN_WITH_FET_RELEASE_ALL_ENABLED = "com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_CONTENT_LOCK_STATE_NON_ADMIN_WITH_FET_RELEASE_ALL_ENABLED";
	private static final String UPDATE_ASSET_METADATA_LOCK_STATE_ADMIN = "com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_METADATA_LOCK_STATE_ADMIN";
	private static final String UPDATE_ASSET_METADATA_LOCK_STATE_NON_ADMIN = "com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_METADATA_LOCK_STATE_NON_ADMIN";
	private static final String UPDATE_ASSET_METADATA_LOCK_STATE_NON_ADMIN_WITHOUT_PERMISSION_CHECK = "com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_METADATA_LOCK_STATE_NON_ADMIN_WITHOUT_PERMISSION_CHECK";
	private static final String UPDATE_ASSET_METADATA_LOCK_STATE_NON_ADMIN_WITH_FET_RELEASE_ALL_ENABLED = "com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_METADATA_LOCK_STATE_NON_ADMIN_WITH_FET_RELEASE_ALL_ENABLED";
	private static final String UPDATE_ONLY_ASSET_METADATA_STATE_NON_ADMIN = "com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ONLY_ASSET_METADATA_STATE_NON_ADMIN";
	private static final String UPDATE_ONLY_ASSET_CONTENT_STATE_NON_ADMIN = "com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ONLY_ASSET_CONTENT_STATE_NON_ADMIN";
	private static final String UNDELETE_ASSET_CONTENT_STATE_NON_ADMIN_LOCKED_BY_CURRENT_USER_ORACLE_POSTGRESQL = "com.eldanex.server.asset.entity.AssetEntityStorageManager.UNDELETE_ASSET_CONTENT_STATE_NON_ADMIN_LOCKED_BY_CURRENT_USER_ORACLE_POSTGRESQL";
	private static final String UNDELETE_ASSET_CONTENT_STATE_NON_ADMIN_LOCKED_BY_CURRENT_USER_SQLSERVER = "com.eldanex.server.asset.entity.AssetEntityStorageManager.UNDELETE_ASSET_CONTENT_STATE_NON_ADMIN_LOCKED_BY_CURRENT_USER_SQLSERVER";
	private static final String UNDELETE_ASSET_CONTENT_STATE_BYPASS_LOCKED_BY_CURRENT_USER_ORACLE_POSTGRESQL = "com.eldanex.server.asset.entity.AssetEntityStorageManager.UNDELETE_ASSET_CONTENT_STATE_BYPASS_LOCKED_BY_CURRENT_USER_ORACLE_POSTGRESQL";
	private static final String UNDELETE_ASSET_CONTENT_STATE_BYPASS_LOCKED_BY_CURRENT_USER_SQLSERVER = "com.eldanex.server.asset.entity.AssetEntityStorageManager.UNDELETE_ASSET_CONTENT_STATE_BYPASS_LOCKED_BY_CURRENT_USER_SQLSERVER";
	/**
	 * The constant name ends in _QUERY but the value does not; lookup goes by the value, which is
	 * the same text as the literal in retrieveDeletedAssetIdsInList.
	 */
	private static final String GET_DELETED_ASSET_IDS_BY_IDS_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_DELETED_ASSET_IDS_BY_IDS";
	private static final String GET_ALL_IMPORT_TEMPLATE_IDS = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_IMPORT_TEMPLATE_IDS";
	private static final String GET_ASSET_COUNT_BY_CONTENT_TYPE = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ASSET_COUNT_BY_CONTENT_TYPE";
	/**
	 * Eager singleton, created during class initialisation, so getInstance needs no locking or
	 * null check.
	 */
	private static final AssetEntityStorageManager _instance = new AssetEntityStorageManager();

	/**
	 * Private, so getInstance is the only way to obtain the manager.
	 */
	private AssetEntityStorageManager() {
	}
	
	public final static AssetEntityStorageManager getInstance() {
		return _instance;
	}
	
	/**
	 * Largest number of ids placed in one "in (...)" list when createLockAssetsByCriteriaQuery
	 * writes asset ids into the query text; longer id lists are split into several such lists
	 * joined with or.
	 */
	private static final int BATCH_SIZE = 999;
	
	/**
	 * Stores new asset entities in one batch. An entity without an entity id gets an asset id,
	 * generated only if its asset has none, copied into it. An asset without an original asset id
	 * becomes its own original. After the save, entities are optionally refreshed from the
	 * database, and each is then given a fresh AccessControlDescriptor. Hibernate errors, and
	 * BaseTeamsExceptions whose cause reports a column overflow, are rethrown under specific
	 * message keys.
	 */
	public void saveNewAssetEntities(List<AssetEntity> newEntities, StorageContext context,
			boolean refreshAssets) throws BaseTeamsException {
		log.trace(">>saveNewAssetEntities()");
		Session hibernateSession = context.getHibernateSession();
		try {
			// The level is checked once, so the per-entity loop below does not ask the logger
			// again for every asset.
			boolean info = log.isInfoEnabled();
			// Holds each entity's Asset at the same index as newEntities. After refresh() replaces
			// the entity's asset state, index i still finds the in-memory values to copy back.
			ArrayList<Asset> assetList = new ArrayList<Asset>(newEntities.size());
			
			// set ids ahead of time so we can dump the assets to the DB in batch
			Connection conn = null;
			log.debug("Saving assets...");
			for (AssetEntity asset : newEntities) {
				// An entity that already has an id is left alone. Otherwise an asset id the caller
				// set is kept, and only a missing one is generated.
				if (asset.getId() == null) {
					if (asset.getAsset().getAssetId() == null) {
						// The JDBC connection is taken from the context when the first generated
						// id is needed and reused for every later one; a batch whose assets all
						// carry ids never touches JDBC. The connection is not closed here.
						if (conn == null) {
							conn = context.getJDBCConnection();
						}
						asset.getAsset().setAssetId(
								AssetEntityUtil.generateAssetId(conn));
					}
					asset.refreshEntityId(); // copy asset id to entity
				}
				// A new asset with no original defaults to its own id. The version queries further
				// down match on asset.originalAssetId, so such an asset groups with itself there.
				// Example: new asset X with no original gets original X.
				if (asset.getAsset().getOriginalAssetId() == null) {
					asset.getAsset().setOriginalAssetId(
							asset.getAsset().getAssetId());
				}
				assetList.add(asset.getAsset()); // store our own copy so we can reapply to detached asset
			}
			
			// Every row is written before any refresh, because refresh re-reads each entity's
			// stored row and needs it to exist.
			HibernateUtil.batchSaveEntities(newEntities, hibernateSession);
			log.debug("Assets saved. Refreshing...");
			
			// Index-based loop, so entity i can be paired with assetList.get(i).
			int size = newEntities.size();
			for (int i = 0; i < size; i++) {
				AssetEntity asset = newEntities.get(i);
				if (info) {
					log.info("Created asset " + asset.getEntityId());
				}
				// Without refresh the entities keep exactly the Asset objects the caller supplied;
				// createAssetEntities takes this path.
				if (refreshAssets) {
					// get an entity fully loaded w/data from the database
					hibernateSession.refresh(asset);
					// refresh() replaced the entity's asset state with what the database row
					// holds. The parts carried only in memory on the original Asset are therefore
					// set back from the saved copy: content info, links, metadata, security
					// policies, vocabulary terms and rendition content.
					Asset oldAsset = assetList.get(i);
					Asset refreshedAsset = asset.getAsset();
					refreshedAsset.setAssetContentInfo(oldAsset.getAssetContentInfo());
					refreshedAsset.setLinks(oldAsset.getLinks());
					refreshedAsset.setMetadata(oldAsset.getMetadata());
					refreshedAsset.setSecurityPolicyList(oldAsset.getSecurityPolicyList());
					refreshedAsset.setVocabTermList(oldAsset.getVocabTermList());
					refreshedAsset.setRenditionContent(oldAsset.getRenditionContent());
				}
				// Every new entity, refreshed or not, gets its own new descriptor rather than one
				// loaded for a user.
				initializeAssetEntity(asset, new AccessControlDescriptor());
			}
		} catch (HibernateException he) {
			// Any Hibernate failure during id assignment, save or refresh is reported under the
			// generic import error key, with the cause kept.
			throw new BaseTeamsException("message.error.import.unable-to-create-asset",
					"Unable to create one or more assets: " + he, he);
		}
        catch (BaseTeamsException e){
        	// A BaseTeamsException is re-wrapped under the field-exceeded key when its cause's
        	// message contains one of two known driver texts for a value longer than its column:
        	// the SQL Server truncation message or the Oracle ORA-12899 code. Any other cause, or
        	// a cause without a message, falls through to the generic key.
        	if (e.getCause() != null && e.getCause().getMessage() != null &&
					e.getCause().getMessage().contains("com.microsoft.sqlserver.jdbc.SQLServerException: String or binary data would be truncated")) {
        		throw new BaseTeamsException("message.error.import.database-field-exceeded", "Unable to create one or more assets: " + e, e);

			}
        	else if (e.getCause() != null && e.getCause().getMessage() != null &&
        			e.getCause().getMessage().contains("ORA-12899: value too large for column")) {
				throw new BaseTeamsException("message.error.import.database-field-exceeded", "Unable to create one or more assets: " + e, e);

			}
			else {
				// Fallback for every other BaseTeamsException, including one with no cause at all.
				throw new BaseTeamsException("message.error.import.unable-to-create-asset",
						"Unable to create one or more assets: " + e, e);
			}
		}
		log.trace("<<saveNewAssetEntities()");
	}
	
	
	/**
	 * Convenience API for creating asset entities
	 * @param assets the assets to create
	 * @param context the execution context needed to create the assets
	 * @param session the caller's session
	 * @return AssetEntities for the created assets
	 * @throws BaseTeamsException if a DB error occurs
	 */
	public AssetEntity[] createAssetEntities(Asset assets[], StorageContext context, SecuritySession session) throws BaseTeamsException {
		
		// Wraps each Asset in the entity type that matches its class and saves them without
		// refresh. The returned array is in input order and holds the caller's Asset objects with
		// ids filled in. An empty input array passes an empty list to the save.
		log.trace(">>createAssetEntities()");
		if (log.isDebugEnabled()) {
			log.debug("Creating assets for user " + session.getUserId());
		}
		
		ArrayList<AssetEntity> assetList = new ArrayList<AssetEntity>(assets.length);
		for (int i=0; i<assets.length; i++) {
			// containers get a container entity, everything else a plain asset entity
			AssetEntity ae = (assets[i] instanceof Container)
										? new ContainerEntity((Container) assets[i])
										: new AssetEntity(assets[i]);
			assetList.add(ae);
		}
		
		// refreshAssets is false: entities are saved but not re-read, and saveNewAssetEntities
		// still gives each a fresh, empty descriptor.
		saveNewAssetEntities(assetList, context, false);
		log.trace("<<createAssetEntities()");
		// The list was filled in input order, so result[i] wraps assets[i].
		return assetList.toArray(new AssetEntity[assetList.size()]);
		
	}

	/**
	 * Runs a named query whose parameters are named param0, param1 and so on, binding them as
	 * strings from args in order. It returns only the entities the caller may view. Example: args
	 * {"x", "y"} binds :param0 = "x" and :param1 = "y". A null args binds nothing, which the
	 * three-argument overload relies on.
	 */
	public AssetEntity[] retrieveAssetsByExecutingNamedQuery(String queryHql,
			String args[],
			StorageContext context, SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>retrieveAssetsByExecutingNamedQuery()");
		if (log.isDebugEnabled()) {
			log.debug("Executing named query " + queryHql);
			if (args == null) {
				log.debug("No args");
			}
			else {
				for (int i=0; i<args.length; i++) {
					log.debug("Arg " + i + ":" + args[i]);
				}
			}
		}
		Session hibernateSession = context.getHibernateSession();
		AssetEntity []assets = null;
		try {
			// The name is resolved among the session's named queries; an unknown name surfaces as
			// a HibernateException and is wrapped below.
			Query query = hibernateSession.getNamedQuery(queryHql);
			if (args != null) {
				// The debug flag is cached once for the binding loop.
				boolean debug = log.isDebugEnabled();
				for (int i=0; i<args.length; i++) {
					// The name is built from the array index, so the named query has to declare
					// exactly param0 to param(n-1) for an array of n arguments.
					query.setString("param" + i, args[i]);
					if (debug) {
						log.debug("Set parameter " + args[i]);
					}
				}
			}
			// returnNulls is false, so entities the user may not view are removed and the array
			// can be shorter than the raw result.
			assets = retrieveAssetsWithQuery(query, false, session, context);
		} catch (HibernateException e) {
			// Only Hibernate failures are wrapped; a BaseTeamsException from the filtering step
			// passes through unchanged.
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		log.trace("<<retrieveAssetsByExecutingNamedQuery()");
		return assets;
		
	}
	
	/**
	 * Executes the named query, setting the string collection
	 * as a parameter named by "valueListParamName"
	 * 
	 * @param queryHql The name of the query to execute
	 * @param valueList a List of Strings
	 * @param valueListParamName The name to assign the list
	 * @param context the current execution context
	 * @param session the caller's session
	 * @return the array of AssetEntities resulting from the query (may be empty)
	 * @throws BaseTeamsException
	 */
	public AssetEntity[] retrieveAssetsByExecutingNamedQuery(String queryHql,
			List<String> valueList, String valueListParamName,
			StorageContext context, SecuritySession session) throws BaseTeamsException {
		
		// Binds the whole list to one named list parameter instead of to positional names, then
		// applies the same viewability filter as the array form.
		log.trace(">>retrieveAssetsByExecutingNamedQuery(value list)");
		
		// A null parameter name becomes DEFAULT_VALUES_LIST_PARAM_NAME, so the named query must
		// use :valuesList in that case.
		if (valueListParamName == null) {
			valueListParamName = DEFAULT_VALUES_LIST_PARAM_NAME;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Executing named query " + queryHql + " with list param named " + valueListParamName);
			if (valueList == null || valueList.isEmpty()) {
				log.debug("No args");
			}
			else {
				Iterator <String> values = valueList.iterator();
				// Debug numbering starts at 1 here, while the array overload starts at 0.
				int i=1;
				while (values.hasNext()) {
					log.debug("Arg " + i++ + ":" + values.next());
				}
			}
		}
		
		Session hibernateSession = context.getHibernateSession();
		AssetEntity []assets = null;
		try {
			Query query = hibernateSession.getNamedQuery(queryHql);
			// A null or empty list binds nothing. The query then runs with its list parameter
			// unbound, so a caller that may pass an empty list needs a named query that does not
			// refer to it.
			if (valueList != null && !valueList.isEmpty()) {
				query.setParameterList(valueListParamName, valueList);
			}
			// Same viewability filter and null removal as the array overload.
			assets = retrieveAssetsWithQuery(query, false, session, context);
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		log.trace("<<retrieveAssetsByExecutingNamedQuery(value list)");
		return assets;
		
	}
	
	/**
	 * Executes the named query and returns an array of assets
	 * 
	 * @param queryHQL the name of the query to execute
	 * @param context the current execution context
	 * @param session the caller's session
	 * @return the array of assets (may be empty)
	 */
	public AssetEntity[] retrieveAssetsByExecutingNamedQuery(
			String queryHQL, StorageContext context, SecuritySession session) throws BaseTeamsException {
		// Delegates with a null argument array, so the named query runs with no parameters bound.
		return retrieveAssetsByExecutingNamedQuery(queryHQL, (String[])null, context, session);
		
	}
	
	/**
	 * Retrieves all assets marked as deleted
	 * 
	 * @param session the caller's session
	 * @param context the current execution context
	 * @return the array of assets (may be empty)
 	 */
	public AssetEntity[] retrieveDeletedAssets(SecuritySession session,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>retrieveDeletedAssets()");
		// This named query has no constant above. It runs without parameters, and its result is
		// filtered to viewable entities with descriptors attached.
		AssetEntity []assets = retrieveAssetsByExecutingNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_DELETED_ASSETS", context, session);
		log.trace("<<retrieveDeletedAssets()");
		return assets;
	}
	
	/**
	 * Retrieves all assets checked out by the caller
	 */
	public AssetEntity[] retrieveAssetsCheckedOutByUser(SecuritySession session, StorageContext context)
		throws BaseTeamsException {
		
		// Binds the caller's user id as :teamsId and returns the viewable matches with their
		// descriptors attached.
		log.trace(">>retrieveAssetsCheckedOutByUser()");
		Session hibernateSession = context.getHibernateSession();
		
		AssetEntity []assets = null;
		try {
			Query query = hibernateSession.getNamedQuery(RETRIEVE_ASSETS_CHECKED_OUT_BY_USER);
			// asString() gives the id in the string form the named query compares against.
			query.setString("teamsId", session.getUserId().asString());
			assets = retrieveAssetsWithQuery(query, false, session, context);
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		log.trace("<<retrieveAssetsCheckedOutByUser()");
		return assets;
	}

	/**
	 * Runs the query and returns the viewable, initialized asset entities.
	 * Unless returnNulls is set, entries the user may not view are removed.
	 */
	private AssetEntity[] retrieveAssetsWithQuery(Query query, boolean returnNulls, SecuritySession session, StorageContext context) throws HibernateException, BaseTeamsException {
		// Executes the query and passes the rows through
		// buildFilteredAndInitializedAssetEntityArray, which nulls out rows the user may not view.
		// Unless returnNulls is true, it then compacts the array. Example: filtered [A, null, B]
		// comes back as [A, B]. Every caller in this class passes false.
		log.trace(">>retrieveAssetsWithQuery()");
		log.debug("Performing query...");
		List assetList = query.list();
		log.debug("Query complete.");
		AssetEntity[] assets = buildFilteredAndInitializedAssetEntityArray(assetList, context, session);
		if (!returnNulls) {
			log.debug("Evaluating nulls...");
			// The first pass only detects a null, so the common case where everything is visible
			// returns the same array without building a second one.
			boolean hasNulls = false;
			for (int i = 0; i < assets.length; i++) {
				if (assets[i] == null) {
					hasNulls = true;
					break;
				}
			}
			if (hasNulls) {
				log.debug("Array had nulls.");
				// The second pass keeps the non-null entries in their original order.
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

	/**
	 * Public entry point; it always loads without a row lock.
	 */
	public AssetEntity retrieveAssetById(StorageContext context, AssetIdentifier assetId, SecuritySession sess) throws BaseTeamsException {
		return retrieveAssetById(context, assetId, sess, false);
	}

	/**
	 * Loads one asset after deciding access. System administrators get the shared administrator
	 * descriptor, and everyone else the descriptor AssetSecurityStorageManager resolves for this
	 * asset. A null descriptor means no access: the asset is not read, and the caller gets null,
	 * the same as for a missing row. With exclAccess the row is read with LockMode.UPGRADE, a
	 * pessimistic row lock held until the transaction ends.
	 */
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
			// Per-asset descriptor lookup for non-administrators; a null result stops the load
			// below.
			acd = AssetSecurityStorageManager.getInstance().retrieveAccessControlDescriptorForAsset(assetId, sess, context);
		}

		if (acd != null) {
			//perform the query
			try {
				Session session = context.getHibernateSession();
				if (exclAccess) {
					log.debug("Set exclusive access mode");
					// The lookup goes through the UoiEntity mapping, keyed by the id's string
					// form, and the result is cast. The id must therefore name a row mapped as an
					// AssetEntity or one of its subclasses.
					asset = (AssetEntity)session.get(UoiEntity.class, assetId.asString(), LockMode.UPGRADE);
				}
				else {
					asset = (AssetEntity)session.get(UoiEntity.class, assetId.asString());
				}


				// A null from session.get means no row has that id; the descriptor is attached
				// only to an entity that was actually loaded.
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
				throw new BaseTeamsException("message.error.default", "database error", e);
			}
		}
		else {
			// Only logs; asset is still null because nothing was read.
			if (log.isWarnEnabled()) {
				log.warn("User [" + sess.getUserId() + "] has no access to asset [" + assetId + "] (Asset Control Descriptor was null). Asset was not loaded.");
			}
		}
		log.debug("<<retrieveAssetById()");
		return asset;
	}

	/**
	 * Public form that never locks rows. The result always has exactly assetIds.length slots.
	 */
	public AssetEntity[] retrieveAssetsById(StorageContext context, AssetIdentifier[] assetIds, SecuritySession sess) throws BaseTeamsException {
		return retrieveAssetsById(context, assetIds, sess, false);
	}

	/**
	 * Builds the id-to-descriptor map that every filtering path here uses. Administrators get
	 * every requested id mapped to the one administrator descriptor without a database call. For
	 * others the map is whatever AssetSecurityStorageManager returns, and only ids present in it
	 * can pass buildFilteredIdSet.
	 */
	public AssetIdMap getAssetSecDescriptorMap(AssetIdentifier[] assetIds, SecuritySession sess, StorageContext context) throws BaseTeamsException {
		log.debug(">>getAssetSecDescriptorMap()");
		AssetIdMap assetSecDescriptorMap;
		if (sess.isSystemAdministrator()) {
			log.debug("User is an administrator");
			assetSecDescriptorMap = new AssetIdMap(assetIds.length);
			// The same descriptor object is stored for every id, so all administrator-loaded
			// entities share one instance.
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


	/**
	 * Returns one slot per requested id, in request order. A single id goes through
	 * retrieveAssetById. Zero ids or two or more take the batch path: build the descriptor map,
	 * keep for non-administrators only ids whose descriptor grants view permission, load those
	 * with one named query, and realign to the requested order with nulls for ids filtered out or
	 * not found.
	 */
	private AssetEntity[] retrieveAssetsById(StorageContext context, AssetIdentifier[] assetIds, SecuritySession sess, boolean exclAccess) throws BaseTeamsException {
		if (log.isDebugEnabled()) {
			log.debug(">>retrieveAssetsById()");
			log.debug("Retrieving assets for ids:");
			for (int i = 0; i < assetIds.length; i++) {
				log.debug("Asset " + i + ":" + assetIds[i]);
			}
		}
		AssetEntity[] assets = null;

		// One id: delegate to retrieveAssetById and wrap its result, possibly null, in a
		// one-element array.
		if (assetIds.length == 1) {
			assets = new AssetEntity[1];
			assets[0] = retrieveAssetById(context, assetIds[0], sess, exclAccess);
		}
		else {
			log.debug("Multiple assets");
			AssetIdentifier[] filteredIds;
			//Retrieve access control descriptor
			AssetIdMap assetSecDescriptorMap = getAssetSecDescriptorMap(assetIds, sess, context);
			if (sess.isSystemAdministrator()) {
				log.debug("User is an administrator");
				filteredIds = assetIds;
			}
			else {
				log.debug("User is not an administrator - filtering assets based on access permissions");
				// Ids without view permission, or without a descriptor, are dropped. Passing
				// through a set also collapses duplicate ids before the query.
				Set filterSet = buildFilteredIdSet(assetIds, assetSecDescriptorMap);
				filteredIds = (AssetIdentifier[])filterSet.toArray(new AssetIdentifier[filterSet.size()]);
			}

			// No query at all when nothing survives the filter.
			if (filteredIds.length > 0) {
				//perform the query
				try {
					Session s = context.getHibernateSession();
					Query q = s.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_BY_ID_QUERY");
					// For an exclusive read, the upgrade lock is placed on the alias "assets",
					// which must be the entity alias inside the named query.
					if (exclAccess) {
						log.debug("Set exclusive access mode");
						q.setLockMode("assets", LockMode.UPGRADE);
					}
					// Loads the surviving ids through the :assetIdList list parameter of the named
					// query.
					Collection results = HibernateUtil.retrieveEntitiesById(filteredIds, q, "assetIdList");
					log.debug("Query complete.");
					if (results.size() > 0) {
						// Realigns against the unfiltered request, not filteredIds, so a
						// filtered-out id leaves a null at its own index. Example: request [a, b,
						// c] where b lacks view permission gives [A, null, C].
						assets = buildOrderedArrayFromList(results, assetIds);
						// Attaches each loaded entity's descriptor; null slots are skipped.
						initializeAssetEntities(assets, assetSecDescriptorMap);
					}
					else {
						log.info("No assets found.");
						// When nothing is found, the method still returns an array of nulls sized
						// to the request, keeping the length contract.
						assets = new AssetEntity[assetIds.length];
					}
				}
				catch (HibernateException e) {
					throw new BaseTeamsException("message.error.default", "database error", e);
				}
			}
			else {
				log.debug("User had no access to any of the specified assets.");
				// Same length contract when every id was filtered out.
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
		// Filters in the database instead of through descriptors. Administrators run the plain
		// by-id query, and others a named query that takes their user id as :teamsUserId. The
		// result is aligned to assetIds, with nulls for ids the query did not return. Unlike
		// retrieveAssetsById, no AccessControlDescriptor is attached to the returned entities, and
		// a single id uses the same batch query.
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
				q.setString("teamsUserId", sess.getUserId().asString());
			}
			// Both named queries take the ids through the same :assetIdList parameter.
			Collection results = HibernateUtil.retrieveEntitiesById(assetIds, q, "assetIdList");
			log.debug("Query complete.");
			if (results.size() > 0) {
				// Aligned to the requested order; ids the query did not return become null.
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
		// Indexes the entities by asset id, then reads them out in the requested order, so the
		// output length always equals orderedIdList.length. Matching uses equals and hashCode of
		// the id objects. If two entities share an id, the later one wins; a repeated requested id
		// gets the same entity at each of its positions. Example: entities {B, A} and order [a, x,
		// b] give [A, null, B].
		log.debug(">>buildOrderedArrayFromList()");
		AssetEntity[] ret = new AssetEntity[orderedIdList.length];
		HashMap idToEntityMap = new HashMap(assetEntityList.size());
		{
			Iterator entities = assetEntityList.iterator();
			while (entities.hasNext()) {
				AssetEntity a = (AssetEntity)entities.next();
				idToEntityMap.put(a.getAsset().getAssetId(), a);
			}
		}

		for (int i = 0; i < orderedIdList.length; i++) {
			ret[i] = (AssetEntity)idToEntityMap.get(orderedIdList[i]);
		}
		log.debug("<<buildOrderedArrayFromList()");
		return ret;
	}


	/**
	 * Sets the descriptor on the entity's Asset in place; later permission checks on that Asset,
	 * such as those in filterAssetsWithPermission, read it from there. A null descriptor is stored
	 * as given.
	 */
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
		// Walks the ids present in the descriptor map, not unfilteredIds, which is read only for
		// the debug log, so an id without a descriptor never reaches the set. Every value in the
		// map is asked for the view permission, so each mapped descriptor is expected to be
		// non-null. The returned HashSet has no order.
		log.trace(">>buildFilteredIdSet()");
		HashSet<AssetIdentifier> filterSet = new HashSet<AssetIdentifier>();
		if (log.isDebugEnabled()) {
			log.debug("Ids before filtering: " + Arrays.asList(unfilteredIds) + "; ids with descriptors: " + assetSecDescriptorMap.getAssetIdSet());
		}
		for (AssetIdentifier id : assetSecDescriptorMap.getAssetIds()) {
			AccessControlDescriptor acd = (AccessControlDescriptor)assetSecDescriptorMap.getAssociatedObjectForAssetId(id);
			// The permission is named by its resource key string, which must match the key
			// AccessControlDescriptor grants.
			if (acd.hasPermission("text.securityPolicy.permission.AssetViewPermission")) {
				filterSet.add(id);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Ids after filtering: " + filterSet);
		}
		return filterSet;
	}

	/**
	 * Looks up each non-null entity's descriptor by that entity's own asset id, so array order
	 * does not matter; null slots left by filtering stay null.
	 */
	private void initializeAssetEntities(AssetEntity[] entities, AssetIdMap assetSecDescriptorMap) {
		log.trace(">>initializeAssetEntities()");
		for (int i = 0; i < entities.length; i++) {
			if (entities[i] != null) {
				initializeAssetEntity(entities[i], (AccessControlDescriptor)assetSecDescriptorMap.getAssociatedObjectForAssetId(entities[i].getAsset().getAssetId()));
			}
		}
	}

	/**
	 * Note: This method requires that the result set view it was generated in is still in the database.
	 */
	public AssetIdentifier[] retrieveAssetIdsFromResultSetForPositions(int resultSetId, int[] positions, StorageContext context, SecuritySession session) throws BaseTeamsException {
		// Maps each requested position of a stored view to the asset id stored there, running one
		// executeQuery per position on a single prepared statement. The returned array matches
		// positions index for index. A slot is null where nothing is stored or, for
		// non-administrators, where no view permission applies. The connection stays open; the
		// statement and the last result set are closed in finally.
		log.trace(">>retrieveAssetIdsFromResultSetForPositions()");
		PreparedStatement ps = null;
		ResultSet rs = null;
		AssetIdentifier[] ids = new AssetIdentifier[positions.length];
		try {

			boolean debug = log.isDebugEnabled();

				// Administrators skip the permission join and bind only view id and position.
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
					// Parameter 3, the user id, exists only in the non-administrator statement, so
					// it is bound in this branch.
					ps.setString(3, session.getUserId().asString());

				}
				// The view id is bound once. A JDBC statement keeps bound values across
				// executions, so the loop re-binds only the position.
				ps.setInt(1, resultSetId);
				for (int i = 0; i < positions.length; i++) {
					ps.setInt(2, positions[i]);
					if(debug)
					{
						log.debug("Params:" + resultSetId + "," + positions[i] +"," + session.getUserId());
					}
					// Only the first row is read; with the permission join, one element can come
					// back once per matching policy and group.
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
					// Closed each iteration and cleared, so the finally block does not close it a
					// second time.
					rs.close();
					rs = null;
				}

		}
		catch (SQLException e) {
			// SQL failures are wrapped here. Errors while closing in finally are only logged, so
			// they cannot replace this exception.
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		finally {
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

	/**
	 * Expands the inclusive range startPosition..endPosition into an explicit position list and
	 * delegates. Example: 5..8 gives [5, 6, 7, 8]. End equal to start gives one position, and end
	 * one below start gives an empty result. Anything lower makes the array size negative and
	 * throws NegativeArraySizeException.
	 */
	public AssetIdentifier[] retrieveAssetIdsByPositionInResultSet(int resultSetId, int startPosition, int endPosition, StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveAssetIdsByPositionInResultSet()");

		int[] pos = new int[endPosition - startPosition + 1];
		for (int i = 0; i < pos.length; i++) {
			pos[i] = startPosition + i;
		}
		log.trace("<<retrieveAssetIdsByPositionInResultSet()");
		return retrieveAssetIdsFromResultSetForPositions(resultSetId, pos, context, session);
	}

	/**
	 * Same inclusive expansion, then loads the entities. A range of two or more positions is
	 * always consecutive, so it uses the page query.
	 */
	public AssetEntity[] retrieveAssetsByPositionInResultSet(int resultSetId, int startPosition, int endPosition, StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveAssetsByPositionInResultSet()");
		int[] pos = new int[endPosition - startPosition + 1];
		for (int i = 0; i < pos.length; i++) {
			pos[i] = startPosition + i;
		}
		return retrieveAssetsForPositionsInResultSet(resultSetId, pos, context, session);
	}

	/**
	 * Loads the entities at the given view positions. Consecutive positions (two or more, each one
	 * more than the last) use a single query bounded by the first and last position. Any other
	 * pattern, including a single position, binds the position list. The entities are then
	 * filtered for viewability and, if fewer came back than were asked for, realigned so each slot
	 * matches its requested position.
	 */
	public AssetEntity[] retrieveAssetsForPositionsInResultSet(int resultSetId, int[] positions, StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.debug(">>retrieveAssetsForPositionsInResultSet()");
		ArrayList posList = new ArrayList(positions.length);
		// Stays true only while every position is exactly one more than the one before: [3, 4, 5]
		// keeps it, while [3, 5] or [5, 4] clears it.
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
			// The page query is bounded by the first and last position: [3, 4, 5] becomes startPos
			// 3 and endPos 5.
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
				// Arbitrary positions go through HibernateUtil's batchable list execution, with
				// :posList holding boxed Integer positions.
				assetList = HibernateUtil.executeBatchableQueryWithParamList(q, "posList", posList);
			}
			log.debug("Query complete.");

			//filter out the unviewable assets
			ret = buildFilteredAndInitializedAssetEntityArray(assetList, context, session);

			//This check is to ensure that in the case where one of these assets is not viewable that is is replaced in the proper index with a null value
			//indicating that the number of assets didn't come back equal to the number of assets requested and an array with the proper positions
			if (ret.length < positions.length) {
				log.debug("One or more assets is not accessible");
				// With no rows at all, the empty array is returned as is rather than padded to
				// positions.length.
				if (!assetList.isEmpty()) {
					// Re-reads the id stored at each position, with the same permission join for
					// non-administrators, as the reference for where each entity belongs.
					AssetIdentifier[] assetIds = retrieveAssetIdsFromResultSetForPositions(resultSetId, positions, context, session);
					AssetEntity[] tmp = new AssetEntity[positions.length];

					// retIdx only moves past each match, never back, so the scan relies on ret
					// arriving in position order.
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
							// A position with no stored or permitted id stays null.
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


	/**
	 * Takes raw query rows, fetches descriptors for their ids and lays the entities out in row
	 * order. It then nulls out every entry whose id lacks the view permission and attaches
	 * descriptors to the survivors. The output has one slot per id read from the rows. The same
	 * permission test runs for administrators, against the administrator descriptor.
	 */
	public AssetEntity[] buildFilteredAndInitializedAssetEntityArray(List assetList, StorageContext context, SecuritySession sess) throws BaseTeamsException {
		//filter out the unviewable assets
		AssetIdentifier[] ids = AssetEntityUtil.getIdsFromAssetEntityCollection(assetList);
		AssetIdMap assetSecDescriptorMap = getAssetSecDescriptorMap(ids, sess, context);
		// Lays the entities out in the order of the ids read from the same rows.
		AssetEntity[] ret = buildOrderedArrayFromList(assetList, ids);
		Set filteredSet = buildFilteredIdSet(ids, assetSecDescriptorMap);
		boolean debug = log.isDebugEnabled();
		for (int i = 0; i < ret.length; i++) {
			// Null entries are left alone; a present entry is cleared when its id is not in the
			// permitted set.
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

    /**
     * Stored directly in the UoiEntity instance that corresponds to the UOI.
     * This method is intended to be a mechanism for storing changes to an
     * existing asset, NOT for creating new assets.
     * 
     * @param assets
     *            An array of existing <code>Assets</code> to update
     * @param session
     *            <code>Session</code> object that holds information relate to
     *            the current teams session.
     * @throws BaseTeamsException
     *             If an error occurs saving the asset
     */
    public void updateAssets(AssetEntity[] assets, StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        // Writes changes to existing entities through HibernateUtil.batchUpdateEntities; it is not
        // meant for creating rows.
        if (log.isDebugEnabled()) {
            log.debug(">>updateAssets()");

            for (int i = 0; i < assets.length; i++) {
                log.debug("Asset " + i + ":" + assets[i].getEntityId());
            }

        }

        // Save the updated asset
        try {
            Session hibernateSession = context.getHibernateSession();

            // Clear the session before the batch update
            hibernateSession.clear();

            // The session was cleared just before, so it holds no other copy of these entities
            // when they are written. Clearing also discards unflushed changes to any other entity
            // the session held, so callers need to flush those before calling this.
            HibernateUtil.batchUpdateEntities(Arrays.asList(assets),
                    hibernateSession);
        } catch (HibernateException e) {
            // Only Hibernate failures are wrapped, under the update-specific message key.
            throw new BaseTeamsException(
                    "message.error.asset.cannot-update-asset", "database error: "
                            + e, e);
        }
        log.debug("<<updateAssets()");
    }

    /**
     * Deletes the given entities in one batch and logs one info line per asset with the caller's
     * login name. A null array is rejected with IllegalArgumentException before the session is
     * touched. The log lines read ids from the in-memory entities after the delete.
     */
    public void deleteAssets(AssetEntity[] assets, StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>deleteAssets()");

        // Make sure the assets are present
        if (assets == null) {
            throw new IllegalArgumentException("assets argument cannot be null");
        }

        // Remove the assets
        Session hibernateSession = context.getHibernateSession();
        // No Hibernate exception handling here; a failure reaches the caller unwrapped.
        HibernateUtil.batchDeleteEntities(Arrays.asList(assets),
                hibernateSession);

        if (log.isInfoEnabled()) {
            for (int i = 0; i < assets.length; i++) {
                StringBuilder msg = new StringBuilder()
                        .append("Asset ").append(
                                assets[i].getAsset().getAssetId()).append(
                                " was deleted by ").append(
                                session.getLoginName());
                log.info(msg.toString());
            }
        }

        log.trace("<<deleteAssets()");

    }

    /**
     * Retrieves the highest version number of all assets that derived from an
     * original asset having a particular teams identifier.
     * 
     * @param origAssetId
     *            teamsIdentifier of an original asset for which to determine
     *            the higest version number of that asset and all its
     *            derivatives.
     * @return the highest version number of any asset that derived from the
     *         original asset with the specified identifier.
     * @throws BaseTeamsException
     *             if an error retrieving data occurs
     */
    public int getHighestVersionNumberForAsset(AssetIdentifier origAssetId,
            StorageContext context) throws BaseTeamsException {
        // Runs the named query with :origAssetId as the id string and unboxes its single Integer
        // result, so the query has to return exactly one Integer value.
        int version;

        log.trace(">>getHighestVersionNumberForAsset()");
        if (log.isDebugEnabled()) {
            log
                    .debug("Looking for highest version number of original asset id "
                            + origAssetId);
        }
        try {
            // Retrieve the highest version number of the original asset
            Session session = context.getHibernateSession();
            Query query = session
                    .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_HIGHEST_VERSION_NUMBER_QUERY");
            query.setParameter("origAssetId", origAssetId.asString());
            // uniqueResult fails when more than one row comes back. That surfaces as a
            // HibernateException and is rethrown with the original id attached.
            version = ((Integer) query.uniqueResult()).intValue();
            if (log.isDebugEnabled()) {
                log.debug("Found version " + version);
            }
        } catch (HibernateException he) {
            String msg = "Unable to find the highest version number of original asset with id "
                    + origAssetId;
            throw new BaseTeamsException(
                    "message.error.asset.cannot-find-highest-version-number",
                    msg, he,
                    origAssetId);
        }

        log.trace("<<getHighestVersionNumberForAsset()");
        return version;
    }

    /**
     * @deprecated Used to upgrade content checksums.
     */
    @Deprecated
    public AssetIdentifier[] retrieveAssetIdsWithoutChecksum(int pageSize,
            StorageContext context, SecuritySession session)
            throws BaseTeamsException {
        // Initialize return value
        AssetIdentifier[] assetIds = null;

        // Initialize local variables
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Returns up to pageSize asset ids whose MASTER object stack row has no content checksum
        // and whose id is not yet in upgrade_checksum_log. Because logged ids are excluded, a
        // caller can process a page, record results with updateChecksumLog and call again for the
        // next unprocessed page, until an empty array comes back. The page limit uses the ROWNUM
        // pseudo-column.
        log.trace(">>>RetrieveAssetIdsWithoutChecksum.");

        // Compose the query
        StringBuilder b = new StringBuilder()
                .append(" select ").append("   uoi_id ").append(" from ")
                .append("   uoi_objects uo, object_stacks os ")
                .append(" where ").append(
                        "   uo.object_id = os.object_id and ").append(
                        "   os.content_kind = 'MASTER'  and ").append(
                        "   os.content_checksum is null and ").append(
                        "   uoi_id not in (select uoi_id from upgrade_checksum_log) and ").append(
                        "   rownum <= ? ");
        String query = b.toString();

        if (log.isDebugEnabled()) {
            log.debug("Query [" + query + "], Page Size [" + pageSize + "].");
        }

        // Initialize an internal list for storing <code>AssetIdentifier</code>s
        List assetIdList = new ArrayList();

        try {
            // Execute query
            ps = context.getJDBCConnection().prepareStatement(query);
            // The single parameter is the ROWNUM bound: pageSize 50 returns at most 50 ids.
            ps.setInt(1, pageSize);
            rs = ps.executeQuery();

            while (rs.next()) {
                String assetIdStr = rs.getString(1);
                AssetIdentifier assetId = new AssetIdentifier(assetIdStr);
                assetIdList.add(assetId);
            }

            // Convert to <code>AssetIdentifier</code> array
            assetIds = new AssetIdentifier[assetIdList.size()];
            for (int i = 0; i < assetIds.length; i++) {
                assetIds[i] = (AssetIdentifier) assetIdList.get(i);
            }
        } catch (SQLException e) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "SQL exception in RetrieveAssetIdsWithoutChecksum", e);
        } finally {
            // Closes the statement and result set without throwing; the connection is left to the
            // context.
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);

        }

        log.trace("<<<RetrieveAssetIdsWithoutChecksum.");
        return assetIds;
    }

    /**
     * @deprecated Used to upgrade content checksums.
     */
    @Deprecated
    public int retrieveAssetIdsWithoutChecksumCount(StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        // Initialize local variables
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Counts the same candidate rows as retrieveAssetIdsWithoutChecksum, without the page
        // limit, so it reports how many remain. The -1 default stays only if the query yields no
        // row.
        log.trace(">>>RetrieveAssetIdsWithoutChecksumCount.");

        // Compose the query
        StringBuilder b = new StringBuilder()
                .append(" select ").append("   count(*) ").append(" from ")
                .append("   uoi_objects uo, object_stacks os ")
                .append(" where ").append(
                        "   uo.object_id = os.object_id and ").append(
                        "   os.content_kind = 'MASTER'  and ").append(
                        "   os.content_checksum is null and ").append(
                        "   uoi_id not in (select uoi_id from upgrade_checksum_log)");
        String query = b.toString();

        if (log.isDebugEnabled()) {
            log.debug("Query [" + query + "].");
        }

        int count = -1;
        try {
            // Execute query
            ps = context.getJDBCConnection().prepareStatement(query);
            rs = ps.executeQuery();

            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (SQLException e) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "SQL exception in RetrieveAssetIdsWithoutChecksumCount", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);

        }

        log.trace("<<<RetrieveAssetIdsWithoutChecksumCount.");
        return count;
    }

    /**
     * Records the checksum upgrade result of each asset in the checksum log.
     */
    public void updateChecksumLog(HashMap resultMap, StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        // Initialize local variables
        PreparedStatement ps = null;

        // Inserts one upgrade_checksum_log row per map entry, each with its own prepared statement
        // closed in finally. A value equal to PASS, ignoring case, is stored as status PASS with
        // no description. Any other value is stored as status FAIL with the value itself as the
        // description. Example: {a: "pass", b: "bad checksum"} gives (a, PASS) and (b, FAIL, "bad
        // checksum"). The first SQL failure stops the loop, and this method does not undo earlier
        // inserts.
        log.trace(">>>updateChecksumLog.");

        AssetIdentifier assetId = null;
        String result = null;

        // Write out resultMap
        log.debug("resultMap: {");
        // Keys are cast to AssetIdentifier and values to String; the raw HashMap gives no
        // compile-time check of either.
        for (Iterator it = resultMap.keySet().iterator(); it.hasNext();) {
            assetId = (AssetIdentifier) it.next();
            result = (String) resultMap.get(assetId);
            log.debug(assetId.toString() + " = " + result);

            // Compose query
            StringBuilder query = new StringBuilder();
            // The statement shape is chosen first, because PASS rows leave descr out of the column
            // list and so take one parameter fewer.
            if (result.equalsIgnoreCase("PASS")) {
                query
                        .append(" insert into ").append(
                                "   upgrade_checksum_log ").append(
                                "   (uoi_id, status, create_dt) ").append(
                                " values ").append(
                                "   (?, ?, CURRENT_TIMESTAMP)");
            } else {
                query
                        .append(" insert into ").append(
                                "   upgrade_checksum_log ").append(
                                "   (uoi_id, status, descr, create_dt) ")
                        .append(" values ").append(
                                "   (?, ?, ?, CURRENT_TIMESTAMP)");
            }

            log.debug("Query [" + query.toString() + "].");

            try {
                // Execute query
                ps = context.getJDBCConnection().prepareStatement(
                        query.toString());
                ps.setString(1, assetId.toString());

                // The status is normalised: any casing of pass is written as PASS.
                if (result.equalsIgnoreCase("PASS")) {
                    ps.setString(2, "PASS");
                } else {
                    ps.setString(2, "FAIL");
                    ps.setString(3, result);
                }

                ps.executeQuery();
            } catch (SQLException e) {
                throw new BaseTeamsException(
                        "message.error.common.database.error",
                        "SQL exception in updateChecksumLog", e);
            } finally {
                JDBCUtil.closeStatementWithoutSQLException(ps);
            }
        }
        log.debug("}");

        log.trace("<<<updateChecksumLog.");
    }

    /**
     * Retrieves all versions of assets with the passed in assetIds.
     * 
     * @param associatedAssetIds
     *            the identifiers for the assets to retrieve.
     * @param context
     *            a StorageContext wrapping Hibernate & JDBC objects to be used
     * @param session
     *            contains information about the logged in user
     * @return an array of assets
     * @throws BaseTeamsException
     *             if an error retrieving data occurs
     */
    public AssetEntity[] getAllVersionsForAssets(
            AssetIdentifier[] associatedAssetIds, StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        // Loads all versions for the given asset ids with one named query bound through :assetIds,
        // and returns them in query order. No permission filter is applied and no descriptors are
        // attached.
        log.trace(">>getAllVersionsForAssets()");
        Collection results = null;

        try {
            Session hibernateSession = context.getHibernateSession();
            Query query = hibernateSession
                    .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VERSIONS_QUERY");
            // The list parameter here is :assetIds, not the :assetIdList used by the by-id
            // queries.
            results = HibernateUtil.retrieveEntitiesById(associatedAssetIds,
                    query, "assetIds");
        } catch (HibernateException he) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "SQL exception in RetrieveAllAssetVersionsWithAssetUoid",
                    he);
        }

        // Each result has to be an AssetEntity for toArray to accept it into this array type.
        AssetEntity[] assets = (AssetEntity[]) results
                .toArray(new AssetEntity[results.size()]);

        log.trace("<<getAllVersionsForAssets()");

        return assets;
    }

    /**
     * Retrieves all versions of assets with the passed in originalUois, using
     * a Criteria query.
     * 
     * @param originalAssetUoids
     *            the logical unit Uoids for the whose versions are to be
     *            returned
     * @param context
     *            The StorageContext to use for this operation.
     * @param session
     *            The <code>SecuritySession</code> representing the Current
     *            users session.
     * @param sortField
     *            the asset property on which to apply sorting, or null for no
     *            sorting.
     * @param isAscending
     *            true for ascending direction, false for descending.
     * @return an array of <code>Asset</code> objects, or null if no ids were
     *         passed in
     * @throws BaseTeamsException
     *             if an error retrieving data occurs
     */
    public AssetEntity[] getAllVersionsByOriginalIdForAssets(
            TeamsIdentifier[] originalAssetUoids,
            String sortField, boolean isAscending, StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        // Criteria-based version lookup. Null input returns null, null elements are skipped, and
        // the remaining ids are matched against asset.originalAssetId.teamsId by their toString()
        // form. With a sort field the results are ordered by asset.<sortField> in the requested
        // direction and then by version, newest first; without one no order is applied. No
        // permission filter or descriptor is applied.
        log.trace(">>getAllVersionsByOriginalIdForAssets()");
        List<String> strOriginalUois = new ArrayList<String>();
        Collection results = null;
        if (originalAssetUoids == null) {
            return null;
        }

        // Example: [x, null, y] binds ["x", "y"].
        for (int i = 0; i < originalAssetUoids.length; i++) {
            TeamsIdentifier thisTeamsIdentifier = originalAssetUoids[i];
            if (thisTeamsIdentifier != null) {
                strOriginalUois.add(thisTeamsIdentifier.toString());
            }
        }

        try {
            Session hibernateSession = context.getHibernateSession();

            Criteria criteria = hibernateSession
                            .createCriteria(UoiEntity.class);

            // restrict on the UOI of the original asset
            criteria.add(Restrictions.in(
                    "asset.originalAssetId.teamsId", strOriginalUois));

            if (sortField != null) {
                // The sort field is resolved as a property path under asset, so "name" becomes
                // asset.name.
                String fullyQualifiedSortField = new String("asset."
                        + sortField);

                if (isAscending) {
                    // Version descending is the second key in both directions, so rows with equal
                    // sort values list the newest version first.
                    criteria.addOrder(Order.asc(fullyQualifiedSortField))
                            .addOrder(Order.desc("asset.version"));
                } else {
                    criteria.addOrder(Order.desc(fullyQualifiedSortField))
                            .addOrder(Order.desc("asset.version"));
                }
            }

            // Without a sort field no order is added, and row order is whatever the database
            // produces.
            results = criteria.list();

        } catch (HibernateException he) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "SQL exception in RetrieveAllAssetVersionsWithLogicalUoid",
                    he);
        }

        AssetEntity[] assets = (AssetEntity[]) results
                .toArray(new AssetEntity[results.size()]);

        log.trace("<<getAllVersionsByOriginalIdForAssets()");

        return assets;
    }

    /**
     * Retrieves all versions of assets with the passed in originalUois, using
     * the sorted or the unsorted named query.
     * 
     * @param originalAssetUoids
     *            the logical unit Uoids for the whose versions are to be
     *            returned
     * @param sorted
     *            whether to use the sorted named query
     * @param context
     *            The StorageContext to use for this operation.
     * @param session
     *            The <code>SecuritySession</code> representing the Current
     *            users session.
     * @return an array of <code>Asset</code> objects
     * @throws BaseTeamsException
     *             if an error retrieving data occurs
     */
    /**
     * Rows {asset id (String), original asset id (TeamsIdentifier)} of the versions of the given original assets,
     * the latest version first; only the latest version of each when latestOnly is set.
     */
    public List<Object[]> getAllVersionAssetIds(List<TeamsIdentifier> originalAssetIds, boolean latestOnly,
            StorageContext context) throws BaseTeamsException {
        // Null ids are dropped before binding, and an empty list returns an empty result without a
        // query. Example: original o1 with versions 1 to 3 gives rows for versions 3, 2 and 1 in
        // that order; with latestOnly, only the row flagged IS_LATEST_VERSION='Y' remains.
        List<String> ids = new ArrayList<String>();
        for (TeamsIdentifier id : originalAssetIds) {
            if (id != null) {
                ids.add(id.asString());
            }
        }
        // Ordered by original id first and version descending second, so each original's rows are
        // contiguous with the newest first.
        String sql = "select UOI_ID, LOGICAL_UOI_ID from UOIS where LOGICAL_UOI_ID in (:originalAssetIds)"
                + (latestOnly ? " and IS_LATEST_VERSION = 'Y'" : "") + " order by LOGICAL_UOI_ID, VERSION desc";
        return toIdRows(ids, sql, "originalAssetIds", context);
    }

    /**
     * Rows {asset id (String), original asset id (TeamsIdentifier)} of the given assets.
     */
    public List<Object[]> getOriginalAssetIds(List<String> assetIds, StorageContext context) throws BaseTeamsException {
        // Same row shape as getAllVersionAssetIds; this SQL has no order by, so row order is
        // whatever the database returns.
        return toIdRows(assetIds, "select UOI_ID, LOGICAL_UOI_ID from UOIS where UOI_ID in (:assetIds)", "assetIds", context);
    }

    /** Runs an id-pair query over the given ids; the second column comes back as a TeamsIdentifier. */
    private List<Object[]> toIdRows(List<String> ids, String sql, String parameter, StorageContext context)
            throws BaseTeamsException {
        // A null or empty id list returns an empty list without running SQL. Each row's first
        // column becomes a String. The second becomes a TeamsIdentifier built from its trimmed
        // text, or stays null when the original id is null.
        List<Object[]> rows = new ArrayList<Object[]>();
        if (ids == null || ids.isEmpty()) {
            return rows;
        }
        try {
            SQLQuery query = context.getHibernateSession().createSQLQuery(sql);
            query.setParameterList(parameter, ids);
            for (Object row : query.list()) {
                Object[] values = (Object[]) row;
                // Trimming removes blanks around the stored value before it becomes an identifier,
                // so a blank-padded column value still yields the bare id.
                rows.add(new Object[] { values[0].toString(),
                        values[1] == null ? null : new TeamsIdentifier(values[1].toString().trim()) });
            }
        } catch (HibernateException he) {
            throw new BaseTeamsException("message.error.common.database.error", "SQL exception reading asset ids", he);
        }
        return rows;
    }

    /**
     * Chooses the sorted or unsorted named query by flag and binds the original ids through
     * :originalAssetIds. No permission filter or descriptors are applied.
     */
    public AssetEntity[] getAllVersionsByOriginalIdForAssets(
            TeamsIdentifier[] originalAssetUoids, boolean sorted,
            StorageContext context, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>getAllVersionsByOriginalIdForAssets()");
        Collection results = null;
        try {
            Session hibernateSession = context.getHibernateSession();
            Query query = null;
            if (sorted) {
                query = hibernateSession
                                .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VERSIONS_BY_ORIGINAL_ID_WITH_SORT_QUERY");
            } else {
                query = hibernateSession
                                .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VERSIONS_BY_ORIGINAL_ID_QUERY");
            }

            // The ids go to :originalAssetIds, a name both named queries share.
            results = HibernateUtil.retrieveEntitiesById(
                    originalAssetUoids, query, "originalAssetIds");

        } catch (HibernateException he) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "SQL exception in RetrieveAllAssetVersionsWithLogicalUoid",
                    he);
        }

        AssetEntity[] assets = (AssetEntity[]) results
                .toArray(new AssetEntity[results.size()]);

        log.trace("<<getAllVersionsByOriginalIdForAssets()");

        return assets;
    }

    /**
     * Retrieves all viewable versions of assets with the passed in
     * originalUois. The named query is used as is, or extended with an order
     * by clause when a sort field is passed in.
     * 
     * @param originalAssetUoids
     *            the logical unit Uoids for the whose versions are to be
     *            returned
     * @param context
     *            The StorageContext to use for this operation.
     * @param session
     *            The <code>SecuritySession</code> representing the Current
     *            users session.
     * @param sortField
     *            the asset property on which to apply sorting, or null for no
     *            sorting.
     * @param isAscending
     *            true for ascending direction, false for descending.
     * @return an array of <code>Asset</code> objects, excluding the versions
     *         of which the user is not entitled to.
     * @throws BaseTeamsException
     *             if an error retrieving data occurs
     */
    public AssetEntity[] getAllViewableVersionsByOriginalIdForAssets(
            TeamsIdentifier[] originalAssetUoids,
            String sortField, boolean isAscending, StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        // Starts from the viewable-versions named query, which takes the user as :teamsUserId.
        // With a sort field, that query's HQL text is copied and extended with an order by on
        // assets.asset.<sortField>, then version descending, and a new query is created from the
        // text. The named query must therefore alias the entity as assets and end where an order
        // by can follow.
        log.trace(">>getAllViewableVersionsByOriginalIdForAssets()");
        Collection results = null;
        try {
            Session hibernateSession = context.getHibernateSession();
            Query query = hibernateSession
                            .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VIEWABLE_VERSIONS_BY_ORIGINAL_ID_QUERY");
            if (sortField != null) {
                // The sort field is put into the query text, so only allow a property path
                if (!sortField.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
                    // Example: "name" or "a.b" pass the pattern, while "name desc" or "1x" fail;
                    // the catch below turns the failure into a BaseTeamsException with the
                    // database error key.
                    throw new HibernateException("Invalid sort field: " + sortField);
                }
                StringBuilder sortQueryString = new StringBuilder(query.getQueryString());
                sortQueryString
                        .append(" order by assets.asset."
                                + sortField);

                if (isAscending) {
                    sortQueryString
                            .append(" asc, assets.asset.version desc");
                } else {
                    sortQueryString
                            .append(" desc, assets.asset.version desc");
                }
                // createQuery returns a fresh query with no bindings, so parameters are bound only
                // after this point.
                query = hibernateSession.createQuery(sortQueryString.toString());
            }
            // Bound on whichever query is now in use, the named one or the rebuilt one.
            query.setString("teamsUserId", session.getUserId().asString());

            results = HibernateUtil.retrieveEntitiesById(
                    originalAssetUoids, query, "originalAssetIds");

        } catch (HibernateException he) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "SQL exception in getAllViewableVersionsByOriginalIdForAssets()",
                    he);
        }

        AssetEntity[] assets = (AssetEntity[]) results
                .toArray(new AssetEntity[results.size()]);

        log.trace("<<getAllViewableVersionsByOriginalIdForAssets()");

        return assets;
    }

    /**
     * Retrieves all viewable versions of assets with the passed in
     * originalUois, using the sorted or the unsorted named query.
     * 
     * @param originalAssetUoids
     *            the logical unit Uoids for the whose versions are to be
     *            returned
     * @param sorted
     *            whether to use the sorted named query
     * @param context
     *            The StorageContext to use for this operation.
     * @param session
     *            The <code>SecuritySession</code> representing the Current
     *            users session.
     * @return an array of <code>Asset</code> objects, excluding the versions
     *         of which the user is not entitled to.
     * @throws BaseTeamsException
     *             if an error retrieving data occurs
     */
    public AssetEntity[] getAllViewableVersionsByOriginalIdForAssets(
            TeamsIdentifier[] originalAssetUoids, boolean sorted,
            StorageContext context, SecuritySession session)
            throws BaseTeamsException {
        // Chooses the sorted or unsorted viewable named query by flag. Both take the caller as
        // :teamsUserId and the original ids as :originalAssetIds.
        log.trace(">>getAllViewableVersionsByOriginalIdForAssets()");
        Collection results = null;
        try {
            Session hibernateSession = context.getHibernateSession();
            Query query = null;
            if (sorted) {
                query = hibernateSession
                                .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VIEWABLE_VERSIONS_BY_ORIGINAL_ID_WITH_SORT_QUERY");
            } else {
                query = hibernateSession
                                .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VIEWABLE_VERSIONS_BY_ORIGINAL_ID_QUERY");
            }
            query.setString("teamsUserId", session.getUserId().asString());

            results = HibernateUtil.retrieveEntitiesById(
                    originalAssetUoids, query, "originalAssetIds");

        } catch (HibernateException he) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "SQL exception in getAllViewableVersionsByOriginalIdForAssets()",
                    he);
        }

        AssetEntity[] assets = (AssetEntity[]) results
                .toArray(new AssetEntity[results.size()]);

        log.trace("<<getAllViewableVersionsByOriginalIdForAssets()");

        return assets;
    }

    /**
     * Retrieves all versions of assets whose original assets have the passed
     * in ids.
     * 
     * @param associatedAssetUoids
     *            the identifiers of the original assets.
     * @param context
     *            a StorageContext wrapping Hibernate & JDBC objects to be used
     * @param session
     *            contains information about the logged in user
     * @return an array of assets
     * @throws BaseTeamsException
     *             if an error retrieving data occurs
     */
    public AssetEntity[] getAllVersionsByOriginalIdForAssets(
            AssetIdentifier[] associatedAssetUoids, StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        // Uses the same unsorted named query as getAllVersionsByOriginalIdForAssets(..., false,
        // ...), but binds the ids from AssetIdentifier values; no permission filter is applied.
        log.trace(">>getAllVersionsByOriginalIdForAssets()");
        Collection results = null;

        try {
            Session hibernateSession = context.getHibernateSession();
            Query query = hibernateSession
                    .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VERSIONS_BY_ORIGINAL_ID_QUERY");
            results = HibernateUtil.retrieveEntitiesById(
                    associatedAssetUoids, query, "originalAssetIds");
        } catch (HibernateException he) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "SQL exception in RetrieveAllAssetVersionsWithLogicalUoid",
                    he);
        }

        AssetEntity[] assets = (AssetEntity[]) results
                .toArray(new AssetEntity[results.size()]);

        log.trace("<<getAllVersionsByOriginalIdForAssets()");

        return assets;
    }

    /**
     * Checks whether the asset has been selectively deleted.
     * 
     * @param assetUoid
     *            Unique teams id of asset to be checked.
     * @param session
     *            the security session which contains information about the
     *            current logged in user.
     * @return true if the asset has been selectively deleted.
     * @throws BaseTeamsException
     *             if an error occurs
     */
    public boolean isAssetSelectiveDeleted(
            AssetIdentifier assetUoid,
            SecuritySession session,
            StorageContext storageContext) throws BaseTeamsException {
        // Returns true when the named query yields at least one row for :assetId. Hibernate
        // exceptions are unchecked and not caught here, so they reach the caller as they are.
        log.trace(">>isSelDeletedAsset()");
       
        List assetEntityList;
        Session hibernateSession = storageContext.getHibernateSession();
        Query query = hibernateSession
                        .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_SEL_DELETED_ASSETS");
        query.setParameter("assetId", assetUoid.asString());
        assetEntityList = query.list();
        if (assetEntityList.size() > 0) {
            return true;
        } else {
            return false;
       }
    }

    /**
     * Returns the positions at which the given assets sit in view resultSetId, in the order the
     * named query produces them, not aligned to assetIdList. A null or empty list returns an empty
     * list without querying. Any Throwable, runtime errors included, is wrapped as a database
     * error.
     */
    public List<Integer> retrieveAssetPositionsById(
            int resultSetId,
            List<AssetIdentifier> assetIdList,
            StorageContext storageContext) throws BaseTeamsException {
        log.debug(">>retrieveAssetPositionsById()");

        List<Integer> positionList = new ArrayList<Integer>();

        if (assetIdList != null && !assetIdList.isEmpty()) {
            try {
                Session sesssion = storageContext.getHibernateSession();

                Query query = sesssion
                                .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSET_POSITIONS_BY_ID_QUERY");

                // The view id and the ids' string forms are bound as :viewId and :idList.
                query.setParameter("viewId", resultSetId);
                query
                        .setParameterList("idList",
                                AssetEntityUtil
                                        .createStringIdsFromIdentifiers(assetIdList));

                // The named query has to select integer positions for this unchecked assignment to
                // hold.
                positionList = query.list();
            } catch (Throwable t) {
                throw new BaseTeamsException(
                        "message.error.common.database.error",
                        "Error retrieving result set positions by asset id",
                        t);
            }
        }

        log.debug(">>retrieveAssetPositionsById()");
        return positionList;
    }

    /**
     * Retrieves <code>Asset</code> based on its UOI ID.
     * 
     * @param assetId
     *            the Asset ID
     * @param context
     *            StorageContext used to manage <tt>Session</tt>
     * @return Asset the asset
     * @throws BaseTeamsException
     *             if an error occurs
     */
    public AssetEntity getAssetEntityById(AssetIdentifier assetId,
            StorageContext context) throws BaseTeamsException {
        
        // Direct lookup by id through the UoiEntity mapping, with no access check and no
        // descriptor attached; returns null if no row exists.
        Session hibernateSession = context.getHibernateSession();
        AssetEntity asset = (AssetEntity) hibernateSession.get(
                UoiEntity.class, assetId.asString());
        return asset;
        
    }

    /**
     * Retrieves the content id of the asset's 3D preview rendition (PREVIEW_3D_OBJ_ID).
     *
     * @param assetId
     *            the Asset ID
     * @param context
     *            StorageContext used to manage <tt>Session</tt>
     * @return the 3D preview content id, or null when the asset has none or does not exist
     * @throws BaseTeamsException
     *             if an error occurs
     */
    public TeamsIdentifier get3DPreviewId(AssetIdentifier assetId,
            StorageContext context) throws BaseTeamsException {
        // Reads one value from the named query for :assetId, or null when nothing matches. A
        // second matching row makes uniqueResult fail, and that failure is rethrown as a database
        // error naming the asset.
        log.trace(">>get3DPreviewId()");

        TeamsIdentifier preview3DId = null;
        try {
            Query query = context.getHibernateSession()
                            .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_3D_PREVIEW_ID_QUERY");
            query.setParameter("assetId", assetId.asString());
            preview3DId = (TeamsIdentifier) query.uniqueResult();
        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "Error retrieving the 3D preview id of asset " + assetId.asString(),
                    e);
        }

        log.trace("<<get3DPreviewId()");
        return preview3DId;
    }

    /**
     * Retrieves distinct list of Model ID as per the passed asset list.
     * 
     * @param assetList
     * @param context
     * @return distinct list of Model ID as per the passed asset list
     * @throws com.eldanex.common.exception.BaseTeamsException
     *             if failure occurs
     */
    @SuppressWarnings("unchecked")
    public List<TeamsIdentifier> retrieveDistinctModelIdsForAssets(
            List<TeamsIdentifier> assetList, StorageContext context)
            throws BaseTeamsException {

        // Runs the model-id query over the asset ids' string forms through HibernateUtil's
        // batchable execution, and turns each value into a TeamsIdentifier via toString(). Repeats
        // are removed while keeping the order of first appearance. Returns null if the raw list is
        // null.
        log.debug(">>retrieveDistinctModelIdsForAssets()");

        List<TeamsIdentifier> modelIdList = null;

        try {
            final Session hibernateSession = context.getHibernateSession();

            // build a new query from the named query
            Query q = hibernateSession
                    .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.ASSET_METADATA_MODEL_LIST_DISTINCT");

            // The asset ids are passed as strings under :assetList.
            List modelIdRawList = HibernateUtil.executeBatchableQueryWithParamList(q,
                    "assetList", TeamsIdUtil.buildStringListFromIdList(assetList));

            if (modelIdRawList != null) {
                modelIdList = new ArrayList<TeamsIdentifier>(modelIdRawList.size());

                TeamsIdentifier tempIdentifer = null;
                for (Object modelId : modelIdRawList) {
                    tempIdentifer = new TeamsIdentifier(modelId.toString());
                    // A linear contains check removes repeats, so the cost grows with the square
                    // of the number of distinct ids. Example: raw [m1, m2, m1] gives [m1, m2],
                    // with equality decided by TeamsIdentifier.equals.
                    if (!modelIdList.contains(tempIdentifer)) {
                        modelIdList.add(tempIdentifer);
                    }

                }
                log.debug("Model Id Distinct list: " + modelIdList);
            }
            log.debug("Query complete.");

        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "database error, unable to retrieve model ids", e);
        }

        log.debug("<<retrieveDistinctModelIdsForAssets()");

        return modelIdList;

    }

    /**
     * Returns only those ids that user has permission for from the passed
     * assetIds.
     * 
     * @param context
     * @param assetIds
     * @param session
     * @return only those ids that user has permission for from the passed
     *         assetIds.
     * @throws com.eldanex.common.exception.BaseTeamsException
     *             if failure occurs
     */
    public AssetIdentifier[] retrieveAssetIdsWithFilter(StorageContext context,
            AssetIdentifier[] assetIds, SecuritySession session)
            throws BaseTeamsException {

        // Administrators get the same array object back unchanged. For everyone else the result
        // holds only ids whose descriptor grants view permission, taken from a HashSet, so input
        // order is lost and duplicate ids collapse into one. The descriptor map is built in both
        // cases.
        if (log.isDebugEnabled()) {
            log.debug(">>retrieveAssetIdsWithFilter()");
            for (int i = 0; i < assetIds.length; i++) {
                log.debug("Asset " + i + ":" + assetIds[i]);
            }
        }

        AssetEntity[] assets = null;

        log.debug("Multiple assets");
        AssetIdMap assetSecDescriptorMap = getAssetSecDescriptorMap(assetIds,
                session, context);

        // If the current user is not an administrator then check for security
        if (session.isSystemAdministrator()) {
            log.debug("User is an administrator");
            // user is administrator -- all assets ids are valid - nothing to do
        } else {
            log.debug("User is not an administrator - filtering assets based on access permissions");
            Set filterSet = buildFilteredIdSet(assetIds, assetSecDescriptorMap);
            assetIds = (AssetIdentifier[]) filterSet
                    .toArray(new AssetIdentifier[filterSet.size()]);
        }

        log.debug("<<retrieveAssetIdsWithFilter()");
        return assetIds;
    }

    /**
     * Retrieves the master asset with the specified object id. The object id
     * can either be this asset's master object id or one of its supporting
     * assets.
     * 
     * @param context
     *            storage context
     * @param contentKind
     *            content type
     * @param objectId
     *            the asset object id
     * @param session
     *            the current user session
     * 
     * @return asset entity with object key id listed.
     * 
     * @throws com.eldanex.common.exception.BaseTeamsException
     *             if failure occurs
     */
    public AssetEntity retrieveAssetByObjectId(
            StorageContext context, String contentKind, TeamsIdentifier objectId, SecuritySession session)
            throws BaseTeamsException {
        // Finds the asset that owns a content object. SUPPORTING and KEYFRAME first resolve the
        // asset id through the video proxy or keyframe storage manager, then load it with
        // retrieveAssetById, so that method's descriptor rule applies. THUMBNAIL, PREVIEW,
        // RENDITION or PDFRENDITION (the last two share one query) and MASTER each pick a named
        // query from object id to asset. Matching is case-insensitive, and contentKind must be one
        // of these names.
        log.trace(">>retrieveAssetByObjectId()");
        AssetEntity assetEntity = null;
        Query query = null;
        if (log.isDebugEnabled()) {
            log.debug("Trying to retrieve the  Asset of " + contentKind + " object id" + objectId);
        }

        try {
            final Session hibernateSession = context.getHibernateSession();

            if(contentKind.equalsIgnoreCase("SUPPORTING")){
                // The proxy lookup yields the asset id; retrieveAssetById then returns null if the
                // caller has no descriptor for it.
                AssetIdentifier assetId = VideoProxyInfoStorageManager.getInstance().retrieveAssetByProxyObjectId(objectId, context);
                assetEntity = retrieveAssetById(context, assetId, session);
            } else if(contentKind.equalsIgnoreCase("KEYFRAME")){
                AssetIdentifier assetId = VideoKeyframeEntityStorageManager.getInstance().retrieveAssetByKeyFrameObjectId(objectId, context);
                assetEntity = retrieveAssetById(context, assetId, session);
            } else {
                 // The kinds are distinct strings, so at most one of these independent checks
                 // assigns the query.
                 if (contentKind.equalsIgnoreCase("THUMBNAIL")) {
                    query = hibernateSession
                            .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ASSET_FROM_THUMBNAIL_OBJECT_ID");
                }
                if (contentKind.equalsIgnoreCase("PREVIEW")) {
                    query = hibernateSession
                            .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ASSET_FROM_PREVIEW_OBJECT_ID");
                }
                if (contentKind.equalsIgnoreCase("RENDITION") 
                        || contentKind.equalsIgnoreCase("PDFRENDITION")) {
                    query = hibernateSession
                            .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ASSET_FROM_PDFRENDITION_OBJECT_ID");
                }
                if (contentKind.equalsIgnoreCase("MASTER")) {
                    query = hibernateSession
                            .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ASSET_FROM_MASTER_OBJECT_ID");
                }
                query.setParameter("objectId", objectId.asString());

                // uniqueResult requires that one object id maps to at most one asset; otherwise a
                // HibernateException is rethrown with the object id.
                assetEntity = (AssetEntity) query.uniqueResult();
                
                // In this branch the descriptor is attached after loading. The map is built for
                // the single asset id, and whatever it holds for that id is set on the Asset.
                if (assetEntity != null && assetEntity.getAsset() != null) {
                    // Build security descriptor map for the user
                    AssetIdMap assetIdMap = getAssetSecDescriptorMap(
                            assetEntity.getAsset().getAssetId().asAssetIdArray(),
                            session, context);

                    // Set the descriptor
                    AccessControlDescriptor acd = (AccessControlDescriptor)assetIdMap
                            .getAssociatedObjectForAssetId(assetEntity.getAsset().getAssetId());
                    assetEntity.getAsset().setAccessControlDescriptor(acd);
                }
            }
            
            if (log.isDebugEnabled() && assetEntity != null && assetEntity.getAsset() != null) {
                log.debug("Asset Id Retrieved " + assetEntity.getAsset().getAssetId());
            }

        } catch (HibernateException he) {
            String msg = "Unable to  retrieve the Asset of " + contentKind + " object id " + objectId;
            throw new BaseTeamsException(
                    "message.error.asset.cannot-find-asset-for-object-id", msg,
                    he, objectId);
        }
        log.trace("<<retrieveAssetByObjectId()");
        return assetEntity;
    }

    /**
     * Retrieves all import templates which user has permission.
     * 
     * @param context
     * @param session
     * @return all import templates which user has permission.
     * @throws com.eldanex.common.exception.BaseTeamsException
     *             if failure occurs
     */
    public AssetEntity[] retrievePermissibleImportTemplates(
            StorageContext context, SecuritySession session)
            throws BaseTeamsException {

        // Clears the session first, so the named query's entities are read fresh rather than
        // served from objects the session already held. This also discards every entity the
        // session was tracking, including unflushed changes. The query is bound to the caller's
        // user id, and the result is filtered for view permission like any other asset query.
        log.trace(">>retrievePermissibleImportTemplates()");

        AssetEntity[] assets = null;

        try {
            final Session hibernateSession = context.getHibernateSession();
            // clear the connection cache and pull fresh records from db
            hibernateSession.clear();

            Query q = hibernateSession
                    .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_PERMISSIBLE_IMPORT_TEMPLATES_QUERY");
            // :userId carries the caller's id as a string.
            q.setString("userId", session.getUserId().asString());

            assets = retrieveAssetsWithQuery(q, false, session, context);

        } catch (HibernateException he) {
            String msg = "Unable to retrieve import templates - "
                    + session.getUserId().asString();
            throw new BaseTeamsException(
                    "message.error.retrieving-import-templates", msg, he,
                    session.getUserId());
            
        }

        log.trace("<<retrievePermissibleImportTemplates()");

        return assets;
    }

    /**
     * Retrieves import template with the specified id for which the current
     * user has permission to see.
     * 
     * @param context
     * @param importTemplateId
     * @param session
     * @return the import template information for the specified import template
     *         id.
     */
    public AssetEntity retrievePermissibleImportTemplateById(
            TeamsIdentifier importTemplateId, StorageContext context,
            SecuritySession session) throws BaseTeamsException {

        // Clears the session the same way as above. Administrators use the plain by-id query,
        // while others use the permission-aware one, which also binds :userId. Only the first
        // viewable row is returned, or null if there is none.
        log.trace(">>retrievePermissibleImportTemplateById()");

        AssetEntity importTemplate = null;
        try {
            final Session hibernateSession = context.getHibernateSession();
            // clear the connection cache and pull fresh records from db
            hibernateSession.clear();

            Query q = null;
            // If this is administrator, directly retrieve import template by id
            // and do not
            // enforce the user based permission model (for assets == for
            // folders)
            //
            if (session.isSystemAdministrator()) {
                q = hibernateSession
                        .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_IMPORT_TEMPLATE_BY_ID_QUERY");
                q.setString("importTemplateId", importTemplateId.asString());
            } else {
                q = hibernateSession
                        .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_PERMISSIBLE_IMPORT_TEMPLATE_BY_ID_QUERY");
                q.setString("userId", session.getUserId().asString());
                q.setString("importTemplateId", importTemplateId.asString());
            }

            AssetEntity[] assets = retrieveAssetsWithQuery(q, false, session, context);
            // An empty filtered result leaves importTemplate null.
            if (assets != null && assets.length > 0) {
                importTemplate = assets[0];
            }

        } catch (HibernateException he) {
            String msg = "Unable to retrieve import template with id "
                    + importTemplateId.asString() + " for user "
                    + session.getUserId().asString();
            throw new BaseTeamsException(
                    "message.error.retrieving-import-templates", msg, he,
                    session.getUserId());
        }

        log.trace("<<retrievePermissibleImportTemplateById()");

        return importTemplate;
    }

    /**
     * Counts assets per group key among the ids the caller may view. Non-administrators are
     * filtered by view permission first, and administrators keep every id. An HQL count is then
     * built for one of three grouping attributes and run over the ids through :assetIdList. Each
     * result row is [count, key] with the key cast to String, and the map returned goes from key
     * to count. Hibernate failures are not wrapped here.
     */
    public Map<String, Long> groupAssets(AssetIdentifier[] assetIds, AssetConstants.GroupingAttribute groupBy,
                                        StorageContext context, SecuritySession session)
            throws BaseTeamsException {

        Map<String, Long> assetGroupMap = new HashMap<String, Long>();

        AssetIdMap assetSecDescriptorMap = getAssetSecDescriptorMap(assetIds,
                session, context);

        // If the current user is not an administrator then check for security
        if (session.isSystemAdministrator()) {
            log.debug("User is an administrator");
            // user is administrator -- all assets ids are valid - nothing to do
        } else {
            log.debug("User is not an administrator - filtering assets based on access permissions");
            Set filterSet = buildFilteredIdSet(assetIds, assetSecDescriptorMap);
            assetIds = (AssetIdentifier[]) filterSet
                    .toArray(new AssetIdentifier[filterSet.size()]);
        }

        StringBuilder hqlSelect = new StringBuilder("select count(*), ");
        StringBuilder hqlFrom = new StringBuilder(" from com.eldanex.server.uoi.entity.UoiEntity uoi ");
        StringBuilder hqlWhere = new StringBuilder(" where uoi.id in (:assetIdList)");
        StringBuilder hqlGroupBy = new StringBuilder(" group by ");

        // groupBy has to be CONTENT_TYPE, METADATA_MODEL or DATA_TYPE. Each adds both the selected
        // key and the matching group-by expression.
        if (AssetConstants.GroupingAttribute.CONTENT_TYPE.equals(groupBy)) {
            hqlSelect.append("uoi.contentType ");
            hqlGroupBy.append(" uoi.contentType ");

        } else if (AssetConstants.GroupingAttribute.METADATA_MODEL.equals(groupBy)) {
            // The key is the model id, read through a subselect on MetadataModelEntity, while
            // grouping uses uoi.asset.metadataModelId directly.
            hqlSelect.append("(select model.id from com.eldanex.server.metadata.entity.MetadataModelEntity model where model.id = uoi.asset.metadataModelId) ");
            hqlGroupBy.append(" uoi.asset.metadataModelId");

        } else if (AssetConstants.GroupingAttribute.DATA_TYPE.equals(groupBy)) {
            // The label comes from a case expression tested in this order: CONTAINER data type,
            // then SHORTCUT content type as IMPORT_TEMPLATE, then legacyModelId 11 as USER, else
            // ASSET. The group by repeats the same expression, because a non-aggregated select
            // expression must appear in the grouping.
            hqlSelect.append("(case when uoi.dataType = 'CONTAINER' " +
                             "then 'CONTAINER' when uoi.contentType = 'SHORTCUT' " +
                             "then 'IMPORT_TEMPLATE'  when uoi.legacyModelId = 11 then 'USER'  else 'ASSET' end )");
            hqlGroupBy.append("(case when uoi.dataType = 'CONTAINER' " +
                             "then 'CONTAINER' when uoi.contentType = 'SHORTCUT' " +
                             "then 'IMPORT_TEMPLATE'  when uoi.legacyModelId = 11 then 'USER'  else 'ASSET' end)");
        }

        // The statement is the select, from, where and group-by parts joined in that order.
        Query q = context.getHibernateSession().createQuery(hqlSelect.toString() + hqlFrom.toString() +
                                                                    hqlWhere.toString() + hqlGroupBy.toString());

        Collection results = HibernateUtil.retrieveEntitiesById(assetIds, q, "assetIdList");
        // Index 1 is the key and index 0 the count, following the select order count(*), key.
        for (Object obj : results) {
            String key = (String) ((Object[]) obj)[1];
            Long value = (Long) ((Object[]) obj)[0];

            // A key can arrive in more than one row, so counts are added rather than overwritten.
            // Example: rows [3, IMAGE] and [2, IMAGE] leave IMAGE = 5.
            if (assetGroupMap.containsKey(key)) {
                Long previousValue = assetGroupMap.get(key);
                assetGroupMap.put(key, value + previousValue);
            } else {
                assetGroupMap.put(key, value);
            }


        }

        return assetGroupMap;
    }

    /**
     *  Apply filter based on page index and page size.
     *
     * @param assetDeleteCriteria DeleteCriteria used to filter assets
     * @param session   Current user session.
     * @param pageIndex current page number
     * @param pageSize  number of assets to return
     * @param context   storage context
     *
     * @return  page of assets for presentation
     *
     * @throws BaseTeamsException if fails to retrieve paged deleted assets
     */
    public List<Asset> retrieveDeletedPagedAssets(AssetDeleteCriteria assetDeleteCriteria,SecuritySession session,int pageIndex,int pageSize,
                                                                StorageContext context) throws BaseTeamsException {

        // Returns one page of assets in DELETED or SEL_DEL state as plain Asset objects built from
        // native SQL columns, not as session entities. Administrators see every such asset. Other
        // users see only those where a policy for one of their groups grants both
        // DELETE_ASSET_PERM and ASSET_VIEW_PERM. Optional filters are a name substring or an id
        // list, sorting comes from prepareOrderByClause, and pageIndex counts from 1.
        log.debug(">>retrieveDeletedPagedAssets() pageIndex " + pageIndex +" pageSize "+ pageSize);
        List<Object[]> assetList=null;
        AssetEntity[] assets = null;
        StringBuilder stringquery=new StringBuilder();
        List<Asset> delAssetsList=new ArrayList<Asset>();
        try {
              Session hibersession = context.getHibernateSession();
              boolean assetIds =false;
              boolean assetName =false;
              // Administrator query: no permission tables, only the deleting user's participant
              // row.
              if(session.isSystemAdministrator()){
              // Inner join to PARTICIPANTS on the deleting user, so a row whose deleting user has
              // no participant entry is left out. The CASE keeps every non-CLIP asset through ELSE
              // 1. It keeps a CLIP only when exactly one UOIS row linked through a teams_links row
              // of type PV is in NORMAL state.
              stringquery.append("select assets.UOI_ID,assets.name,assets.CONTENT_TYPE,assets.DELETION_STATE_DT," +
                                                            "p.FNAME_LNAME,assets.CONTENT_STATE,assets.CONTENT_LOCK_STATE_DT,assets.THUMB_NAIL_OBJ_ID,assets.DATA_TYPE " +
                                    "FROM UOIS assets, PARTICIPANTS p " +
                                    "WHERE (assets.DELETION_STATE_USER_ID= p.TEAMS_USER_ID) AND (CONTENT_STATE='DELETED' OR CONTENT_STATE='SEL_DEL') " +
                                    "AND 1 = ( " +
                                            "CASE WHEN CONTENT_SUBTYPE='CLIP' " +
                                            "THEN (SELECT COUNT(UOI_ID)FROM UOIS PV,teams_links tl " +
                                            "WHERE (PV.UOI_ID = tl.DEST_VALUE) AND tl.SRC_VALUE=assets.UOI_ID AND tl.LINK_TYPE='PV' AND PV.CONTENT_STATE = 'NORMAL') " +
                                            "ELSE 1 " +
                                    "END)");
                              // Criteria are compared by enum name. The name filter applies only
                              // with a non-empty criteria value and matches a substring.
                              if(assetDeleteCriteria.getCriteria()!=null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_NAME.name())){
                                  if(assetDeleteCriteria.getCriteriaValue()!=null && !assetDeleteCriteria.getCriteriaValue().isEmpty()){
                                    assetName=true;
                                    stringquery.append(" AND assets.name like :assetName ");
                                  }
                              } else if (assetDeleteCriteria.getCriteria()!=null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_IDS.name())){
                                   // The id filter is switched on by a non-empty criteria value,
                                   // but it binds the separate getAssetIdList list.
                                   if(assetDeleteCriteria.getCriteriaValue()!=null && !assetDeleteCriteria.getCriteriaValue().isEmpty()){
                                       assetIds=true;
                                       stringquery.append(" AND assets.UOI_ID in  (:assetIds) ");
                                   }
                              }
                              // Appended after all where conditions and before the query is
                              // created, because order by has to end the statement.
                              prepareOrderByClause(assetDeleteCriteria, stringquery);
                              SQLQuery query = hibersession.createSQLQuery(stringquery.toString());
                              if(assetName){
                                  // The value is wrapped in % on both sides: abc matches any name
                                  // containing abc.
                                  query.setParameter("assetName", "%" + assetDeleteCriteria.getCriteriaValue() + "%");
                              }
                              if(assetIds){
                                  query.setParameterList("assetIds",assetDeleteCriteria.getAssetIdList());
                              }
                              // pageIndex is 1-based: page 3 with size 20 starts at row 40 and
                              // returns at most 20 rows.
                              query.setFirstResult((pageIndex - 1) * pageSize);
                              query.setMaxResults(pageSize);
                              assetList = query.list();
              }
            else{
                    // DISTINCT because the permission joins produce one row per matching policy
                    // and group for the same asset.
                    stringquery.append("select DISTINCT assets.UOI_ID,assets.name,assets.CONTENT_TYPE,assets.DELETION_STATE_DT,p.FNAME_LNAME," +
                            "assets.CONTENT_STATE,assets.CONTENT_LOCK_STATE_DT,assets.THUMB_NAIL_OBJ_ID,assets.DATA_TYPE " +
                            "from UOIS assets, PARTICIPANTS p,SECURITY_POLICY_PERMISSIONS spp, SECURITY_POLICY_UOIS spu, " +
                            "USER_GROUP_USERS ugu " +
                            "where (assets.DELETION_STATE_USER_ID= p.TEAMS_USER_ID) AND" +
                            "(spu.UOI_ID = assets.UOI_ID AND ugu.USER_ID= :userId   " +
                            "AND spp.DELETE_ASSET_PERM='Y' AND spp.ASSET_VIEW_PERM='Y' AND spp.SEC_POLICY_ID = spu.SEC_POLICY_ID " +
                            "and spp.USER_GROUP_ID = ugu.USER_GROUP_ID) " +
                            "AND ((assets.CONTENT_STATE = 'DELETED') OR (assets.CONTENT_STATE = 'SEL_DEL'))" +
                            "AND (1 =  ( " +
                            "CASE WHEN CONTENT_SUBTYPE='CLIP' " +
                            "THEN (SELECT COUNT(UOI_ID)FROM UOIS PV,teams_links tl " +
                            "WHERE (PV.UOI_ID = tl.DEST_VALUE) AND tl.SRC_VALUE=assets.UOI_ID AND tl.LINK_TYPE='PV' AND PV.CONTENT_STATE = 'NORMAL') " +
                            "ELSE 1 " +
                            "END))");

                 if(assetDeleteCriteria.getCriteria()!=null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_NAME.name())){
                     if(assetDeleteCriteria.getCriteriaValue()!=null && !assetDeleteCriteria.getCriteriaValue().isEmpty()){
                       assetName=true;
                       stringquery.append(" AND assets.name like :assetName ");
                     }
                 } else if (assetDeleteCriteria.getCriteria()!=null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_IDS.name())){
                     if(assetDeleteCriteria.getCriteriaValue()!=null && !assetDeleteCriteria.getCriteriaValue().isEmpty()){
                         assetIds=true;
                         stringquery.append(" AND assets.UOI_ID in  (:assetIds) ");
                     }
                 }
                 prepareOrderByClause(assetDeleteCriteria, stringquery);
                 SQLQuery query = hibersession.createSQLQuery(stringquery.toString());
                 if(assetName){
                     query.setParameter("assetName", "%" + assetDeleteCriteria.getCriteriaValue() + "%");
                 }
                 if(assetIds){
                     query.setParameterList("assetIds",assetDeleteCriteria.getAssetIdList());
                 }
                 // Only the non-administrator statement contains :userId.
                 query.setParameter("userId", session.getUserId().asString());
                 query.setFirstResult((pageIndex - 1) * pageSize);
                 query.setMaxResults(pageSize);
                 assetList = query.list();
             }

               AssetEntity assetentity[]= new AssetEntity[assetList.size()];
               // Column order follows the select list: 0 id, 1 name, 2 content type, 3 deletion
               // date, 4 deleting user's FNAME_LNAME, 5 content state, 6 content lock date, 7
               // thumbnail object id, 8 data type.
               for(Object[] result:assetList){
                  Asset asset=new Asset();
                  asset.setAssetId(new AssetIdentifier(result[0].toString()));
                  asset.setName(result[1].toString());
                  asset.setContentType((String)result[2]);
                  asset.setDeletionStateLastUpdateDate((Date)result[3]);
                  asset.setDeletionStateUserName(result[4].toString());
                  asset.setContentState((String)result[5]);
                  asset.setContentLockStateLastUpdateDate((Date)result[6]);
                  asset.setThumbnailContentId((String)result[7]);
                  asset.setDataType((String)result[8]);
                  delAssetsList.add(asset);
               }
        }  catch (HibernateException e) {
            throw new BaseTeamsException("message.error.default", "database error", e);
        }
        log.trace("<<retrieveDeletedPagedAssets()");
        return delAssetsList;
    }
    
    
	/**
	 * Counts distinct deleted or selectively deleted asset ids under the same permission rule,
	 * CLIP condition and name or id filter as the page query in retrieveDeletedPagedAssets.
	 */
	public Integer retrieveDeletedAssetsCount( AssetDeleteCriteria assetDeleteCriteria,SecuritySession session,StorageContext context)
    		throws BaseTeamsException {
    	log.debug(">>retrieveDeletedAssetsCount() ");
    	Number count =null;
    	StringBuilder stringquery = new StringBuilder();
    	boolean  assetIds = false;
    	boolean  assetName = false;
    	// Starts true and is cleared for administrators; it decides whether :userId is bound.
    	boolean nonAdminUser = true;
    	try
    	{
    		Session hibersession = context.getHibernateSession();
    		if(session.isSystemAdministrator())
    		{
    			nonAdminUser = false;
    			// Administrator count: no permission tables and no user parameter.
    			stringquery.append("select COUNT(DISTINCT assets.UOI_ID) FROM UOIS assets"+
    					  		   " WHERE (CONTENT_STATE='DELETED' OR CONTENT_STATE='SEL_DEL')" +
    					  		   " AND 1 = ( CASE WHEN CONTENT_SUBTYPE='CLIP' THEN (SELECT COUNT(UOI_ID)FROM UOIS PV,teams_links tl WHERE (PV.UOI_ID = tl.DEST_VALUE)"+
                                   " AND tl.SRC_VALUE=assets.UOI_ID AND tl.LINK_TYPE='PV' AND PV.CONTENT_STATE = 'NORMAL') ELSE 1 END)");
    			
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
    			// Non-administrator count across the permission joins; COUNT(DISTINCT ...) counts
    			// an asset once however many policies and groups match.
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
    		SQLQuery sqlQuery = hibersession.createSQLQuery(stringquery.toString());
    		// Parameters are bound only for clauses that were actually appended; the binding order
    		// does not matter for named parameters.
    		if(assetIds)
    		{
    			sqlQuery.setParameterList("assetIds", assetDeleteCriteria.getAssetIdList());
    		}
    		if(assetName)
    		{
    			sqlQuery.setParameter("assetName", "%" + assetDeleteCriteria.getCriteriaValue() + "%");
    		}
    		if(nonAdminUser)
    		{
    			sqlQuery.setParameter("userId", session.getUserId().asString());
    		}
    		// Cast to Number because the Java type of COUNT differs by database and driver;
    		// intValue() below converts whichever type arrives.
    		count = (Number) sqlQuery.uniqueResult();
    		
    	}
    	catch(HibernateException  e)
        {
            throw new BaseTeamsException("message.error.default",
                    "database error", e);
        }
    	log.debug("<<retrieveDeletedAssetsCount() count "+count);
    	return count.intValue();
    }
    
    /**
     * Releases metadata locks (asset.assetState LOCKED) in bulk. Administrators, and users whose
     * criteria allow unlocking others' locks, target every locked asset; others target only assets
     * whose lock user is themselves. The targeted assets are counted with a Criteria row count. A
     * named update then sets state NORMAL, the caller as lock user and the current date, and the
     * count and update totals are compared.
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
    		
    		// The count criterion and the named update are chosen together in each branch, so they
    		// describe the same set of assets.
    		if(session.isSystemAdministrator() || assetUnlockCriteria.isUnLockAssetsLockedByOtherUsers())
    		{
    			Criterion condition1 =  Expression.eq("asset.assetState","LOCKED");
    			criteriaQuery.add(condition1);
    			query = hibernateSession.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_METADATA_LOCK_STATE_ADMIN");
    			log.debug("Bulk release lock query is "+query.toString());
    		}
    		else
    		{
    			// Restricted to assets whose lock user id equals the caller's id.
    			Criterion condition1 =  Restrictions.and(Expression.eq("asset.assetState","LOCKED"),Expression.eq("asset.assetLockStateUserId",session.getUserId()));
    			criteriaQuery.add(condition1);
    			query = hibernateSession.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_METADATA_LOCK_STATE_NON_ADMIN_WITHOUT_PERMISSION_CHECK");
    			log.debug("Bulk release lock query is "+query.toString());
    		}
    		criteriaQuery.setProjection(Projections.rowCount());
    		final List rowCount =  criteriaQuery.list();
    		// The rowCount projection yields a single Long.
    		final long totalLockCount = (Long) rowCount.get(0);
    		
    		// The named update takes the new state, the caller as lock user and the current date
    		// as lock date.
    		query.setString("assetState", "NORMAL");
    		query.setString("assetLockStateUserId", session.getUserId().toString());
    		query.setDate("assetLockStateLastUpdateDate", new Date());
    		
    		// executeUpdate returns the number of rows the update changed.
    		final int unlockedCount = query.executeUpdate();
    		
    		// For determining the Result code
    		//0  -- Success All Assets are Unlocked Successfully 
    		//1 -- Success but few assets are not unlocked 
    		//2 -- Failed, All assets were not Unlocked 
    		if(totalLockCount == unlockedCount)
    		{
    			// Example: 10 counted and 10 updated gives 0; 10 and 7 gives 1; 10 and 0 gives 2.
    			// Nothing locked at all gives 0, since 0 equals 0.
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
            // Only BaseTeamsException is caught and re-wrapped; Hibernate exceptions pass through
            // unwrapped.
            throw new BaseTeamsException("message.error.default",
                    "database error", e);
        }
    	log.trace("<<unlockAllAssets");
    	return result;
    }
    
	/**
	 * Releases both content and metadata locks in bulk. Administrators count every asset locked
	 * either way and clear both states with one update. Other users count their content locks and
	 * metadata locks separately, each requiring the matching edit permission through their groups
	 * and excluding deleted assets, and run two updates. The result code compares the summed
	 * counts with the summed updated rows.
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
				Criteria criteriaQuery = hibernateSession.createCriteria(UoiEntity.class);
				// The three combinations select assets locked on content, on metadata or on both,
				// as long as the other state is NORMAL or LOCKED; a content lock paired with any
				// other asset state is not counted.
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

				// A single update clears both lock states and records the caller and current date
				// for each.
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
				// One update changes both states, so each asset counts once here, just as it does
				// in the row count.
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
				// Both branches count content and metadata locks separately and then run one
				// update per lock type; the flag chooses which pair of named updates runs.
				if (assetUnlockCriteria.isUnLockAssetsLockedByOtherUsers()) {
					// count(distinct assets) counts an asset that matches through several policies
					// or groups only once.
					q = "select count(distinct assets) from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp,com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu where (assets.asset.contentState='LOCKED' and assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL' and assets.asset.contentLockStateUserId.teamsId=:userId and spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId = :userId and spp.contentEditPermission='Y' and spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId)";

					queryCount = hibernateSession.createQuery(q);
					queryCount.setParameter("userId", session.getUserId().toString());
					final Long contentLockCount = (Long) queryCount.uniqueResult();
					totalLockCount = contentLockCount;

					q = "select count(distinct assets) from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp,com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu where (assets.asset.assetState='LOCKED' and assets.asset.assetState != 'DELETED' and assets.asset.assetLockStateUserId.teamsId=:userId and spu.securityPolicyUOI.uoiId = assets.id and ugu.userGroupUser.userId = :userId and spp.metadataEditPermission='Y' and spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId)";

					queryCount = hibernateSession.createQuery(q);
					queryCount.setParameter("userId", session.getUserId().toString());
					final Integer assetLockCount = ((Long) queryCount.uniqueResult())
							.intValue();
					// An asset locked on both content and metadata adds 1 to each count and is
					// changed by both updates, so the totals stay comparable. Example: 3 content
					// locks and 2 metadata locks give 5; updates of 3 and 2 rows give code 0.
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

				// Same 0/1/2 rule as the administrator branch, applied to the summed update
				// counts.
				if (totalLockCount.intValue() == assetStateUnlockCount + contentStateUnlockCount) {
					result.setResultCode(0);
				} else if (totalLockCount.intValue() > assetStateUnlockCount
						+ contentStateUnlockCount && assetStateUnlockCount + contentStateUnlockCount != 0) {
					result.setResultCode(1);
				} else {
					result.setResultCode(2);
				}
				// Logs whichever update ran last.
				log.debug("Bulk release lock query is "+query.toString());
			}
		} catch (BaseTeamsException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		log.trace("<<releaseLockonAllAssets");
		return result;
    }
    
    /**
     * Reads all deleted asset ids from a named query and builds their descriptor map. It returns
     * only the ids whose descriptor grants both view and delete permission. Administrators pass
     * through the same check, with the administrator descriptor.
     */
    @SuppressWarnings("unchecked")
	public List<AssetIdentifier> retrieveDeletedAssetIds(SecuritySession session,StorageContext context) 
    		throws BaseTeamsException {
    	log.trace(">>retrieveDeletedAssetIds()");
    	List<AssetIdentifier> assetIds=null;
    	final Session hibernateSession = context.getHibernateSession();
    	try
    	{
    		final Query query = hibernateSession.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_DELETED_ASSET_IDS");
    		final List<String> stringIds = query.list();
    		final AssetIdentifier[] ids = new AssetIdentifier[stringIds.size()];
    		for ( int i=0; i<stringIds.size(); i++)
    		{
    			ids[i] = new AssetIdentifier(stringIds.get(i));
    		}
    		final AssetIdMap assetSecDescriptorMap = getAssetSecDescriptorMap( ids, session, context);
    		// The order follows getAssetIds() of the descriptor map.
    		assetIds = buildFilteredDeletedIdSet(ids, assetSecDescriptorMap);
    	}
    	catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.default",
                    "database error", e);
        }
		return assetIds;
	}


	/**
	 * Like buildFilteredIdSet, but returns a List and requires both view and delete permission.
	 * Only ids present in the map are examined; unfilteredIds is not read.
	 */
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

		// Builds a Criteria for the assets to touch, lists them and counts them. A named update
		// then sets them to NORMAL with the caller and the current date as deletion-state user and
		// date, and the Criteria is listed again to see which assets are still deleted. Code 0
		// means the update count equals the total, 1 means smaller but not zero, and 2 covers
		// every other case. The update has one form for Oracle and PostgreSQL and another for the
		// remaining databases.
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

			// Shared restriction for both cases: content state DELETED or SEL_DEL.
			LogicalExpression restrictions = 
					Restrictions.or(Expression.eq("asset.contentState", "DELETED"),
							Expression.eq("asset.contentState", "SEL_DEL"));

			// Administrators always use the bypass update, whatever bypassLockedByCurrentUserCheck
			// says.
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
				// Without bypass, both the Criteria and the update are limited to assets whose
				// deletion-state user is the caller.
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
					
					// With bypass, the Criteria matches every deleted or selectively deleted
					// asset, as it does for administrators.
					criteriaQuery.add(restrictions);
				}
				log.debug("Bulk un-delete query is " + query.toString());
			}

			// Listed before the update, so this is the full candidate set as it stood before any
			// change.
			undeletedList = criteriaQuery.list();
			
			// The same Criteria is reused. A row-count projection gives the total; clearing the
			// projection and restoring the ROOT_ENTITY transformer then turns it back into an
			// entity query for the second list.
			criteriaQuery.setProjection(Projections.rowCount());
			totalDeletedCount = (Long)criteriaQuery.uniqueResult();
			criteriaQuery.setProjection(null);
			criteriaQuery.setResultTransformer(Criteria.ROOT_ENTITY);
			// The named update takes the target state, the caller as deletion-state user and the
			// current date.
			query.setString("stateToSet", "NORMAL");
			query.setString("deletionStateUserId", session.getUserId().toString());
			query.setDate("deletionStateLastUpdateDate", new Date());
			
			// Number of rows the update changed.
			undeletedCount = query.executeUpdate();

			// Runs after the update, so it returns only candidates whose stored state is still
			// DELETED or SEL_DEL.
			checkAnyAssetStillNotDeletedList = criteriaQuery.list();
			
			if (totalDeletedCount == undeletedCount) {
				// all deleted was ok
				result.setResultCode(0);
				// On full success, the pre-update candidate list is reported as the undeleted
				// objects.
				result.setSuccessfulObjects(undeletedList);

			} else if (totalDeletedCount > undeletedCount && undeletedCount != 0) {

				// partial undeleted ok
				result.setResultCode(1);
				
				// Partial success: undeleted means candidates minus those still matched. Both
				// lists come from the same session, which returns one instance per row, so the set
				// difference works on entity identity. Example: candidates {A, B, C} with {B}
				// still deleted gives {A, C}.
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
				
				// The list is rebuilt from a set, so its order is not the query order.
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
		// Convenience form with bypass false, so non-administrators only undelete assets they
		// deleted themselves.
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
		// Returns one page, with pageIndex counting from 1, of assets locked on content or
		// metadata and not deleted. Administrators see all of them. Other users see those where a
		// policy for one of their groups grants the edit permission matching the lock type. Unless
		// the criteria allow viewing other users' locks, they also see only locks they hold
		// themselves. Sorting comes from the criteria's sort options.
		log.debug(">>retrieveLockedPagedAssets() pageIndex " + pageIndex +  " pageSize " + pageSize);
		List<AssetEntity> assetList = null;
		AssetEntity[] assets = null;
		LockedAssetsSortOptions lockedAssetsSortOptions = null;
		// criteria may be null, in which case no sort options are read and no order is added.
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
				// Sort order 0 is ascending and 1 descending; any other value keeps the ascending
				// default, and a null sort field keeps name.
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
					// getSortColumns gives the select-list form of the same keys; it is used only
					// where the query is SELECT DISTINCT on SQL Server or PostgreSQL.
					sortColumns = getSortColumns(sortBy, sortOrder);
				}
			} 
			
			if(session.isSystemAdministrator()) {
				// Plain entity query without joins, so no DISTINCT is needed and each row is the
				// entity.
				String q = "from com.eldanex.server.uoi.entity.UoiEntity assets where " +
						"(assets.asset.contentState='LOCKED' or assets.asset.assetState='LOCKED') " +
						"and (assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL') " +
						sortingCondition;
				Query query = hibersession.createQuery(q);
				// Paging is 1-based: page 2 with size 25 starts at row 25.
				query.setFirstResult((pageIndex-1)*pageSize); 
				query.setMaxResults(pageSize);
				assetList = query.list();
			} else {

				// With SELECT DISTINCT and ORDER BY, these databases require every ordered
				// expression to appear in the select list. The sort columns are therefore selected
				// too, and the lock-owner expressions are referred to by their lockOwner alias.
				if((DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) || 
						(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)) {
					// The sort columns are added to the select clause; each row holds the asset first.
					String q = "";
					if(criteria != null && criteria.isAllowedToViewOtherUserLockedAssets()) {
						// In HQL, and binds tighter than or, so the parenthesised condition reads
						// as (content locked, not deleted, content edit permission) or (metadata
						// locked, not deleted, metadata edit permission).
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
						// Same as above, except that each side also requires the caller to be the
						// lock user.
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
					// :userId is used both for the group membership join and, in the own-locks
					// form, for the lock user checks.
					query.setParameter("userId", session.getUserId().toString());
					query.setFirstResult((pageIndex-1)*pageSize); 
					query.setMaxResults(pageSize);
					List temp =  query.list();
					if(temp != null) {
						assetList = new ArrayList<AssetEntity>();
						// Each row is an Object[] with the asset at index 0. The sort values after
						// it are dropped, and row order is kept.
						for(int i=0; i<temp.size(); i++) {
							Object[] objArr = (Object[])temp.get(i);
							assetList.add((AssetEntity)objArr[0]);
						}
					}

				} else {
					// Other databases take the order by without selecting the sort expressions, so
					// rows are entities.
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

			// An empty page yields a zero-length array, not null.
			if(assetList.size() > 0) {
				assets = assetList.toArray(new AssetEntity[assetList.size()]);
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
		// Builds the HQL with createLockAssetsByCriteriaQuery and returns one page of it, with
		// pageIndex counting from 1. Rows are entities or, where sort columns are selected,
		// Object[] rows; every AssetEntity inside such a row is kept, in row order.
		log.trace(">>retrieveLockedPagedAssetsByCriteria()");
		List<AssetEntity> assetList = null;
		AssetEntity[] assets = null;

		try {
			Session hibersession = context.getHibernateSession();
			// The query text already contains every value and the ordering, so nothing is bound
			// afterwards.
			String queryString = createLockAssetsByCriteriaQuery(lockedAssetsCriteria, session);
			Query query = hibersession.createQuery(queryString);
			query.setFirstResult((pageIndex-1)*pageSize); 
			query.setMaxResults(pageSize);
			assetList =  query.list();
			List<AssetEntity> assetListTemp = new ArrayList<AssetEntity>();
			if(assetList.size() > 0) {
				for(Object obj:assetList) {
					// The whole row is scanned, not just index 0, so the entity is found wherever
					// it sits among the selected values.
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
				assets = assetListTemp.toArray(new AssetEntity[assetListTemp.size()]);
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
		// Counts by running the same HQL as the paged method without paging and taking the list
		// size, so every matching row is loaded in order to count it.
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

	/**
	 * Counts the assets retrieveLockedPagedAssets would list for the same user and criteria:
	 * count(*) for administrators, and count(distinct assets) across the permission joins
	 * otherwise.
	 */
	public Integer retrieveLockedAssetsCount(SecuritySession session, LockedAssetsCriteria criteria, StorageContext context) throws BaseTeamsException {
		log.debug(">>retrieveLockedAssetsCount()");
		String q = "";
		int count = 0;
		List<AssetEntity> assetList = null;
		try {
			Session hibersession = context.getHibernateSession();
			if (session.isSystemAdministrator()) {
				q = "select count(*) from com.eldanex.server.uoi.entity.UoiEntity assets " +
						"where (assets.asset.contentState='LOCKED' or assets.asset.assetState='LOCKED') " +
						"and (assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL')";

				Query query = hibersession.createQuery(q);
				count = ((Long) query.uniqueResult()).intValue();
			} else {
				// The flag drops the requirement that the caller holds the lock, exactly as in the
				// paged query.
				if (criteria != null && criteria.isAllowedToViewOtherUserLockedAssets()) {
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
	 * Replaces the lock-owner property paths in an order by clause with the lockOwner alias that
	 * getSortColumns gives those columns. Example: " order by assets.asset.contentState
	 * desc,assets.contentLockStateUserName asc" becomes " order by assets.asset.contentState
	 * desc,lockOwner asc". Clauses without those paths come back unchanged.
	 */
	private String sortingConditionWithAliasColumnName(String sortCondition ) {
		String sortingConditionWithAliasName = "";
		
		sortingConditionWithAliasName = sortCondition.replace("assets.contentLockStateUserName", "lockOwner");
		
		sortingConditionWithAliasName = sortingConditionWithAliasName.replace("assets.metadataLockStateUserName", "lockOwner");
		return sortingConditionWithAliasName;
	}

	/**
	 * Pages the locked assets held by the caller. Unlike retrieveLockedPagedAssets, an unknown
	 * sort field leaves out the order by entirely, and rows from the SQL Server or PostgreSQL
	 * branch are accepted with or without sort columns.
	 */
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
					// getSortingCondition returns null for an unrecognised field; the empty string
					// keeps that null out of the query text.
					if(sortingCondition==null){
						sortingCondition = "";
					}
					sortColumns= this.getSortColumns(sortBy, sortOrder);
				}
			
			}
			
			
			if (session.isSystemAdministrator()) {
				// Administrators need no permission joins; the lock holder is matched through
				// contentStateUserId or assetStateUserId.
				String q = "from com.eldanex.server.uoi.entity.UoiEntity assets "+
						"where (assets.asset.contentState='LOCKED' or assets.asset.assetState='LOCKED')" +
						"and (assets.asset.contentStateUserId.teamsId=:userId or assets.asset.assetStateUserId.teamsId=:userId) " +
						"and (assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL') "+sortingCondition;

				Query query = hibersession.createQuery(q);
				query.setParameter("userId", session.getUserId().toString());
				query.setFirstResult((pageIndex-1) * pageSize);
				query.setMaxResults(pageSize);
				assetList = query.list();

			} else {
				// Same database split as retrieveLockedPagedAssets: these two databases need the
				// sort expressions in the DISTINCT select list.
				if(DatabaseConfiguration.DB_TYPE ==DatabaseConfiguration.DatabaseType.SQLServer
						|| DatabaseConfiguration.DB_TYPE ==DatabaseConfiguration.DatabaseType.Postgresql) {
					// any sort columns are selected as well, so such a row is an array with the asset first
					String q = "select distinct assets"+(sortColumns.isEmpty()?"":","+sortColumns)+" " +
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
					// With sort columns, each row is an Object[] with the asset at index 0 followed
					// by the sort columns; without them, the row is the asset. Only the asset is
					// kept, and the row order from the query is preserved.
					List temp = query.list();
					if(temp!=null){
						assetList= new ArrayList<AssetEntity>();
						for (int i=0;i<temp.size();i++){
						  Object row = temp.get(i);
						   assetList.add((AssetEntity)(row instanceof Object[] ? ((Object[])row)[0] : row));
						}
					}
				} else {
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



	/**
	 * Counts the caller's own locked assets: a plain count for administrators, and otherwise
	 * count(distinct assets) across the permission joins, with the same conditions as the
	 * non-administrator page queries.
	 */
	public Integer retrieveCurrentUserLockedAssetsCount(SecuritySession session,StorageContext context) throws BaseTeamsException {
		log.debug(">>retrieveCurrentUserLockedAssetsCount()");
		int count = 0;
		try {
		Session hibersession =context.getHibernateSession();
		List<AssetEntity> assetList = null;

		if (session.isSystemAdministrator()) {
			String q = "select count(*) from com.eldanex.server.uoi.entity.UoiEntity assets "+
					"where (assets.asset.contentState='LOCKED' and assets.asset.contentLockStateUserId.teamsId=:userId) or (assets.asset.assetState='LOCKED' and assets.asset.assetLockStateUserId.teamsId=:userId) and (assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL')";

			Query query = hibersession.createQuery(q);
			query.setParameter("userId", session.getUserId().toString());
			count = ((Long)query.uniqueResult()).intValue();

		} else {
			// Distinct count, so an asset reached through several policies or groups counts once.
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
		// Loads the assets through retrieveAssetsById, so entries the caller has no access to come
		// back null and are skipped. A remaining asset is dropped if it is deleted or selectively
		// deleted (unless includeDeletedAssets is set), or if content type filters exist and its
		// type fails them. Administrators keep everything left. Others must hold every listed
		// permission, checked on the descriptor attached during loading; a null or empty list
		// keeps all. Output follows input order.
		List<TeamsIdentifier> result = new ArrayList<TeamsIdentifier>();
		List<AssetIdentifier> assetIdsList = new ArrayList<AssetIdentifier>();
		for(TeamsIdentifier teamsId:assetIds){
			// Identifiers are re-created from their string form as AssetIdentifier, the type
			// retrieveAssetsById takes.
			assetIdsList.add(new AssetIdentifier(teamsId.asString()));
		}
	    AssetEntity[] assets = this.retrieveAssetsById(context, assetIdsList.toArray(new AssetIdentifier[0]), session);
	    SelectionContextPropertyFiltersAdapter propertyFilterAdapter =new SelectionContextPropertyFiltersAdapter(propertyFilters);
		for(AssetEntity asset: assets){
			if(asset!=null && (includeDeletedAssets || (!asset.getAsset().isDeleted() && !asset.getAsset().isSelectDeleted()) )){
				// Content type filtering applies only when the adapter reports content type
				// filters; otherwise every type passes.
				if(propertyFilterAdapter.isHaveContentTypeFilters()){
					if(!propertyFilterAdapter.checkContentType(asset.getContentType())){
						continue;
					}
				}
				if(session.isSystemAdministrator()){
					result.add(asset.getAsset().getAssetId());
				}else{
					boolean assetHasAllPermissions=true;
					if(permissions!=null && permissions.size()!=0){
						for(String permission:permissions){
							if(!(asset.getAsset().getAccessControlDescriptor().hasPermission(permission))){
								assetHasAllPermissions=false;
								break;
							}
						}
						// Example: permissions [P1, P2] with a descriptor that grants only P1
						// excludes the asset; the loop stops at the first missing permission.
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
		// Returns the template-to-groups map from CacheManager region IMPORT, key
		// USER_GROUP_TEMPLATES; on a miss it builds the map from the named query and stores it
		// there. The same map object is handed to every caller, so changing it changes the cached
		// copy. Example: rows (t1, 5), (t1, 7) and (t2, 5) give {t1: {5, 7}, t2: {5}}.
		Map<String, Set<Long>> uGroupTemplateMap  = (Map<String, Set<Long>>) CacheManager.getInstance().getCachedObject("IMPORT","USER_GROUP_TEMPLATES");
		if(uGroupTemplateMap != null) {
			return uGroupTemplateMap;
		}
		Query query = context.getHibernateSession().getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_TEMPLATE_USERGROUPS_MAP");
		Map<String, Set<Long>> templateGroupsMap = new HashMap<String, Set<Long>>();
		List<UserGroupImportTemplate> userGroupTemplates =query.list();
		for(UserGroupImportTemplate userGroupTemplate:userGroupTemplates){
			// A template's set is created on its first row and later rows add to it; a repeated
			// group id is stored only once.
			if(templateGroupsMap.get(userGroupTemplate.getImportTemplateId()) == null) templateGroupsMap.put(userGroupTemplate.getImportTemplateId(), new HashSet<Long>());
			templateGroupsMap.get(userGroupTemplate.getImportTemplateId()).add(userGroupTemplate.getUserGroupId());
		}
		CacheManager.getInstance().setCachedObject("IMPORT", "USER_GROUP_TEMPLATES", templateGroupsMap);
		return templateGroupsMap;
	}

	/**
	 * @return a list of all import template IDs, or null if the query returns no list
	 * @throws BaseTeamsException
	 */
	public List<AssetIdentifier> retrievePropertyTempalteIDS(StorageContext context) throws BaseTeamsException {

		// Wraps every id from the named query in an AssetIdentifier, in query order; null is
		// returned only if the query hands back no list.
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
	
	/**
	 * A null content type returns 0 without querying; otherwise the named query's single Long
	 * count is returned.
	 */
	public long getAssetCountByContentType(String contentType, StorageContext context) throws BaseTeamsException {
		long count = 0l;
		try {
			if(contentType==null)return 0l;
			Session hiberSession = context.getHibernateSession();
			Query query = hiberSession.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ASSET_COUNT_BY_CONTENT_TYPE");
			query.setParameter("contentType", contentType);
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
		// Translates a sort field name, ignoring case, into an HQL order by clause on the assets
		// alias, or returns null for an unknown name. For the four lock fields the lock state
		// comes first, in the direction opposite to the sortOrder callers pass, followed by the
		// owner or date in sortOrder. Example: contentLockDate with "asc" gives " order by
		// assets.asset.contentState desc,assets.asset.contentLockStateLastUpdateDate asc".
		String sortingBy = null;
		String sortingCondition = null;
		if(sortBy.equalsIgnoreCase("name")){
			// Names sort case-insensitively through lower().
			sortingBy= "lower(assets.asset.name)";
		}else if(sortBy.equalsIgnoreCase("contentLockOwner")) {
			sortingBy = "assets.asset.contentState"+(sortOrder=="asc" ? " desc" : " asc")+","+"assets.contentLockStateUserName";
		}else if(sortBy.equalsIgnoreCase("contentLockDate")) {
			sortingBy = "assets.asset.contentState"+(sortOrder=="asc" ? " desc" : " asc")+","+"assets.asset.contentLockStateLastUpdateDate";
		}else if(sortBy.equalsIgnoreCase("metadataLockOwner")) {
			sortingBy = "assets.asset.assetState"+(sortOrder=="asc" ? " desc" : " asc")+","+"assets.metadataLockStateUserName";
		}else if(sortBy.equalsIgnoreCase("metadataLockDate")) {
			sortingBy = "assets.asset.assetState"+(sortOrder=="asc" ? " desc" : " asc")+","+"assets.asset.assetLockStateLastUpdateDate";
		}else if(sortBy.equalsIgnoreCase("id")){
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

	
	/**
	 * Select-list counterpart of getSortingCondition for SELECT DISTINCT queries. It selects the
	 * same expressions, with the owner names aliased as lockOwner so
	 * sortingConditionWithAliasColumnName can refer to them. Unknown fields give an empty string,
	 * and sortOrder is not used.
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
	 * Builds the HQL text for locked-asset searches in one of three modes: by lock owner name, by
	 * a list of asset ids, or by asset name. Every value is written into the text as a quoted
	 * literal with each single quote doubled, not bound as a parameter. Non-administrators get the
	 * permission joins and, unless allowed to see other users' locks, a condition that they hold
	 * the lock. A null criteria or an unmatched mode returns an empty string.
	 */
	private String createLockAssetsByCriteriaQuery(
			LockedAssetsCriteria lockAssetsCriteria, SecuritySession session) {
		log.trace(">>createLockAssetsByCriteriaQuery");
		StringBuffer queryString = new StringBuffer();
		StringBuffer subQueryString = new StringBuffer();

		if (lockAssetsCriteria != null) {

			String sortingCondition = "";

			String sortColumns = "";
			// The sort defaults match retrieveLockedPagedAssets: ascending, by name.
			if (lockAssetsCriteria.getLockedAssetsSortOptions() != null) {
				String sortOrder = "asc";
				String sortBy = "name";

				if (lockAssetsCriteria.getLockedAssetsSortOptions()
						.getSortOrder() == 0)
					sortOrder = "asc";
				else if (lockAssetsCriteria.getLockedAssetsSortOptions()
						.getSortOrder() == 1)
					sortOrder = "desc";

				if (lockAssetsCriteria.getLockedAssetsSortOptions().getSortBy() != null)
					sortBy = lockAssetsCriteria.getLockedAssetsSortOptions()
							.getSortBy();

				if (sortBy != null && !sortBy.isEmpty()) {
					sortingCondition = getSortingCondition(sortBy, sortOrder);
					sortColumns = getSortColumns(sortBy, sortOrder);
				}
			}

			// Lock-owner search: a case-insensitive substring match on the content or metadata
			// lock holder's name. Example: owner "ab'c" is written as like '%ab''c%'.
			if (lockAssetsCriteria.getCriteriaMode() == LockedAssetsCriteria.CRITERIA_MODE.LOCK_OWNER) {

				// The administrator owner search needs no joins and appends the ordering directly.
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
						// On SQL Server and PostgreSQL the sort columns join the DISTINCT select
						// list, and the order by below uses the lockOwner alias.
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

						// Own-locks form: the caller's id is written in three places, once for
						// each lock user check and once for the group membership.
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

				// Id mode: the administrator query holds only the lock conditions; the id lists
				// and the ordering are appended after the branches.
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

				// Ids are split into in-lists of at most BATCH_SIZE, joined with or inside one
				// parenthesised group. Example: 2000 ids give lists of 999, 999 and 2, appended as
				// " and (assets.id in (...) or assets.id in (...) or assets.id in (...))". A list
				// of 999 ids or fewer gives one in-list.
				List<AssetIdentifier> assetIds = lockAssetsCriteria
						.getAssetIds();
				if (assetIds != null && assetIds.size() > 0) {
					// the ids are split into "in" lists of at most 999 entries each
					int startIndex = 0;
					int endIndex = BATCH_SIZE;
					subQueryString.append(" and (");

					// Each pass writes one full list of 999 and moves the window. The loop ends
					// once the window's end reaches the list size, leaving the remainder for the
					// code below.
					while (endIndex < assetIds.size()) {
						subQueryString.append("assets.id in (");
						List<AssetIdentifier> subAssetIds = assetIds.subList(
								startIndex, endIndex);
						for (AssetIdentifier assetIdentifier : subAssetIds) {
							subQueryString.append("'"
									+ assetIdentifier.asString().replace("'", "''") + "',");
						}
						// Drops the comma after the last quoted id.
						subQueryString.deleteCharAt(subQueryString.length() - 1);
						subQueryString.append(") or ");
						startIndex = endIndex;
						endIndex += BATCH_SIZE;
					}
					if (startIndex == assetIds.size()) {
						subQueryString.delete(subQueryString.length() - 4,
								subQueryString.length());
					} else {
						// The remainder runs from startIndex to the end of the list.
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
					// Closes the group opened with " and (".
					subQueryString.append(")");
				}
				// append subquery String to query
				queryString.append(subQueryString);
				// Set result ordering
				if (session.isSystemAdministrator()) {
					// The ordering is appended after the id group so that it ends the statement.
					// The administrator query selects no sort columns, so it never uses the alias
					// form.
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
				// Name mode: the name is lowercased, _ is escaped with a backslash so it matches a
				// literal underscore under escape '\', and single quotes are doubled. Example:
				// "A_b" becomes like '%a\_b%' escape '\'.
				String assetName = lockAssetsCriteria.getAssetName()
						.toLowerCase();
				assetName = assetName.replace("_", "\\_");
				assetName = assetName.replace("'", "''");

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

						// Others-allowed form: edit permission and name match on each side, with
						// no lock user condition.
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



    /**
     * Returns which of the given ids the named query reports as deleted, passing the id strings
     * through HibernateUtil's batchable execution. Returns null only if the query gives back no
     * list. No permission filtering is applied.
     */
    public List<AssetIdentifier> retrieveDeletedAssetIdsInList(List<TeamsIdentifier> assetList, StorageContext context)
        throws BaseTeamsException
    {
        log.debug(">>retrieveDeletedAssetIdsInList()");
        List<AssetIdentifier> assetIdList = null;
        try
        {
            Session hibernateSession = context.getHibernateSession();
            Query q = hibernateSession.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_DELETED_ASSET_IDS_BY_IDS");
            List rawAssetIdList = HibernateUtil.executeBatchableQueryWithParamList(q,"assetList",
                                                                                   TeamsIdUtil.buildStringListFromIdList(assetList));
            if (rawAssetIdList != null)
            {
                assetIdList = new ArrayList<AssetIdentifier>(rawAssetIdList.size());
                for (Object assetId: rawAssetIdList)
                {
                    assetIdList.add( new AssetIdentifier(assetId.toString()));
                }
            }
            log.debug("Query complete.");

        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.common.database.error",
                                         "database error, unable to retrieve deleted asset ids", e);
        }
        log.debug("<<retrieveDeletedAssetIdsInList()");

        return assetIdList;
    }

    /**
     * Appends the order by for the deleted-assets page query, one column per SORT_BY value.
     * DELETED_BY sorts on p.FNAME_LNAME, the alias of the PARTICIPANTS table in that page query. A
     * direction of ASC or DESC is then appended after the column.
     */
    private void prepareOrderByClause(AssetDeleteCriteria assetDeleteCriteria, StringBuilder stringquery)
    {
        if (assetDeleteCriteria.getSortBy() == AssetDeleteCriteria.SORT_BY.NAME)
        {
            stringquery.append(" order by assets.name");
        }
        else if (assetDeleteCriteria.getSortBy() == AssetDeleteCriteria.SORT_BY.ID)
        {
            stringquery.append(" order by assets.UOI_ID");
        }
        else if (assetDeleteCriteria.getSortBy() == AssetDeleteCriteria.SORT_BY.CONTENT_TYPE)
        {
            stringquery.append(" order by assets.CONTENT_TYPE");
        }
        else if (assetDeleteCriteria.getSortBy() == AssetDeleteCriteria.SORT_BY.DATE_DELETED)
        {
            stringquery.append(" order by assets.DELETION_STATE_DT");
        }
        else if (assetDeleteCriteria.getSortBy() == AssetDeleteCriteria.SORT_BY.DELETE_STATUS)
        {
            stringquery.append(" order by assets.CONTENT_STATE");
        }
        else if (assetDeleteCriteria.getSortBy() == AssetDeleteCriteria.SORT_BY.DELETED_BY)
        {
            stringquery.append(" order by p.FNAME_LNAME");
        }
        
        if (assetDeleteCriteria.getSortOrder() == AssetDeleteCriteria.SORT_ORDER.ASC)
        {
            stringquery.append(" asc");
        }
        else if (assetDeleteCriteria.getSortOrder() == AssetDeleteCriteria.SORT_ORDER.DESC)
        {
            stringquery.append(" desc");
        }
    }

    /**
     * Finds existing assets whose names are in the criteria's name list. SYSTEM boundary searches
     * all AssetEntity rows except shortcuts. FOLDER boundary searches ContainerEntity rows linked
     * through LinkMatrixEntity, either under a root tree (matching tree id and detached flag) or
     * under a given parent id. The name list goes through HibernateUtil's batchable execution. The
     * result is the entities' Asset objects, or null when nothing matches.
     */
    public List<Asset> retrieveDuplicateAssetsBasedOnCriteria(DuplicateCheckRequestCriteria criteria, StorageContext context)
        throws BaseTeamsException
    {
        log.debug(">>retrieveDuplicateAssetsBasedOnCriteria()");
        List<Asset> assets = null;
        Query query = null;
        Session session =  context.getHibernateSession();
        StringBuilder sb = new StringBuilder();
        if (criteria.getBoundary().equals(DuplicateCheckRequestCriteria.BOUNDARY.SYSTEM))
        {
            sb.append("select ae from com.eldanex.server.asset.entity.AssetEntity ae ");
            sb.append("where ae.name in (:assetNameList) and ae.contentType != 'SHORTCUT'"); // exclude shortcuts too
        }
        else if (criteria.getBoundary().equals(DuplicateCheckRequestCriteria.BOUNDARY.FOLDER))
        {
           // DISTINCT, since one container can be reached through more than one link row.
           sb.append("select distinct ae from com.eldanex.server.container.entity.ContainerEntity ae, ");
           sb.append("com.eldanex.server.container.entity.LinkMatrixEntity lm "); 
           if (criteria.getFolderId() instanceof RootIdentifier)
           {
               sb.append("where lm.id.treeIdString = :treeId");
               // The detached parameter's name carries the flag itself, detached_Y or detached_N.
               // The binding below builds the same name from the same flag, so text and binding
               // agree.
               sb.append(" and lm.id.detached = :detached_" + (((RootIdentifier)criteria.getFolderId()).isDetached() ? "Y" : "N"));
               sb.append(" ");
           }
           else
           {
               // Non-root folders match links whose parent is the folder id.
               sb.append("where lm.node.parentId = :partentIdVal  ");
           }
           sb.append("and ae.id = lm.node.childId and ae.name in (:assetNameList)");
        }
       
        query  = session.createQuery(sb.toString());

       
        if (criteria.getBoundary().equals(DuplicateCheckRequestCriteria.BOUNDARY.FOLDER))
        {
           if (criteria.getFolderId() instanceof RootIdentifier)
           {
               query.setParameter("treeId", ((RootIdentifier)criteria.getFolderId()).getTreeId());
               // Binds the boolean detached flag under that flag-specific name.
               query.setParameter("detached_" + (((RootIdentifier)criteria.getFolderId()).isDetached() ? "Y" : "N"),  ((RootIdentifier)criteria.getFolderId()).isDetached());
           }
           else
           {
               // The parent id is bound in its toString() form as :partentIdVal.
               query.setParameter("partentIdVal",criteria.getFolderId().toString());
           }
        }

        List<AssetEntity> entityList = HibernateUtil.executeBatchableQueryWithParamList(query,"assetNameList",criteria.getAssetNameList());
        // Null is returned, not an empty list, when nothing matches.
        if (entityList != null && entityList.size() > 0)
        {
            assets = new ArrayList<Asset>(entityList.size());
            for (AssetEntity entity:entityList)
            {
                assets.add(entity.getAsset());
            }

        }
        log.debug("<<retrieveDuplicateAssetsBasedOnCriteria()");
        return assets;
    }

	/**
	 * Loads, for each of the given assets the session may read, the data an asset expiry event carries:
	 * UOI_ID, LOGICAL_UOI_ID, LATEST_VERSION (Boolean), ASSET_VERSION (Integer) and the name under
	 * "_objectNameKey".
	 */
	public AssetIdMap<Map<String, Object>> loadAssetDataForExpiryEvent(List<AssetIdentifier> assetIds,
			StorageContext context, SecuritySession session) throws BaseTeamsException {
		// A null or empty id list returns an empty map without loading anything. Assets are loaded
		// through retrieveAssetsById, so ids the session may not access come back null and are
		// skipped. Example: asset a1 at version 2, latest, with original a0 and name "x", maps to
		// {UOI_ID: a1, LOGICAL_UOI_ID: a0, LATEST_VERSION: true, ASSET_VERSION: 2, _objectNameKey:
		// x}.
		AssetIdMap<Map<String, Object>> result = new AssetIdMap<Map<String, Object>>();
		if (assetIds == null || assetIds.isEmpty()) {
			return result;
		}
		AssetEntity[] entities = retrieveAssetsById(context, assetIds.toArray(new AssetIdentifier[assetIds.size()]), session);
		if (entities == null) {
			return result;
		}
		for (AssetEntity entity : entities) {
			if (entity == null || entity.getAsset() == null) {
				continue;
			}
			Asset asset = entity.getAsset();
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("UOI_ID", asset.getAssetId().asString());
			// A missing original id is stored as null rather than left out of the map.
			data.put("LOGICAL_UOI_ID", asset.getOriginalAssetId() == null ? null : asset.getOriginalAssetId().asString());
			data.put("LATEST_VERSION", Boolean.valueOf(asset.isLatestVersion()));
			data.put("ASSET_VERSION", Integer.valueOf(asset.getVersion()));
			data.put("_objectNameKey", asset.getName());
			// Keyed by the loaded asset's own id; a requested id that was skipped has no entry.
			result.putAssetIdAndAssociatedObject(asset.getAssetId(), data);
		}
		return result;
	}
}
