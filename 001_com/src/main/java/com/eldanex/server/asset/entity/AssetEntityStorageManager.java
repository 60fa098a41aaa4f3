package com.eldanex.server.asset.entity;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public final class AssetEntityStorageManager implements
	TeamsStorageManager, NamedAssetQueries {

	private static final Log log = LogFactory.getLog(AssetEntityStorageManager.class);
	private static final String RETRIEVE_ASSETS_FROM_RESULT_SET_FOR_POSITIONS = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_FROM_RESULT_SET_FOR_POSITIONS";
	private static final String RETRIEVE_ASSETS_FROM_RESULT_SET_BY_PAGE = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_FROM_RESULT_SET_BY_PAGE";
	private static final String RETRIEVE_ASSETS_BY_ID_QUERY_NAME = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_BY_ID_QUERY";
	private static final String RETRIEVE_VIEWABLE_ASSETS_BY_ID_QUERY_NAME = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_VIEWABLE_ASSETS_BY_ID_QUERY";
	private static final String RETRIEVE_ASSETS_CHECKED_OUT_BY_USER = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_CHECKED_OUT_BY_USER";
	private static final String RESULT_SET_ID_FOR_POSITION_QUERY = new StringBuilder(300)
			.append("select ve.element_id from VIEW_ELEMENTS ve,")
			.append("\nsecurity_policy_permissions spp, security_policy_uois spu, user_group_users ugu")
			.append("\nwhere ve.VIEW_ID=?").append("\nand ve.POSITION = ?")
			.append("\nand spp.sec_policy_id = spu.sec_policy_id and spp.user_group_id = ugu.user_group_id")
			.append("\nand ugu.user_id = ? and spu.uoi_id = ve.ELEMENT_ID").append("\nand spp.ASSET_VIEW_PERM='Y'")
			.toString();
	private static final String RESULT_SET_ID_FOR_POSITION_QUERY_FOR_ADMIN = "select element_id from view_elements where view_id = ? and POSITION = ?";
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
	private static final String GET_DELETED_ASSET_IDS_BY_IDS_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_DELETED_ASSET_IDS_BY_IDS";
	private static final String GET_ALL_IMPORT_TEMPLATE_IDS = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_IMPORT_TEMPLATE_IDS";
	private static final String GET_ASSET_COUNT_BY_CONTENT_TYPE = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ASSET_COUNT_BY_CONTENT_TYPE";
	private static final AssetEntityStorageManager _instance = new AssetEntityStorageManager();

	private AssetEntityStorageManager() {
	}
	
	public final static AssetEntityStorageManager getInstance() {
		return _instance;
	}
	
	private static final int BATCH_SIZE = 999;
	
	/**
	 * Assigns ids and original ids to new entities, saves them in one batch, then optionally
	 * refreshes each from the database. Ids are set before the batch save so the insert needs no
	 * per-row key generation. The same list is updated in place, so callers see the assigned ids
	 * afterwards.
	 */
	public void saveNewAssetEntities(List<AssetEntity> newEntities, StorageContext context,
			boolean refreshAssets) throws BaseTeamsException {
		log.trace(">>saveNewAssetEntities()");
		Session hibernateSession = context.getHibernateSession();
		try {
			boolean info = log.isInfoEnabled();
			ArrayList<Asset> assetList = new ArrayList<Asset>(newEntities.size());
			
			// set ids ahead of time so we can dump the assets to the DB in batch
			Connection conn = null;
			log.debug("Saving assets...");
			for (AssetEntity asset : newEntities) {
				if (asset.getId() == null) {
					if (asset.getAsset().getAssetId() == null) {
						// The JDBC connection is fetched lazily, only when some asset has no id
						// yet; a list whose assets all carry ids never touches it.
						if (conn == null) {
							conn = context.getJDBCConnection();
						}
						asset.getAsset().setAssetId(
								AssetEntityUtil.generateAssetId(conn));
					}
					// Runs whether the id was just generated or was already on the asset, so the
					// entity id always matches the asset id before saving.
					asset.refreshEntityId(); // copy asset id to entity
				}
				// A new asset with no original id becomes the first of its own version chain, with
				// the original id equal to its own id.
				if (asset.getAsset().getOriginalAssetId() == null) {
					asset.getAsset().setOriginalAssetId(
							asset.getAsset().getAssetId());
				}
				// Index i here matches index i in newEntities, which the refresh loop relies on to
				// pair each refreshed asset with its pre-save state.
				assetList.add(asset.getAsset()); // store our own copy so we can reapply to detached asset
			}
			
			HibernateUtil.batchSaveEntities(newEntities, hibernateSession);
			log.debug("Assets saved. Refreshing...");
			
			int size = newEntities.size();
			for (int i = 0; i < size; i++) {
				AssetEntity asset = newEntities.get(i);
				if (info) {
					log.info("Created asset " + asset.getEntityId());
				}
				// Refreshing reloads columns from the database but replaces the asset's in-memory
				// object, so content info, links, metadata, security policies, vocabulary terms
				// and rendition content are copied back from the saved copy. Without that
				// copy-back they would be lost on the returned entity.
				if (refreshAssets) {
					// get an entity fully loaded w/data from the database
					hibernateSession.refresh(asset);
					Asset oldAsset = assetList.get(i);
					Asset refreshedAsset = asset.getAsset();
					refreshedAsset.setAssetContentInfo(oldAsset.getAssetContentInfo());
					refreshedAsset.setLinks(oldAsset.getLinks());
					refreshedAsset.setMetadata(oldAsset.getMetadata());
					refreshedAsset.setSecurityPolicyList(oldAsset.getSecurityPolicyList());
					refreshedAsset.setVocabTermList(oldAsset.getVocabTermList());
					refreshedAsset.setRenditionContent(oldAsset.getRenditionContent());
				}
				// Every saved entity is initialized with a fresh, empty access control descriptor,
				// whether or not it was refreshed.
				initializeAssetEntity(asset, new AccessControlDescriptor());
			}
		} catch (HibernateException he) {
			throw new BaseTeamsException("message.error.import.unable-to-create-asset",
					"Unable to create one or more assets: " + he, he);
		}
        catch (BaseTeamsException e){
        	// Column-too-long errors from SQL Server and Oracle are detected by matching the
        	// cause's message text and reported under a distinct message key. Any other failure
        	// falls through to the generic create error. A cause or message that is null skips the
        	// text match.
        	if (e.getCause() != null && e.getCause().getMessage() != null &&
					e.getCause().getMessage().contains("com.microsoft.sqlserver.jdbc.SQLServerException: String or binary data would be truncated")) {
        		throw new BaseTeamsException("message.error.import.database-field-exceeded", "Unable to create one or more assets: " + e, e);

			}
        	else if (e.getCause() != null && e.getCause().getMessage() != null &&
        			e.getCause().getMessage().contains("ORA-12899: value too large for column")) {
				throw new BaseTeamsException("message.error.import.database-field-exceeded", "Unable to create one or more assets: " + e, e);

			}
			else {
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
		
		log.trace(">>createAssetEntities()");
		if (log.isDebugEnabled()) {
			log.debug("Creating assets for user " + session.getUserId());
		}
		
		// Output order follows input order. Assets that are containers are wrapped as container
		// entities so they are stored as containers.
		ArrayList<AssetEntity> assetList = new ArrayList<AssetEntity>(assets.length);
		for (int i=0; i<assets.length; i++) {
			// containers get a container entity, everything else a plain asset entity
			AssetEntity ae = (assets[i] instanceof Container)
										? new ContainerEntity((Container) assets[i])
										: new AssetEntity(assets[i]);
			assetList.add(ae);
		}
		
		// No refresh is requested, so the returned entities keep exactly the in-memory state of
		// the passed assets plus their new ids.
		saveNewAssetEntities(assetList, context, false);
		log.trace("<<createAssetEntities()");
		return assetList.toArray(new AssetEntity[assetList.size()]);
		
	}

	/**
	 * Runs a named query whose positional string arguments are bound to parameters named "param0",
	 * "param1" and so on. For example, args {"a","b"} bind param0="a" and param1="b". A null args
	 * array binds nothing, so the query must then declare no parameters.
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
			Query query = hibernateSession.getNamedQuery(queryHql);
			if (args != null) {
				boolean debug = log.isDebugEnabled();
				for (int i=0; i<args.length; i++) {
					// The parameter name comes from the array index, so the query's parameter
					// names must start at zero and have no gaps.
					query.setString("param" + i, args[i]);
					if (debug) {
						log.debug("Set parameter " + args[i]);
					}
				}
			}
			// Hibernate failures become a generic database error; other BaseTeamsExceptions pass
			// through unchanged.
			assets = retrieveAssetsWithQuery(query, false, session, context);
		} catch (HibernateException e) {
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
		
		log.trace(">>retrieveAssetsByExecutingNamedQuery(value list)");
		
		// A null parameter name falls back to "valuesList".
		if (valueListParamName == null) {
			valueListParamName = DEFAULT_VALUES_LIST_PARAM_NAME;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Executing named query " + queryHql + " with list param named " + valueListParamName);
			// Only in the log are the values counted from 1, while the single list parameter has
			// no index.
			if (valueList == null || valueList.isEmpty()) {
				log.debug("No args");
			}
			else {
				Iterator <String> values = valueList.iterator();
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
			// An empty or null list is not bound at all. A query that references the list
			// parameter will then fail with an unbound-parameter error, which surfaces as the
			// generic database error.
			if (valueList != null && !valueList.isEmpty()) {
				query.setParameterList(valueListParamName, valueList);
			}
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
		// The cast to String[] picks the positional-argument overload; a bare null would be
		// ambiguous between the array and the List overloads.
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
		// Uses a query name given inline rather than one of the constants, and takes no arguments.
		AssetEntity []assets = retrieveAssetsByExecutingNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_DELETED_ASSETS", context, session);
		log.trace("<<retrieveDeletedAssets()");
		return assets;
	}
	
	/**
	 * Retrieves all assets checked out by the caller
	 */
	public AssetEntity[] retrieveAssetsCheckedOutByUser(SecuritySession session, StorageContext context)
		throws BaseTeamsException {
		
		log.trace(">>retrieveAssetsCheckedOutByUser()");
		Session hibernateSession = context.getHibernateSession();
		
		AssetEntity []assets = null;
		try {
			Query query = hibernateSession.getNamedQuery(RETRIEVE_ASSETS_CHECKED_OUT_BY_USER);
			// Matches against the caller's user id as a string. The session must carry a user id,
			// or this line throws before the query runs.
			query.setString("teamsId", session.getUserId().asString());
			assets = retrieveAssetsWithQuery(query, false, session, context);
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		log.trace("<<retrieveAssetsCheckedOutByUser()");
		return assets;
	}

}
