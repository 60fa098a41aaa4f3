/*
 * Loads, creates, updates and deletes asset entities through the Hibernate session and JDBC
 * connection that each call takes from its StorageContext, and attaches the caller's access
 * control descriptor to every entity it hands back. The class keeps no per-call state, so one
 * eagerly built instance serves all callers. Most reads follow one path: run a query, get
 * descriptors (one shared administrator descriptor, or per-asset descriptors from
 * AssetSecurityStorageManager), drop assets without view permission, attach descriptors, and
 * return an array laid out to match the requested ids or result-set positions, with nulls in the
 * gaps. Result-set methods first map positions in a stored view to asset ids. The bulk unlock and
 * undelete methods count the matching rows, run an update, and turn the two numbers into a result
 * code.
 */
package com.eldanex.server.asset.entity;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetDeleteCriteria;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.security.entity.AssetSecurityStorageManager;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.uoi.entity.UoiEntity;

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
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Singleton responsible for all storage functionality of AssetEntity classes.
 *
 */
public final class AssetEntityStorageManager implements TeamsStorageManager, NamedAssetQueries {
  /**
   * Most log calls below are wrapped in isTraceEnabled or isDebugEnabled checks, so the strings
   * they concatenate are built only when that level is on.
   */
  private final static Log log = LogFactory.getLog(AssetEntityStorageManager.class);

  /** name of query that retrieves assets by providing a set of positions and result set id*/
  private final static String RETRIEVE_ASSETS_FROM_RESULT_SET_FOR_POSITIONS = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_FROM_RESULT_SET_FOR_POSITIONS";

  /** name of query that retrieves assets for a consecutive range of positions in a result set*/
  private final static String RETRIEVE_ASSETS_FROM_RESULT_SET_BY_PAGE = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_FROM_RESULT_SET_BY_PAGE";

  /**
   * The named query behind this name is run through HibernateUtil.retrieveEntitiesById with the
   * list parameter "assetIdList". In exclusive mode it also gets a lock set on the alias "assets",
   * so the query text has to use that alias.
   */
  private final static String RETRIEVE_ASSETS_BY_ID_QUERY_NAME = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_BY_ID_QUERY";

  /**
   * This query is bound with one positional parameter at index 0, the current user's id as a
   * string.
   */
  private final static String RETRIEVE_ASSETS_CHECKED_OUT_BY_USER = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSETS_CHECKED_OUT_BY_USER";

  /**
   * The parameters are 1 = view id, 2 = position and 3 = user id. A row comes back only when a
   * policy covering the element grants ASSET_VIEW_PERM 'Y' to a group the user belongs to, so
   * positions the user cannot view yield no row. Only the first row's element id is read.
   */
  private final static String RESULT_SET_ID_FOR_POSITION_QUERY =
      new StringBuilder(300).append("select ve.element_id from VIEW_ELEMENTS ve,")
      .append("\nsecurity_policy_permissions spp, security_policy_uois spu, user_group_users ugu")
      .append("\nwhere ve.VIEW_ID=?").append("\nand ve.POSITION = ?")
      .append("\nand spp.sec_policy_id = spu.sec_policy_id and spp.user_group_id = ugu.user_group_id")
      .append("\nand ugu.user_id = ? and spu.uoi_id = ve.ELEMENT_ID")
      .append("\nand spp.ASSET_VIEW_PERM='Y'")
      .toString();

  /**
   * Used for system administrators: it has no permission joins and takes only the view id and the
   * position, so parameter 3 must not be bound when this text is prepared.
   */
  private final static String RESULT_SET_ID_FOR_POSITION_QUERY_FOR_ADMIN =
    "select element_id from view_elements where view_id = ? and POSITION = ?";

  /**
   * Used as the list parameter name when a caller of the list-based named-query method passes null
   * for it.
   */
  private final static String DEFAULT_VALUES_LIST_PARAM_NAME = "valuesList";

  /** name of query that retrieves highest version number for an asset*/
  private final static String GET_HIGHEST_VERSION_NUMBER_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_HIGHEST_VERSION_NUMBER_QUERY";

  /** name of query that retrieves all versions for asset*/
  private final static String GET_ALL_VERSIONS_QUERY = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VERSIONS_QUERY";

  /** name of query that retrieves if asset is selectively deleted*/
  private final static String RETRIEVE_SEL_DELETED_ASSETS = "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_SEL_DELETED_ASSETS";

  /**
   * Run with the named parameters "viewId" (result set id) and "idList" (asset ids as strings).
   * Its rows are returned directly as a List of Integer positions.
   */
  private final static String RETRIEVE_ASSET_POSITIONS_BY_ID_QUERY =
    "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSET_POSITIONS_BY_ID_QUERY";

  /**Find the model links for the list of assets specified */
  private final static String ASSET_METADATA_MODEL_LIST_DISTINCT =
    "com.eldanex.server.asset.entity.AssetEntityStorageManager.ASSET_METADATA_MODEL_LIST_DISTINCT";

  /** Query to retireve asset Id from master object Id*/
  private final static String GET_ASSET_ID_FROM_MASTER_OBJECT_ID = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ASSET_ID_FROM_MASTER_OBJECT_ID";

  /** Query to retireve asset  from preview object Id*/
  private final static String GET_ASSET_FROM_PREVIEW_OBJECT_ID = "com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ASSET_FROM_PREVIEW_OBJECT_ID";

  /**
   * The admin and non-admin forms both receive the same six named parameters in unlockAllAssets:
   * asset and content state, the state user ids and the last-update dates.
   */
  private final static String UPDATE_ASSET_STATE_ADMIN="com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_METADATA_STATE_ADMIN";

  private final static String UPDATE_ASSET_STATE_NON_ADMIN="com.eldanex.server.asset.entity.AssetEntityStorageManager.UPDATE_ASSET_METADATA_STATE_NON_ADMIN";

  /**
   * The admin and non-admin forms are both bound in undeleteAllAssets with "stateToSet",
   * "contentStateUserId" and "contentStateLastUpdateDate".
   */
  private final static String UNDELETE_ASSET_CONTENT_STATE_ADMIN = "com.eldanex.server.asset.entity.AssetEntityStorageManager.UNDELETE_ASSET_CONTENT_STATE_ADMIN";

  private final static String UNDELETE_ASSET_CONTENT_STATE_NON_ADMIN = "com.eldanex.server.asset.entity.AssetEntityStorageManager.UNDELETE_ASSET_CONTENT_STATE_NON_ADMIN";
	
  private final static String RETRIEVE_DELETED_ALL_ASSETS_FOR_ADMIN = 
 		  "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_DELETED_ALL_ASSETS_FOR_ADMIN";
  
  private final static String RETRIEVE_DELETED_PERMITTED_ASSETS_FOR_NON_ADMIN = 
 		  "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_DELETED_PERMITTED_ASSETS_FOR_NON_ADMIN";
  
  private final static String RETRIEVE_COUNT_DELETED_ALL_ASSETS_FOR_ADMIN = 
 		  "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_COUNT_DELETED_ALL_ASSETS_FOR_ADMIN";
  
  private final static String RETRIEVE_COUNT_DELETED_PERMITTED_ASSETS_FOR_NON_ADMIN = 
 		  "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_COUNT_DELETED_PERMITTED_ASSETS_FOR_NON_ADMIN";

  /**
   * Built when the class loads. The class has no mutable instance fields, so sharing this one
   * object across threads relies on each call using its own StorageContext.
   */
  private final static AssetEntityStorageManager _instance = new AssetEntityStorageManager();

  /**
   * The private constructor means getInstance is the only way to get an instance.
   */
  private AssetEntityStorageManager() {//empty for singleton impl
  }

  public final static AssetEntityStorageManager getInstance() {
    return _instance;
  }

  /**
   * Assigns missing ids, saves the whole list in one batch, optionally refreshes each entity from
   * the database, and then attaches a descriptor to each one. The list is read by index after the
   * save, so its order must not change during the call.
   */
  public void saveNewAssetEntities(List<AssetEntity> newEntities,
      StorageContext context, boolean refreshAssets) throws BaseTeamsException {
    if (log.isTraceEnabled()) {
      log.trace(">>saveNewAssetEntities()");
    }
    Session hibernateSession = context.getHibernateSession();
    try {
      final boolean info = log.isInfoEnabled();

      //keep references to the original assets
      ArrayList<Asset> assetList = new ArrayList<Asset>(newEntities.size());
      // The JDBC connection is only needed to generate asset ids, so it is fetched lazily the
      // first time an asset lacks one. For example, 3 entities of which 2 have no asset id lead to
      // one getJDBCConnection call and two generated ids.
      Connection conn = null;
      log.debug("Saving assets...");
      for (AssetEntity asset : newEntities) {
        //create/set ids//
        if (asset.getId() == null) {
          // An existing asset id is kept. Only entities with no id and no asset id get a generated
          // one.
          if (asset.getAsset().getAssetId() == null) { //create asset ids
            if (conn == null) {//only get this once
              conn = context.getJDBCConnection();
            }
            asset.getAsset().setAssetId(AssetEntityUtil.generateAssetId(conn));
          }
          // This runs only after the asset id is known to be non-null, so whatever the entity
          // works out from it sees the final asset id.
          asset.refreshEntityId();
        }
        // An asset with no original asset id becomes its own original, which gives version lookups
        // by original asset id (see getHighestVersionNumberForAsset) a value to match.
        if (asset.getAsset().getOriginalAssetId() == null) {
          asset.getAsset().setOriginalAssetId(asset.getAsset().getAssetId());
        }
        // Index i here lines up with index i of newEntities. The refresh loop relies on this to
        // copy fields back from the pre-save Asset objects.
        assetList.add(asset.getAsset());
      }

      // The batch save has to come before the refresh loop, because refresh reloads rows that must
      // already exist.
      HibernateUtil.batchSaveEntities(newEntities, hibernateSession);
      log.debug("Assets saved. Refreshing...");
      final int size = newEntities.size();
      for (int i = 0; i < size; i++) {
        AssetEntity asset = newEntities.get(i);
        if (info) {
          log.info("Created asset " + asset.getEntityId());
        }
        if (refreshAssets) {
          hibernateSession.refresh(asset);
          //fields such as Asset content info are not annotated to be loaded together,
          //since they're not used very often. however, we'll require same objects
          //when we create the AssetEntity otherwise we'd have to perform a database
          //hit to retrieve them.
          Asset oldAsset = assetList.get(i);
          // After refresh, getAsset may return a different object from the one saved. The six
          // collections below are taken from the saved object at the same index, so callers keep
          // the data they supplied without another query.
          Asset refreshedAsset = asset.getAsset();
          refreshedAsset.setAssetContentInfo(oldAsset.getAssetContentInfo());
          refreshedAsset.setLinks(oldAsset.getLinks());
          refreshedAsset.setMetadata(oldAsset.getMetadata());
          refreshedAsset.setSecurityPolicyList(oldAsset.getSecurityPolicyList());
          refreshedAsset.setVocabTermList(oldAsset.getVocabTermList());
          refreshedAsset.setRenditionContent(oldAsset.getRenditionContent());

        }

        // Each new entity, refreshed or not, gets a newly constructed descriptor rather than one
        // loaded for the current user.
        initializeAssetEntity(asset, new AccessControlDescriptor());
      }
    } catch(HibernateException he) {
      // Hibernate failures during the save or refresh are reported under the generic
      // unable-to-create message key, with the original exception as the cause.
      throw new BaseTeamsException("message.error.import.unable-to-create-asset", "Unable to create one or more assets: " + he, he);
    }catch (BaseTeamsException bte) {
    	// The cause and its message are both null-checked before matching. A cause message
    	// reporting truncated string or binary data (SQL Server) or a value too large for a column
    	// (Oracle) is remapped to the database-field-exceeded key, so callers can tell over-long
    	// values from other failures.
    	if(bte.getCause() != null && bte.getCause().getMessage() != null && 
    		bte.getCause().getMessage().contains("com.microsoft.sqlserver.jdbc.SQLServerException: String or binary data would be truncated")) {    		
    		throw new BaseTeamsException("message.error.import.database-field-exceeded", "Unable to create one or more assets: " + bte, bte);
    	}
    	
    	if(bte.getCause() != null && bte.getCause().getMessage() != null
				&& bte.getCause().getMessage()
				.contains("ORA-12899: value too large for column")) {
			throw new BaseTeamsException("message.error.import.database-field-exceeded", "Unable to create one or more assets: " + bte, bte);			
		}
    	
    	// Any other BaseTeamsException, including one with no cause, is rewrapped under the
    	// generic unable-to-create key.
    	throw new BaseTeamsException("message.error.import.unable-to-create-asset", "Unable to create one or more assets: " + bte, bte);
    }

    if (log.isTraceEnabled()) {
      log.trace("<<saveNewAssetEntities()");
    }
  }

  /**
   * Wraps each Asset in an entity and saves them all in one batch. The returned array keeps the
   * input order, index for index.
   */
  public AssetEntity[] createAssetEntities(Asset[] assets, StorageContext context, SecuritySession session) throws BaseTeamsException {
    if (log.isTraceEnabled()) {
      log.trace(">>createAssetEntities()");
    }

    if (log.isDebugEnabled()) {
      log.debug("Creating assets for user " + session.getUserId());
    }

    ArrayList<AssetEntity> assetList = new ArrayList<AssetEntity>(assets.length);

    for (int i = 0; i < assets.length; i++) {
      // Containers need the ContainerEntity subtype so they persist as containers. Everything else
      // becomes a plain AssetEntity.
      AssetEntity ae = (assets[i] instanceof Container) ? new ContainerEntity((Container) assets[i]):new AssetEntity(assets[i]);
      assetList.add(ae);
    }
    // With refreshAssets false, each entity keeps the Asset objects the caller passed in rather
    // than reloaded copies.
    saveNewAssetEntities(assetList, context, false);

    if (log.isTraceEnabled()) {
      log.trace("<<createAssetEntities()");
    }

    return assetList.toArray(new AssetEntity[assetList.size()]);
  }

  ////////////////////////RETRIEVE METHODS//////////////////////////////////////

  /**
   * Retrieves an array of assets that match the named query.
   * @param queryName String the name of the query to be executed
   * @param args String[] array containing a list of arguments to be added as
   * Strings to the query (i.e. arg at index 0 will match ?0, etc.)
   * @param session representation of user session
   * @exception BaseTeamsException if query could not be executed
   * @return AssetEntity[]
   */
  public AssetEntity[] retrieveAssetsByExecutingNamedQuery(String queryName, String[] args, StorageContext context, SecuritySession session) throws BaseTeamsException {
    if (log.isTraceEnabled()) {
      log.trace(">>retrieveAssetsByExecutingNamedQuery()");
    }
    if (log.isDebugEnabled()) {
      log.debug("Executing named query " + queryName);
      if (args == null) {
        log.debug("No args");
      } else {
        for (int i = 0; i < args.length; i++) {
          log.debug("Arg " + i + ":" + args[i]);
        }
      }
    }
    // Binds any args and runs the query through retrieveAssetsWithQuery, which drops assets the
    // user cannot view and compacts out the resulting nulls. The result can therefore be shorter
    // than the row count.
    Session hibernateSession = context.getHibernateSession();
    AssetEntity[] assets = null;
    try {
      Query query = hibernateSession.getNamedQuery(queryName);
      //apply args
      if (args != null) {
        boolean debug = log.isDebugEnabled();
        for (int i = 0; i < args.length; i++) {
          // Parameters are bound by position as strings: args[0] goes to parameter 0, and so on. A
          // query parameter of another type therefore has to accept a string binding.
          query.setString(i, args[i]);
          if (debug) {
            log.debug("Set parameter " + args[i]);
          }
        }
      }
      assets = retrieveAssetsWithQuery(query, false, session, context);
    } catch (HibernateException e) {
      throw new BaseTeamsException("message.error.default", "database error", e);
    }

    if (log.isTraceEnabled()) {
      log.trace("<<retrieveAssetsByExecutingNamedQuery()");
    }
    return assets;
  }

  /**
   * Convenience method that takes a list of arguments to be added to a query
   * using the given parameter name, or valuesList if none is given
   * @param queryName String
   * @param valueList List
   * @param context StorageContext
   * @param session SecuritySession
   * @throws BaseTeamsException
   * @return AssetEntity[]
   */
  public AssetEntity[] retrieveAssetsByExecutingNamedQuery(String queryName, List<String> valueList, String valueListParamName, StorageContext context, SecuritySession session) throws BaseTeamsException {
    if (log.isTraceEnabled()) {
      log.trace(">>retrieveAssetsByExecutingNamedQuery(value list)");
    }
    // Lets callers pass null and fall back to the parameter name "valuesList".
    if (valueListParamName == null) {
      valueListParamName = DEFAULT_VALUES_LIST_PARAM_NAME;
    }
    if (log.isDebugEnabled()) {
      log.debug("Executing named query " + queryName + " with list param named " + valueListParamName);
      if (valueList == null || valueList.isEmpty()) {
        log.debug("No args");
      } else {
        Iterator<String> values = valueList.iterator();
        int i = 1;
        while (values.hasNext()) {
          log.debug("Arg " + i++ + ":" + values.next());
        }
      }
    }
    Session hibernateSession = context.getHibernateSession();
    AssetEntity[] assets = null;
    try {
      Query query = hibernateSession.getNamedQuery(queryName);
      //apply args
      if (valueList != null && !valueList.isEmpty()) {
        // With a null or empty list nothing is bound. The named query then has to run without that
        // parameter, otherwise Hibernate reports an unset parameter.
        query.setParameterList(valueListParamName, valueList);
      }
      assets = retrieveAssetsWithQuery(query, false, session, context);
    } catch (HibernateException e) {
      throw new BaseTeamsException("message.error.default", "database error", e);
    }

    if (log.isTraceEnabled()) {
      log.trace("<<retrieveAssetsByExecutingNamedQuery(value list)");
    }
    return assets;
  }


  /**
   * Retrieves an array of assets that match the named query.
   * @param queryName String the name of the query to be executed
   * @param session representation of user session
   * @exception BaseTeamsException if query could not be executed
   * @return AssetEntity[]
   */
  public AssetEntity[] retrieveAssetsByExecutingNamedQuery(String queryName, StorageContext context, SecuritySession session) throws BaseTeamsException {
    // Passes no args, so the named query runs with nothing bound.
    return retrieveAssetsByExecutingNamedQuery(queryName, (String[]) null, context, session);
  }

  /**
   * Uses the pre-built query for retrieving all deleted assets for the user.
   * @param session representation of user session
   * @exception BaseTeamsException if query could not be executed
   * @return AssetEntity[]
   */
  public AssetEntity[] retrieveDeletedAssets(SecuritySession session, StorageContext context) throws BaseTeamsException {
    if (log.isTraceEnabled()) {
      log.trace(">>retrieveDeletedAssets()");
    }
    // The rows still go through the view-permission filter, so the result holds only deleted
    // assets the user may view, with no null gaps.
    AssetEntity[] assets = retrieveAssetsByExecutingNamedQuery(
        "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_DELETED_ASSETS", context, session);

    if (log.isTraceEnabled()) {
      log.trace("<<retrieveDeletedAssets()");
    }
    return assets;
  }

  public AssetEntity[] retrieveAssetsCheckedOutByUser(SecuritySession session, StorageContext context) throws BaseTeamsException {
    if (log.isTraceEnabled()) {
      log.trace(">>retrieveAssetsCheckedOutByUser()");
    }

    Session hibernateSession = context.getHibernateSession();
    AssetEntity[] assets = null;
    try {
      Query query = hibernateSession.getNamedQuery(RETRIEVE_ASSETS_CHECKED_OUT_BY_USER);
      // The session's user id is bound at position 0, so the named query selects rows for the
      // calling user only.
      query.setString(0, session.getUserId().asString());
      assets = retrieveAssetsWithQuery(query, false, session, context);
    } catch (HibernateException e) {
      throw new BaseTeamsException("message.error.default", "database error", e);
    }

    if (log.isTraceEnabled()) {
      log.trace("<<retrieveAssetsCheckedOutByUser()");
    }
    return assets;
  }

  /**
   * Executes a query that has been created, ensures that it is secure.
   * @param query Query
   * @param context StorageContext
   * @param session SecuritySession
   * @throws BaseTeamsException
   * @return AssetEntity[]
   */
  private AssetEntity[] retrieveAssetsWithQuery(Query query, boolean returnNulls,
      SecuritySession session, StorageContext context) throws HibernateException,
  BaseTeamsException {
    if (log.isTraceEnabled()) {
      log.trace(">>retrieveAssetsWithQuery()");
    }
    List assetList;
    AssetEntity[] assets;

    log.debug("Performing query...");
    // The rows are cast without checking, so the named query must return AssetEntity rows. Other
    // row types fail later, when ids are read from them.
    assetList = (List<AssetEntity>) query.list();
    log.debug("Query complete.");
    // Assets the user may not view come back as null at their index. Kept assets get their
    // descriptor attached.
    assets = buildFilteredAndInitializedAssetEntityArray(assetList, context,
        session);
    // All callers in this class pass false, so nulls for filtered assets are removed and the array
    // shrinks.
    if (!returnNulls) {
      log.debug("Evaluating nulls...");
      // The first pass only looks for a null, so no new array is allocated when nothing was
      // filtered out.
      boolean hasNulls = false;
      for (int i = 0; i < assets.length; i++) {
        if (assets[i] == null) {
          hasNulls = true;
          break;
        }
      }
      if (hasNulls) {
        log.debug("Array had nulls.");
        ArrayList nonNullList = new ArrayList(assets.length);
        for (int i = 0; i < assets.length; i++) {
          if (assets[i] != null) {
            nonNullList.add(assets[i]);
          }
        }
        // For example, [A, null, C] becomes [A, C]. The order of the remaining assets is kept.
        assets = (AssetEntity[]) nonNullList.toArray(new AssetEntity[nonNullList.size()]);
      }
    }

    if (log.isTraceEnabled()) {
      log.trace("<<retrieveAssetsWithQuery()");
    }
    return assets;
  }

  /**
   * Convenience wrapper around array-based method.
   * @param assetId AssetIdentifier
   * @param context StorageContext
   * @param session SecuritySession
   * @throws BaseTeamsException
   * @return AssetEntity
   */
  public AssetEntity retrieveAssetById(StorageContext context,
      AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException {
    // This public form never takes a database lock. Only the private overload can request
    // exclusive access.
    return retrieveAssetById(context, assetId, session, false);
  }

  /**
   * Loads a single asset, optionally locking it for exclusive access.
   */
  private AssetEntity retrieveAssetById(
      StorageContext context, AssetIdentifier assetId,
      SecuritySession session, boolean forExclusiveAccess) throws
      BaseTeamsException {
    if (log.isDebugEnabled()) {
      log.debug(">>retrieveAssetById() for asset " + assetId + " excl? " +
          forExclusiveAccess);
    }

    AssetEntity asset = null;

    AccessControlDescriptor acd;
    // Administrators share one administrator descriptor. Other users get a descriptor computed for
    // this asset.
    if (session.isSystemAdministrator()) {
      log.debug("User is an administrator");
      acd = AssetSecurityStorageManager.getInstance().getAdministratorDescriptor();
    } else {
      log.debug("User is not an administrator - loading access descriptor");
      acd = AssetSecurityStorageManager.getInstance().retrieveAccessControlDescriptorForAsset(assetId, session, context);
    }

    // A null descriptor is taken to mean no access: the asset is not loaded, null is returned, and
    // a warning is logged.
    if (acd != null) {
      try {
        Session hibernateSession = context.getHibernateSession();
        // LockMode.UPGRADE makes Hibernate take a row lock when it loads (typically SELECT ... FOR
        // UPDATE), which is held until the surrounding transaction ends.
        if (forExclusiveAccess) {
          log.debug("Set exclusive access mode");
          // The lookup uses the UoiEntity mapping with the id string and casts the result, so the
          // loaded row must map to an AssetEntity or a subclass.
          asset = (AssetEntity) hibernateSession.get(UoiEntity.class,
                                           assetId.asString(), LockMode.UPGRADE);

        } else {
          asset = (AssetEntity) hibernateSession.get(UoiEntity.class,
                                                     assetId.asString());
        }

        // A missing row gives null from get, and no descriptor is attached. Only loaded entities
        // are initialized.
        if (asset != null) {
          log.debug("Asset loaded");
          initializeAssetEntity(asset, acd);
        } else {
          log.debug("No asset found.");
        }
      } catch (ObjectNotFoundException oe) {
        // A missing object reported through ObjectNotFoundException is logged and turned into a
        // null result instead of an error.
        log.warn(new StringBuilder("Unable to load asset with id ").
            append(assetId).append(':').append(oe).toString());
        asset = null;
      } catch (HibernateException e) {
        throw new BaseTeamsException("message.error.default", "database error", e);
      }
    } else if(log.isWarnEnabled()){
      log.warn("User ["+session.getUserId()+
               "] has no access to asset ["+assetId+
               "] (Asset Control Descriptor was null). Asset was not loaded.");
    }

    log.debug("<<retrieveAssetById()");
    return asset;
  }

  /**
   * Retrieves the assets that match the provided asset Identifiers. Note that this
   * method builds the array with potentially many nulls within it, since their ids
   * would not appear within the loaded assets. For single asset retrievals, use the
   * single-asset method instead.
   * Also, if the current user is an administrator, we do not apply security.
   * @param session representation of user session
   * @exception BaseTeamsException if query could not be executed
   * @return AssetEntity[] an array containing all loaded assets. Note that
   * only assets to which the user has Asset View Permission will be loaded,
   * and that the array may contain many nulls, since the loaded assets
   * are placed into the array in the same order specified in the passed ids array.
   */
  public AssetEntity[] retrieveAssetsById(StorageContext context, AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException {
    // The result is laid out like assetIds: index i holds the entity for assetIds[i], or null if
    // it was missing or not viewable.
    return retrieveAssetsById(context, assetIds, session, false);
  }

  /**
   * Returns the Asset Controlled Descriptor for the given assetIds and user session.
   * @param assetIds Asset identifiers
   * @param session user session information
   * @throws BaseTeamsException
   * @return AssetIdMap
   */
  public AssetIdMap getAssetSecDescriptorMap(AssetIdentifier[] assetIds, SecuritySession session, StorageContext context) throws BaseTeamsException {
    log.debug(">>getAssetSecDescriptorMap()");
    AssetIdMap assetSecDescriptorMap;

    // An administrator gets the same administrator descriptor for every id, with no per-asset
    // lookup.
    if (session.isSystemAdministrator()) {
      log.debug("User is an administrator");
      assetSecDescriptorMap = new AssetIdMap(assetIds.length);
      AccessControlDescriptor adminAccessControlDescriptor = AssetSecurityStorageManager.getInstance().getAdministratorDescriptor();
      for (int i = 0; i < assetIds.length; i++) {
        assetSecDescriptorMap.putAssetIdAndAssociatedObject(assetIds[i], adminAccessControlDescriptor);
      }
    } else {
      log.debug("User is not an administrator - loading access descriptor");
      // For other users the whole id array goes to the security manager in one call, which returns
      // a map from asset id to descriptor.
      assetSecDescriptorMap = AssetSecurityStorageManager.getInstance().retrieveAccessControlDescriptorsForAssets(assetIds, session, context);
    }
    log.debug("<<getAssetSecDescriptorMap()");
    return assetSecDescriptorMap;
  }

  private AssetEntity[] retrieveAssetsById(StorageContext context,
                                           AssetIdentifier[] assetIds,
                                           SecuritySession session,
                                           boolean exclusiveAccess) throws
      BaseTeamsException {
    if (log.isDebugEnabled()) {
      log.debug(">>retrieveAssetsById()");
      log.debug("Retrieving assets for ids:");
      for (int i = 0; i < assetIds.length; i++) {
        log.debug("Asset " + i + ":" + assetIds[i]);
      }
    }

    AssetEntity[] assets = null;

    // A single id goes to the single-asset path, which checks one descriptor and can lock with
    // get. The result is still a one-element array, null if not found or not permitted.
    if (assetIds.length == 1) {
      //if only one asset, then create a singular array, then call the
      //single-asset method.
      assets = new AssetEntity[1];
      assets[0] = retrieveAssetById(context, assetIds[0], session,
                                    exclusiveAccess);
    } else {
      log.debug("Multiple assets");
      //get descriptors
      AssetIdMap assetSecDescriptorMap = getAssetSecDescriptorMap(assetIds, session, context);

      // For an empty assetIds array this branch runs, finds no ids to fetch, and returns a
      // zero-length array.
      AssetIdentifier[] filteredIds;
      //if administrator, do not apply a security - if not, filter assets
      if (session.isSystemAdministrator()) {
        log.debug("User is an administrator");
        filteredIds = assetIds;
      } else {
        log.debug("User is not an administrator - filtering assets based on access permissions");
        // The filtered ids come from a HashSet, so their order is lost. That is why the results
        // are later laid out again by the original assetIds.
        Set filterSet = buildFilteredIdSet(assetIds, assetSecDescriptorMap);
        filteredIds = (AssetIdentifier[]) filterSet.toArray(new AssetIdentifier[filterSet.size()]);
      }

      // When no id survives the filter, the database is not queried and an all-null array the size
      // of the request is returned.
      if (filteredIds.length > 0) {
        try {
          Session s = context.getHibernateSession();
          Query q = s.getNamedQuery(RETRIEVE_ASSETS_BY_ID_QUERY_NAME);
          if (exclusiveAccess) {
            log.debug("Set exclusive access mode");
            // The lock is set on the query alias "assets", so every row this query loads is locked
            // until the transaction ends.
            q.setLockMode("assets", LockMode.UPGRADE);
          }
          // Only permitted ids are sent to the query, so rows for filtered-out ids are never
          // loaded.
          Collection results = HibernateUtil.retrieveEntitiesById(filteredIds,q,"assetIdList");
          log.debug("Query complete.");

          // The array is built from the unfiltered assetIds, so filtered or missing ids stay null
          // at their index. For example, ids [a, b, c] where b is not viewable and rows come back
          // as c, a give [A, null, C].
          if (results.size() > 0) {
            //build array - this is necessary, since the results may not be
            //in the proper order
            assets = buildOrderedArrayFromList(results, assetIds);
            //call filter and initialize method.
            initializeAssetEntities(assets, assetSecDescriptorMap);
          } else {
            log.info("No assets found.");
            // No rows were found, so the same all-null array as for an empty filter is returned.
            assets = new AssetEntity[assetIds.length];
          }
        } catch (HibernateException e) {
          throw new BaseTeamsException("message.error.default", "database error", e);
        }
      } else {
        log.debug("User had no access to any of the specified assets.");
        assets = new AssetEntity[assetIds.length];
      }
    }

    log.debug("<<retrieveAssetsWithId()");
    return assets;
  }

  /**
   * loads the asset entities into the ordered array in the same indicies, where the
   * asset id at index x of the assetIdList is loaded into the AssetEntity array
   * at index x.
   * @param assetEntityList List of AssetEntity objects
   * @param orderedIdList AssetIdentifier[]
   */
  private AssetEntity[] buildOrderedArrayFromList(Collection assetEntityList,
      AssetIdentifier[] orderedIdList) {
    log.debug(">>buildOrderedArrayFromList()");
    // The array is sized to the id list, not to the entity collection. Ids without a loaded entity
    // stay null, and extra entities are ignored.
    AssetEntity[] ret = new AssetEntity[orderedIdList.length];

    //create map of ids to entities
    HashMap idToEntityMap = new HashMap(assetEntityList.size());
    Iterator entities = assetEntityList.iterator();
    while (entities.hasNext()) {
      AssetEntity a = (AssetEntity) entities.next();
      // Entities are keyed by asset id, so lookups depend on AssetIdentifier equality. If two
      // entities share an id, the later one wins. An id repeated in orderedIdList gets the same
      // entity at each of its indexes.
      idToEntityMap.put(a.getAsset().getAssetId(), a);
    }

    //place in the ordered array
    for (int i = 0; i < orderedIdList.length; i++) {
      //get the associated asset entity
      ret[i] = (AssetEntity) idToEntityMap.get(orderedIdList[i]);
    }
    log.debug("<<buildOrderedArrayFromList()");
    return ret;
  }

  /**
   * initiailizes an AssetEntity by setting the access descriptor appropriately.
   * @param entity AssetEntity object to be initialized
   * @param descriptor AccessControlDescriptor
   */
  private void initializeAssetEntity(AssetEntity entity, AccessControlDescriptor descriptor) {
    if (log.isDebugEnabled()) {
      log.debug("::initializeAssetEntity(" + entity.getEntityId() + ")");
    }
    // Initializing here means only attaching the descriptor to the wrapped Asset. The entity is
    // not reloaded or changed in any other way.
    entity.getAsset().setAccessControlDescriptor(descriptor);
  }

  /**
   * Builds a set containing the ids that the user has view permission on.
   * @param unfilteredIds AssetIdentifier[] unfiltered ids
   * @param assetSecDescriptorMap AssetIdMap
   */
  private Set buildFilteredIdSet(AssetIdentifier[] unfilteredIds,
      AssetIdMap assetSecDescriptorMap) {
    log.trace(">>buildFilteredIdSet()");

    // A HashSet means callers get ids in no particular order and without duplicates.
    HashSet<AssetIdentifier> filterSet = new HashSet<AssetIdentifier>();


    if (log.isDebugEnabled()) {
      log.debug("Ids before filtering: " + filterSet + "; ids with descriptors: " +
          assetSecDescriptorMap.getAssetIdSet());
    }

    // The ids are taken from the descriptor map, not from unfilteredIds, so an id with no entry in
    // the map never reaches the result.
    for (AssetIdentifier id : assetSecDescriptorMap.getAssetIds()) {

      AccessControlDescriptor acd = (AccessControlDescriptor) assetSecDescriptorMap.
          getAssociatedObjectForAssetId(id);

      // Only the asset view permission decides membership. Other permissions in the descriptor are
      // ignored here.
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
   * Places each asset access descriptor into the appropriate asset object.
   */
  private void initializeAssetEntities(AssetEntity[] entities,
                                      AssetIdMap assetSecDescriptorMap) {
    if(log.isTraceEnabled()){
      log.trace(">>initializeAssetEntities()");
    }
    // Null slots, from missing or filtered assets, are skipped, so arrays with gaps are safe to
    // pass.
    for (int i = 0; i < entities.length; i++) {
      if (entities[i] != null) {
        // Each descriptor is looked up by the entity's own asset id, so the array order does not
        // affect which descriptor an entity receives.
        initializeAssetEntity(entities[i], (AccessControlDescriptor)assetSecDescriptorMap.getAssociatedObjectForAssetId(entities[i].getAsset().getAssetId()));
      }
    }
  }

  //////////////////////RESULT SET RETRIEVAL METHODS///////////////////////////

  /**
   * Retrieves the asset ids found at the given positions of a result set.
   * @param resultSetId int
   * @param positions int[]
   * @param context StorageContext
   * @param session SecuritySession
   * @throws BaseTeamsException
   * @return AssetIdentifier[]
   */
  public AssetIdentifier[] retrieveAssetIdsFromResultSetForPositions(int resultSetId, int[] positions, StorageContext context, SecuritySession session) throws BaseTeamsException {
    if (log.isTraceEnabled()) {
      log.trace(">>retrieveAssetIdsFromResultSetForPositions()");
    }
    PreparedStatement ps = null;
    ResultSet rs = null;
    // ids[i] corresponds to positions[i]. A position with no visible element stays null.
    AssetIdentifier[] ids = new AssetIdentifier[positions.length];

    try {
      boolean debug = log.isDebugEnabled();

      // The choice of SQL decides security: the admin text has no permission joins, while the
      // other text returns a row only when the user has view permission on that element.
      if (session.isSystemAdministrator()) {
        if (debug) {
          log.debug("Executing SQL " + RESULT_SET_ID_FOR_POSITION_QUERY_FOR_ADMIN);
        }
        ps = context.getJDBCConnection().prepareStatement(RESULT_SET_ID_FOR_POSITION_QUERY_FOR_ADMIN);
      } else {
        if (debug) {
          log.debug("Executing SQL " + RESULT_SET_ID_FOR_POSITION_QUERY);
        }
        ps = context.getJDBCConnection().prepareStatement(RESULT_SET_ID_FOR_POSITION_QUERY);
        // Parameter 3 exists only in the non-admin SQL, which is why it is bound only in this
        // branch.
        ps.setString(3, session.getUserId().asString());//assume only one userid within userid index
      }

      // The view id is bound once. JDBC keeps a parameter's value across executions until it is
      // reset, so only the position changes inside the loop.
      ps.setInt(1, resultSetId);
      for (int i = 0; i < positions.length; i++) {
        // One query runs per position on the same prepared statement. For example, positions {10,
        // 11} lead to two executions with parameter 2 set to 10 and then 11.
        ps.setInt(2, positions[i]);
        if (debug) {
          log.debug("Params:" + resultSetId + "," + positions[i] + "," + session.getUserId());
        }
        rs = ps.executeQuery();
        // Only the first row is read. If several policies grant view permission, the element id
        // repeats and the extra rows are ignored.
        if (rs.next()) {
          ids[i] = new AssetIdentifier(rs.getString(1));
          if (debug) {
            log.debug("Got asset id " + ids[i] + " for position " + positions[i]);
          }
        } else if (debug) {
          log.debug("No asset found at position " + positions[i]);
        }

        // The result set is closed and nulled on each pass, so the finally block only closes one
        // left open by an exception in the middle of the loop.
        rs.close();
        rs = null;
      }


    } catch (SQLException e) {
      // SQL failures become a BaseTeamsException with the generic message key. The finally block
      // still closes the statement.
      throw new BaseTeamsException("message.error.default", "database error", e);
    } finally {
      // An error while closing is only logged, so it cannot hide the result or an exception
      // already being thrown.
      try {
        if (rs != null) {
          rs.close();
        }
        if (ps != null) {
          ps.close();
        }
      } catch (SQLException e1) {//minor SQLException in closing; log it.
        String msg = new StringBuilder("SQLException while closing statement:").append(e1).toString();
        log.warn(msg, e1);
      }
    }
    if (log.isTraceEnabled()) {
      log.trace("<<retrieveAssetIdsFromResultSetForPositions()");
    }
    return ids;
  }

  /**
   * Retrieves the asset ids for a consecutive range of positions in a result set.
   * @param resultSetId int the result set id
   * @param startPosition int the starting position of the first result
   * @param endPosition int the ending position of the last result
   * @param context StorageContext
   * @param session SecuritySession
   * @throws BaseTeamsException
   * @return AssetIdentifier[] the asset ids retrieved
   */
  public AssetIdentifier[] retrieveAssetIdsByPositionInResultSet(
      int resultSetId, int startPosition, int endPosition, StorageContext context,
      SecuritySession session) throws BaseTeamsException {
    if (log.isTraceEnabled()) {
      log.trace(">>retrieveAssetIdsByPositionInResultSet()");
    }

    // The range is inclusive at both ends: start 5 and end 8 give {5, 6, 7, 8}. With end equal to
    // start - 1 the array is empty, and with a smaller end the size is negative and the allocation
    // throws.
    int[] pos = new int[endPosition - startPosition + 1];
    for (int i = 0; i < pos.length; i++) {
      pos[i] = startPosition + i;
    }

    if (log.isTraceEnabled()) {
      log.trace("<<retrieveAssetIdsByPositionInResultSet()");
    }
    // The call returns an array aligned to the range, with nulls where no id (or no permitted id)
    // was found.
    return retrieveAssetIdsFromResultSetForPositions(resultSetId, pos, context, session);
  }

  /**
   * Convenience method for retrieving a series of assets within a range.
   * @param resultSetId int
   * @param startPosition int
   * @param endPosition int
   * @param context StorageContext
   * @param session SecuritySession
   * @throws BaseTeamsException
   * @return AssetEntity[]
   */
  public AssetEntity[] retrieveAssetsByPositionInResultSet(
      int resultSetId, int startPosition, int endPosition, StorageContext context,
      SecuritySession session) throws BaseTeamsException {
    if (log.isTraceEnabled()) {
      log.trace(">>retrieveAssetsByPositionInResultSet()");
    }

    // The same inclusive range is built as in the id method, and the request goes through the
    // positions-based loader, which picks the page query for runs like this.
    int[] pos = new int[endPosition - startPosition + 1];
    for (int i = 0; i < pos.length; i++) {
      pos[i] = startPosition + i;
    }

    return retrieveAssetsForPositionsInResultSet(resultSetId, pos, context,
          session);
  }

  /**
   * Retrieves a list of assets based on the result set id and the positions of
   * assets within that result set.
   * Note: If possible, a list of consecutive positions should be passed in
   * to this method, in order to use the query for a range of positions.
   * @param resultSetId int if of result set
   * @param positions int[] the indices within the result set
   * @param context StorageContext
   * @param session SecuritySession
   * @throws BaseTeamsException
   * @return AssetEntity[] the retrieved assets in order of retrieval
   */
  public AssetEntity[] retrieveAssetsForPositionsInResultSet(int resultSetId,
      int[] positions, StorageContext context, SecuritySession session) throws
      BaseTeamsException {
    log.debug(">>retrieveAssetsForPositionsInResultSet()");
    // The positions are boxed into a list for the batchable IN-list query, which is only used when
    // the positions are not consecutive.
    ArrayList posList = new ArrayList(positions.length);
    boolean isConsecutive = true;
    for (int i = 0; i < positions.length; i++) {
      posList.add(new Integer(positions[i]));
      // A single gap makes the run non-consecutive for good. {5, 6, 7} stays consecutive, while
      // {5, 7, 8} becomes non-consecutive at index 1.
      if (isConsecutive &&i > 0 && positions[i - 1] + 1 != positions[i]) {
        isConsecutive = false;
      }
    }

    AssetEntity[] ret;

    try {
      Session hibernateSession = context.getHibernateSession();
      List assetList;

      log.debug("Performing query...");
      // A range query needs at least two positions. A single position, or a run with a gap, goes
      // through the position-list query.
      if (isConsecutive && positions.length > 1) {
        log.debug("Retrieving assets by page");
        //use query for a consecutive range of positions
        Query q = hibernateSession.getNamedQuery(
            RETRIEVE_ASSETS_FROM_RESULT_SET_BY_PAGE);
        q.setInteger("viewId", resultSetId);
        q.setInteger("startPos", positions[0]);
        // The page query takes the first and last positions as its bounds, which is only correct
        // because the run was checked to have no gaps.
        q.setInteger("endPos", positions[positions.length - 1]);
        assetList = q.list();
      } else {
        log.debug("Retrieving assets by position");
        Query q = hibernateSession.getNamedQuery(
            RETRIEVE_ASSETS_FROM_RESULT_SET_FOR_POSITIONS);
        q.setInteger("viewId", resultSetId);

        // Rows are fetched for the listed positions only, through the helper that runs a query
        // with a list parameter.
        assetList = HibernateUtil.executeBatchableQueryWithParamList(q,"posList",posList);
      }
      log.debug("Query complete.");
      // Assets the user may not view are nulled here but keep their index. The array length equals
      // the number of rows returned, not the number of positions.
      ret = buildFilteredAndInitializedAssetEntityArray(assetList, context, session);
      //verify assets match contents of list
      if (ret.length < positions.length) {
        log.debug("One or more assets is not accessible");//all assets were not initialized
        //something must have been filtered - place in ordered list
        if (!assetList.isEmpty()) {//non-empty arrays

          //so the arays DON'T match. we're going to have to build up another
          //array containing the assets at the proper indices.
          //get the ids used in query, create array initialized to null.
          AssetIdentifier[] assetIds = retrieveAssetIdsFromResultSetForPositions(
              resultSetId, positions, context, session);
          // tmp has one slot per requested position, and every slot starts as null.
          AssetEntity[] tmp = new AssetEntity[positions.length];
          // retIdx only moves forward, so matching assumes the loaded entities appear in the same
          // order as the positions. An entity found before retIdx is never matched again.
          int retIdx = 0;
          //apply loaded assets into the proper indices.
          for (int idIdx = 0; idIdx < assetIds.length; idIdx++) {
            // For non-admins, positions without view permission come back as null ids, so their
            // slots stay empty.
            AssetIdentifier id = assetIds[idIdx];
            if (id != null) {
              // The scan starts just past the last match. For positions {3, 4, 5} where 4 returned
              // no row, ret = [A3, A5] and ids = [id3, null, id5] give tmp = [A3, null, A5].
              for (int pos = retIdx; pos < ret.length; pos++) {
                if (ret[pos] != null && id.equals(ret[pos].getAsset().getAssetId())) {
                  //found a match, add it to the array & move on
                  tmp[idIdx] = ret[pos];
                  retIdx = pos + 1;
                  break;
                }
              }
            } else {//leave it null in the original index
              tmp[idIdx] = null;
            }
          }
          // When the query returned nothing, this realignment is skipped and the empty array is
          // returned as is.
          ret = tmp;
        }
      }
    } catch (HibernateException e) {
      throw new BaseTeamsException("message.error.default", "database error", e);
    }
    log.debug("<<retrieveAssetsForPositionsInResultSet()");
    return ret;
  }

  private AssetEntity[] buildFilteredAndInitializedAssetEntityArray(
      List assetList, StorageContext context, SecuritySession session) throws
      BaseTeamsException {
    // The ids are taken from the loaded entities, so the array below follows the order of these
    // ids, not of any caller request.
    AssetIdentifier[] ids = AssetEntityUtil.getIdsFromAssetEntityCollection(
        assetList);
    // One descriptor lookup covers every loaded asset, so there is no database call per entity.
    AssetIdMap assetSecDescriptorMap = getAssetSecDescriptorMap(ids, session, context);
    AssetEntity[] ret = buildOrderedArrayFromList(assetList, ids);
    // Assets outside this set lack view permission according to their descriptor and are nulled
    // out below.
    Set filteredSet = buildFilteredIdSet(ids, assetSecDescriptorMap);
    boolean debug = log.isDebugEnabled();
    for (int i = 0; i < ret.length; i++) {
      // A null slot is left alone, and so is an entity whose id is in the filtered set.
      if (ret[i] != null) {//allow to be null - hibernate may choose to load as null for missing asset (if filtered)
        if (!filteredSet.contains(ret[i].getAsset().getAssetId())) {
          if (debug) {
            log.debug("Asset " + ret[i].getAsset().getAssetId() +
                      " filtered out");
          }
          ret[i] = null;
        }
      }
    }
    // Descriptors go only to surviving non-null entities. Filtered-out slots stay null for the
    // caller to remove or keep.
    initializeAssetEntities(ret, assetSecDescriptorMap);
    return ret;
  }

  //////////////////////UPDATE/CREATE METHODS//////////////////////////////////

  /**
   * Updates the Assets found in the AssetEntity array.
   * @param assets AssetEntity[] - the assets to update. The persisted asset with the same ID will
   * be updated with the values found within each asset object.
   * @param session User Session Object
   * @exception BaseTeamsException If the assets could not be updated
   */
  public void updateAssets(AssetEntity[] assets, StorageContext context, SecuritySession session) throws BaseTeamsException {
    // Writes each entity's current state over the stored row with the same id. Only the order of
    // logging depends on the array order.
    if (log.isDebugEnabled()) {
      log.debug(">>updateAssets()");
      for (int i = 0; i < assets.length; i++) {
        log.debug("Asset " + i + ":" + assets[i].getEntityId());
      }
    }
    try {
      Session hibernateSession = context.getHibernateSession();
      //perform clear to ensure that any cached objects with that id is NOT in
      //hibernate session.
      hibernateSession.clear();
      // Clearing evicts every object from this Hibernate session and drops any changes not yet
      // flushed, so work pending in the caller's session before this call is lost.
      HibernateUtil.batchUpdateEntities(Arrays.asList(assets),
                                        hibernateSession);
    } catch (HibernateException e) {
      throw new BaseTeamsException("message.error.asset.cannot-update-asset",
                                   "database error: " + e, e);
    }
    log.debug("<<updateAssets()");
  }

  /**Deletes all assets in the array specified.
   * @param assets AssetEntity[] list of assets
   * @exception IllegalArgumentException if assets is null
   * @exception BaseTeamsException If there was a problem while trying to delete the assets
   * in the system.
   */
  public void deleteAssets(AssetEntity[] assets, StorageContext context, SecuritySession session) throws BaseTeamsException {
    if(log.isTraceEnabled()){
      log.trace(">>deleteAssets()");
    }
    // Only a null array is rejected. Null elements inside it are not checked and would fail in the
    // delete or in the log loop.
    if (assets == null) {
      throw new IllegalArgumentException("assets argument cannot be null");
    }

    Session hibernateSession = context.getHibernateSession();
    // The deletes go through the caller's session. The session argument of this method only
    // supplies the login name for the audit log lines.
    HibernateUtil.batchDeleteEntities(Arrays.asList(assets), hibernateSession);
    if (log.isInfoEnabled()) {
      // One info line is written per deleted asset, naming the asset id and the user's login name.
      for (int i = 0; i < assets.length; i++) {
        StringBuilder msg = new StringBuilder("Asset ").append(assets[i].
            getAsset().getAssetId()).append(" was deleted by ").append(session.
            getLoginName());
        log.info(msg.toString());
      }
    }

    if(log.isTraceEnabled()){
      log.trace("<<deleteAssets()");
    }
  }

  /**
   * Retrieves and returns the highest version number of an asset - note that
   * this does not require any user information, since any user with view permission
   * can view the highest version of the asset - set of all views is the same as set of all VIEWERS
   * @param origAssetId AssetIdentifier the identifier of the original asset
   * @param context StorageContext
   * @exception BaseTeamsException if the query could not be executed
   * @return int highest version number
   */
  public int getHighestVersionNumberForAsset(AssetIdentifier origAssetId,
                                             StorageContext context) throws
      BaseTeamsException {
    if (log.isTraceEnabled()) {
      log.trace(">>getHighestVersionNumberForAsset()");
    }
    if (log.isDebugEnabled()) {
      log.debug("Looking for highest version number of original asset id " +
          origAssetId);
    }

    int version;
    try {
      Session session = context.getHibernateSession();
      Query query = session.getNamedQuery(GET_HIGHEST_VERSION_NUMBER_QUERY);
      // The original asset id is bound as a string, so every version that shares the same original
      // is considered.
      query.setParameter("origAssetId", origAssetId.asString());
      // The named query's single result is read as an Integer.
      version = ( (Integer) query.uniqueResult()).intValue();

      if (log.isDebugEnabled()) {
        log.debug("Found version " + version);
      }
    } catch (HibernateException he) {
      // The message key and the original asset id are passed to the exception, so callers can
      // report which asset had no version number.
      String msg = "Unable to find the highest version number of original asset with id " +
          origAssetId;
      throw new BaseTeamsException(
          "message.error.asset.cannot-find-highest-version-number", msg, he,
          origAssetId);
    }

    if (log.isTraceEnabled()) {
      log.trace("<<getHighestVersionNumberForAsset()");
    }
    return version;
  }


  /**
   * Returns up to pageSize ids of assets whose MASTER content has no checksum and that have no row
   * yet in upgrade_checksum_log. Logging a result through updateChecksumLog takes an asset out of
   * later pages.
   */
  @Deprecated
  public AssetIdentifier[] retrieveAssetIdsWithoutChecksum(int pageSize, StorageContext context, SecuritySession session) throws BaseTeamsException {
    log.trace(">>>RetrieveAssetIdsWithoutChecksum.");
    AssetIdentifier[] assetIds = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    StringBuilder b = new StringBuilder()
        .append(" select ")
        .append("   uoi_id ")
        .append(" from ")
        .append("   uoi_objects uo, object_stacks os ")
        .append(" where ")
        .append("   uo.object_id = os.object_id and ")
        .append("   os.content_kind = 'MASTER'  and ")
        .append("   os.content_checksum is null and ")
        .append("   uoi_id not in (select uoi_id from upgrade_checksum_log) and ")
        .append("   rownum <= ? ");
    String query = b.toString();
    if(log.isDebugEnabled()){
      log.debug("Query [" + query + "], Page Size [" + pageSize + "].");
    }

    List assetIdList = new ArrayList();
    try {
      ps = context.getJDBCConnection().prepareStatement(query);
      // The only bound value is the page size, which caps the number of rows.
      ps.setInt(1, pageSize);

      rs = ps.executeQuery();
      while(rs.next() == true) {
        String assetIdStr = rs.getString(1);
        AssetIdentifier assetId = new AssetIdentifier(assetIdStr);
        assetIdList.add(assetId);
      }

      // The ids are copied into an array in the order the database returned them. An empty result
      // gives a zero-length array.
      assetIds = new AssetIdentifier[assetIdList.size()];
      for (int i=0; i<assetIds.length; i++) {
        assetIds[i] = (AssetIdentifier) assetIdList.get(i);
      }
    } catch (SQLException e) {
      throw new BaseTeamsException(
          "message.error.common.database.error", "SQL exception in RetrieveAssetIdsWithoutChecksum", e);
    }finally{
      // The statement and result set are closed in every case, without SQL errors from closing.
      JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
    }
    log.trace("<<<RetrieveAssetIdsWithoutChecksum.");
    return assetIds;
  }

  /**
   * Counts the same set of assets the paged method selects, without a row limit.
   */
  @Deprecated
  public int retrieveAssetIdsWithoutChecksumCount(StorageContext context, SecuritySession session) throws BaseTeamsException {
    log.trace(">>>RetrieveAssetIdsWithoutChecksumCount.");
    PreparedStatement ps = null;
    ResultSet rs = null;

    StringBuilder b = new StringBuilder()
        .append(" select ")
        .append("   count(*) ")
        .append(" from ")
        .append("   uoi_objects uo, object_stacks os ")
        .append(" where ")
        .append("   uo.object_id = os.object_id and ")
        .append("   os.content_kind = 'MASTER'  and ")
        .append("   os.content_checksum is null and ")
        .append("   uoi_id not in (select uoi_id from upgrade_checksum_log)");
    String query = b.toString();
    if(log.isDebugEnabled()){
      log.debug("Query [" + query + "].");
    }

    // -1 is returned only if the count query yields no row at all.
    int count = -1;
    try {
      ps = context.getJDBCConnection().prepareStatement(query);
      rs = ps.executeQuery();
      if(rs.next() == true) {
        count = rs.getInt(1);
      }
    } catch (SQLException e) {
      throw new BaseTeamsException(
          "message.error.common.database.error", "SQL exception in RetrieveAssetIdsWithoutChecksumCount", e);
    }finally{
      JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
    }
    log.trace("<<<RetrieveAssetIdsWithoutChecksumCount.");
    return count;
  }


  /**
   * Writes one upgrade_checksum_log row per map entry, keyed by asset id. The value is either
   * "PASS" (any case) or a failure description.
   */
  public void updateChecksumLog(HashMap resultMap, StorageContext context,  SecuritySession session) throws BaseTeamsException {
    log.trace(">>>updateChecksumLog.");
    PreparedStatement ps = null;

    AssetIdentifier assetId = null;
    String result = null;

    log.debug("resultMap: {");
    Iterator it = resultMap.keySet().iterator();
    while (it.hasNext()) {
      assetId = (AssetIdentifier) it.next();
      result = (String) resultMap.get(assetId);
      log.debug(assetId.toString() + " = " + result);

      StringBuilder query = new StringBuilder();
      // A result of "PASS", in any letter case, is stored as PASS with no description. Any other
      // text is stored as FAIL, and the text itself goes into descr.
      if (result.equalsIgnoreCase("PASS")) {
        query
            .append(" insert into ")
            .append("   upgrade_checksum_log ")
            .append("   (uoi_id, status, create_dt) ")
            .append(" values ")
            .append("   (?, ?, CURRENT_TIMESTAMP)");
      } else {
        query
            .append(" insert into ")
            .append("   upgrade_checksum_log ")
            .append("   (uoi_id, status, descr, create_dt) ")
            .append(" values ")
            .append("   (?, ?, ?, CURRENT_TIMESTAMP)");
      }
      log.debug("Query [" + query.toString() + "].");

      try {
        // A new statement is prepared for each entry and closed in the finally block. If one
        // insert fails, the exception stops the loop and later entries are not written.
        ps = context.getJDBCConnection().prepareStatement(query.toString());
        ps.setString(1, assetId.toString());
        if (result.equalsIgnoreCase("PASS")) {
          ps.setString(2, "PASS");
        } else {
          ps.setString(2, "FAIL");
          // The full result string becomes the description. For example, a value of "checksum
          // mismatch" is stored as status FAIL with descr "checksum mismatch".
          ps.setString(3, result);
        }
        ps.executeQuery();
      } catch (SQLException e) {
        throw new BaseTeamsException(
            "message.error.common.database.error", "SQL exception in updateChecksumLog", e);
      }finally{
        JDBCUtil.closeStatementWithoutSQLException(ps);
      }
    }
    log.debug("}");
    log.trace("<<<updateChecksumLog.");
  }

  /**
   * Loads the version entities for the given asset ids with one named query. The result is not
   * filtered by permission, no descriptors are attached, and the order is whatever the query
   * returned.
   */
  public AssetEntity[] getAllVersionsForAssets(AssetIdentifier[] assetIds,StorageContext context, SecuritySession session)throws BaseTeamsException {
    log.trace(">>getAllVersionsForAssets()");

    List assetEntities = null;

    if (log.isDebugEnabled()) {
      log.debug("Looking for highest version number of original asset id " +
          assetIds);
    }

    String[] ids = new String[assetIds.length];
    for (int i = 0; i < assetIds.length; i++) {
      ids[i] = assetIds[i].asString();
    }
    Collection results = null;

    try {
    	Session hibernateSession = context.getHibernateSession();
    	Query query = hibernateSession.getNamedQuery(GET_ALL_VERSIONS_QUERY);
    	// The AssetIdentifier array goes straight to the helper under the parameter name
    	// "assetIds".
    	results = HibernateUtil.retrieveEntitiesById(assetIds,query,"assetIds");
    } catch (HibernateException he) {
      throw new BaseTeamsException(
          "message.error.common.database.error",
          "SQL exception in RetrieveAssetIdsWithLogicalUoid", he);
    }
    // The collection is turned into an array of its own size, so no null gaps appear here.
    AssetEntity[] assets = (AssetEntity[]) results.toArray(new AssetEntity[
        results.size()]);

    log.trace("<<getAllVersionsForAssets()");
    return assets;
  }

  /**
   * True when the named query returns at least one row for this asset id. The session argument
   * plays no part in the check.
   */
  public boolean isAssetSelectiveDeleted(AssetIdentifier assetId, SecuritySession session, StorageContext context) throws BaseTeamsException {
    log.trace(">>isSelDeletedAsset()");
    Session hibernateSession = context.getHibernateSession();
    Query query = hibernateSession.getNamedQuery(RETRIEVE_SEL_DELETED_ASSETS);
    query.setParameter("assetId", assetId.asString());

    // All matching rows are loaded just to test whether there is at least one.
    if (query.list().size() > 0) {
      return true;
    }
    return false;
  }

  //Retrieves the positions of a given list of asset ids in a result set

  public List<Integer> retrieveAssetPositionsById(int resultSetId, List<AssetIdentifier> assetIdList, StorageContext storageContext) throws
      BaseTeamsException {
    log.debug(">>retrieveAssetPositionsById()");
    List<Integer> positionList = new ArrayList<Integer>();
    // A null or empty id list returns an empty list without touching the database.
    if(assetIdList!=null && !assetIdList.isEmpty()){
         try{
            Session sesssion = storageContext.getHibernateSession();
            Query query = sesssion.getNamedQuery(RETRIEVE_ASSET_POSITIONS_BY_ID_QUERY);
            query.setParameter("viewId", resultSetId);
            // The ids are bound as strings under "idList", and the result set id under "viewId".
            query.setParameterList("idList", AssetEntityUtil.createStringIdsFromIdentifiers(assetIdList));
            // The list holds positions in the query's row order, not necessarily the order of
            // assetIdList.
            positionList = query.list();
         }
         catch(Throwable t){
           // Any Throwable, including runtime errors, is wrapped as a database error.
           throw new BaseTeamsException("message.error.common.database.error",
                                        "Error retrieving result set positions by asset id", t);
         }
    }
    log.debug(">>retrieveAssetPositionsById()");

    return positionList;
  }

  /**
   * A plain load by id: no permission check, no descriptor attached, and null when there is no
   * such row.
   */
  public AssetEntity getAssetEntityById(AssetIdentifier assetId, StorageContext context) throws BaseTeamsException {
    Session hibernateSession = context.getHibernateSession();
    AssetEntity asset = (AssetEntity) hibernateSession.get(UoiEntity.class,assetId.asString());
    return asset;
  }

  /**
   * Retrieves the distinct metadata model ids for the assets
   * @param assetList list of asset ids
   * @param context StorageContext
   * @return List<TeamsIdentifier>
   * @throws BaseTeamsException
   */
  public List<TeamsIdentifier> retrieveDistinctModelIdsForAssets(
      List<TeamsIdentifier> assetList, StorageContext context) throws BaseTeamsException {
    log.debug(">>retrieveDistinctModelIdsForAssets()");
    List<TeamsIdentifier> modelIdList = null;
    List modelIdRawList;
    try {
      Session hibernateSession = context.getHibernateSession();
      Query q = hibernateSession.getNamedQuery(ASSET_METADATA_MODEL_LIST_DISTINCT);
       // The ids are converted to strings and passed as the list parameter "assetList".
       modelIdRawList = HibernateUtil.executeBatchableQueryWithParamList(q,
                                                                           "assetList", TeamsIdUtil.buildStringListFromIdList(assetList));
      // A null raw list makes the method return null, not an empty list.
      if(modelIdRawList!=null) {
        modelIdList = new ArrayList<TeamsIdentifier>(modelIdRawList.size());
        for (Object modelId : modelIdRawList){
          // contains keeps only the first occurrence of each model id and preserves the order in
          // which ids first appear. Raw values go through toString, so any id type can be read.
          if(!modelIdList.contains(new TeamsIdentifier(modelId.toString())))
            modelIdList.add(new TeamsIdentifier(modelId.toString()));
        }
        //assume list is small, so use of contains().
        log.debug("Model Id Distinct list: " + modelIdList);
      }
      log.debug("Query complete.");
    } catch (HibernateException e) {
      throw new BaseTeamsException("message.error.common.database.error",
                                   "database error, unable to retrieve model ids", e);
    }

    log.debug("<<retrieveDistinctModelIdsForAssets()");
    return modelIdList;
  }

  /**
   * Returns the ids the user may view without loading any assets. Administrators get the input
   * array back as is.
   */
  public AssetIdentifier[] retrieveAssetIdsWithFilter(StorageContext context, AssetIdentifier[] assetIds, SecuritySession session) throws
      BaseTeamsException {
      if (log.isDebugEnabled()) {
        log.debug(">>retrieveAssetIdsWithFilter()");
        for (int i = 0; i < assetIds.length; i++) {
          log.debug("Asset " + i + ":" + assetIds[i]);
        }
      }

      AssetEntity[] assets = null;

        log.debug("Multiple assets");
        //get descriptors
        AssetIdMap assetSecDescriptorMap = getAssetSecDescriptorMap(assetIds, session, context);

        AssetIdentifier[] filteredIds;
        //if administrator, do not apply a security - if not, filter assets
        if (session.isSystemAdministrator()) {
          log.debug("User is an administrator");
          filteredIds = assetIds;
        } else {
          log.debug("User is not an administrator - filtering assets based on access permissions");
          // For non-admins the result comes from a HashSet, so it is deduplicated and not in input
          // order.
          Set filterSet = buildFilteredIdSet(assetIds, assetSecDescriptorMap);
          filteredIds = (AssetIdentifier[]) filterSet.toArray(new AssetIdentifier[filterSet.size()]);
        }


      log.debug("<<retrieveAssetIdsWithFilter()");
      return filteredIds;
    }

    public AssetIdentifier retrieveAssetIdByMasterObjectId(StorageContext context,
    		TeamsIdentifier masterObjId) throws BaseTeamsException {
    	log.trace(">>retrieveAssetsByMasterObjectId()");
    	AssetIdentifier assetId = null;
    	if (log.isDebugEnabled()) {
    		log.debug("Trying to retrieve the  Asset Id of master object id" + masterObjId);
    	}
    	try {
    		Session HibernateSession = context.getHibernateSession();
    		Query query = HibernateSession.getNamedQuery(GET_ASSET_ID_FROM_MASTER_OBJECT_ID);
    		query.setParameter("masterObjId", masterObjId.asString());
    		// The single string result is wrapped as an asset id. More than one matching row makes
    		// uniqueResult throw a HibernateException, which is reported under the master-object
    		// message key.
    		assetId = new AssetIdentifier((String)query.uniqueResult());
    		if (log.isDebugEnabled()) {
    			log.debug("Asset Id Retrieved " + assetId);
    		}
    	} catch (HibernateException he) {
    		String msg = "Unable to  retrieve the  Asset Id of master object id" +
    		masterObjId;
    		throw new BaseTeamsException(
    				"message.error.asset.cannot-find-asset-id-for-master-object-id", msg, he, masterObjId);
    	}
    	log.trace("<<retrieveAssetsByMasterObjectId()");
    	return assetId;
    }

    public AssetEntity retrieveAssetByPreviewObjectId(StorageContext context,
    		TeamsIdentifier previewObjId) throws BaseTeamsException {
    	log.trace(">>retrieveAssetByPreviewObjectId()");
    	AssetEntity assetEntity = null;
    	if (log.isDebugEnabled()) {
    		log.debug("Trying to retrieve the  Asset of preview object id" + previewObjId);
    	}
    	try {
    		Session HibernateSession = context.getHibernateSession();
    		Query query = HibernateSession.getNamedQuery(GET_ASSET_FROM_PREVIEW_OBJECT_ID);
    		query.setParameter("previewObjId", previewObjId.asString());
    		// Returns null when no asset has this preview object. The asset is returned without a
    		// permission check or descriptor.
    		assetEntity = (AssetEntity) query.uniqueResult();
    		if (log.isDebugEnabled() && (assetEntity != null) && (assetEntity.getAsset() != null)) {
    			log.debug("Asset Id Retrieved " + assetEntity.getAsset().getAssetId());
    		}
    	} catch (HibernateException he) {
    		String msg = "Unable to  retrieve the  Asset of preview object id" +
    		previewObjId;
    		throw new BaseTeamsException(
    				"message.error.asset.cannot-find-asset-for-preview-object-id", msg, he, previewObjId);
    	}
    	log.trace("<<retrieveAssetByPreviewObjectId()");
    	return assetEntity;
    }

    public AssetEntity[] retrievePermissibleImportTemplates(StorageContext context, SecuritySession session)
    throws BaseTeamsException {
    	log.trace(">>retrievePermissibleImportTemplates()");
    	AssetEntity[] assets = null;
    	try {
    		Session hibernateSession = context.getHibernateSession();
    		// Clearing the session first means the templates are read from the database rather
    		// than served from instances already in the session.
    		hibernateSession.clear();

    		Query q = hibernateSession.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_PERMISSIBLE_IMPORT_TEMPLATES_QUERY");
    		q.setString("userId",	session.getUserId().asString());

    		// On top of the query's own user filter, the results pass the view-permission filter,
    		// and filtered entries are removed.
    		assets = retrieveAssetsWithQuery(q, false, session,
    				context);
    	} catch (HibernateException he) {
    		String msg = "Unable to retrieve import templates - " + session.getUserId().asString();
    		throw new BaseTeamsException("message.error.retrieving-import-templates", msg, he, session.getUserId());
    	}
    	log.trace("<<retrievePermissibleImportTemplates()");
    	return assets;
    }

    public AssetEntity retrievePermissibleImportTemplateById(TeamsIdentifier importTemplateId,
    		StorageContext context, SecuritySession session) throws BaseTeamsException {
    	log.trace(">>retrievePermissibleImportTemplateById()");
    	AssetEntity importTemplate = null;
    	try {
    		Session hibernateSession = context.getHibernateSession();
    		hibernateSession.clear();
    		Query q = null;
    		// Administrators use the by-id query without a user parameter. Other users also bind
    		// their user id, so the query only finds templates they are allowed to see.
    		if(session.isSystemAdministrator()){
    			q = hibernateSession.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_IMPORT_TEMPLATE_BY_ID_QUERY");
    			q.setString("importTemplateId", importTemplateId.asString());
    		}else{
    			q = hibernateSession.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_PERMISSIBLE_IMPORT_TEMPLATE_BY_ID_QUERY");
    			q.setString("userId",	session.getUserId().asString());
    			q.setString("importTemplateId", importTemplateId.asString());
    		}

    		AssetEntity[] assets = retrieveAssetsWithQuery(q, false, session, context);
    		// Only the first surviving row is returned. If the template is missing or filtered
    		// out, the result is null.
    		if (assets != null && assets.length > 0) {
    			importTemplate = assets[0];
    		}
    	} catch (HibernateException he) {
    		String msg = "Unable to retrieve import template with id " +
    		importTemplateId.asString() + " for user " + session.getUserId().asString();
    		throw new BaseTeamsException("message.error.retrieving-import-templates", msg, he, session.getUserId());
    	}
    	log.trace("<<retrievePermissibleImportTemplateById()");
    	return importTemplate;
    }

    /**
     * Executes group by on assetid list. finds the objects that have view permission for logged in user
     */
    public Map<String,Long> groupAssets(AssetIdentifier[] assetIds, AssetConstants.GroupingAttribute groupBy, StorageContext context, SecuritySession session) throws BaseTeamsException {
    	// Counts permitted assets per value of the chosen attribute and returns a map from group
    	// key to count.
    	Map<String, Long> assetGroupMap = new HashMap<String, Long>();

    	// Descriptors are loaded so that non-admin users' assets can be narrowed to those they may
    	// view before counting.
    	AssetIdMap assetSecDescriptorMap = getAssetSecDescriptorMap(assetIds, session, context);
    	AssetIdentifier[] filteredIds;
    	if (session.isSystemAdministrator()) {
    		log.debug("User is an administrator");
    		filteredIds = assetIds;
    	} else {
    		log.debug("User is not an administrator - filtering assets based on access permissions");
    		Set filterSet = buildFilteredIdSet(assetIds, assetSecDescriptorMap);
    		filteredIds = (AssetIdentifier[]) filterSet.toArray(new AssetIdentifier[filterSet.size()]);
    	}
    	// If nothing is visible, an empty map is returned without running a query.
    	if (filteredIds.length == 0) {
    		return assetGroupMap;
    	}

    	// The HQL is put together as select, from, where and group-by pieces. Each row comes back
    	// as [count, groupKey].
    	StringBuilder hqlSelect = new StringBuilder("select count(*), ");
    	StringBuilder hqlFrom = new StringBuilder(" from com.eldanex.server.uoi.entity.UoiEntity uoi ");
    	StringBuilder hqlWhere = new StringBuilder(" where uoi.id in (:assetIdList)");

    	StringBuilder hqlGroupBy = new StringBuilder(" group by ");
    	if(AssetConstants.GroupingAttribute.CONTENT_TYPE.equals(groupBy)){
    		hqlSelect.append("uoi.contentType ");
    		hqlGroupBy.append(" uoi.contentType ");
    	}else if(AssetConstants.GroupingAttribute.METADATA_MODEL.equals(groupBy)){
    		// The group key is the metadata model id found through the legacy model id, while the
    		// grouping itself uses the legacy id.
    		hqlSelect.append("(select model.id from com.eldanex.server.metadata.entity.MetadataModelEntity model where model.model.legacyId = uoi.legacyModelId) ");
    		hqlGroupBy.append(" uoi.legacyModelId");
    	}else if(AssetConstants.GroupingAttribute.DATA_TYPE.equals(groupBy)){
    		// The select expression and the group-by expression are the same CASE, so each row is
    		// labelled CONTAINER, IMPORT_TEMPLATE, USER or ASSET and counted under that label.
    		hqlSelect.append("(case when uoi.dataType is 'CONTAINER' then 'CONTAINER' when uoi.contentType = 'SHORTCUT' then 'IMPORT_TEMPLATE' "+
    				" when uoi.legacyModelId = 11 then 'USER' " + " else 'ASSET' end )");
    		hqlGroupBy.append("(case when uoi.dataType is 'CONTAINER' then 'CONTAINER' when uoi.contentType = 'SHORTCUT' then 'IMPORT_TEMPLATE' "+
    				" when uoi.legacyModelId = 11 then 'USER' " + " else 'ASSET' end)");
    	}

		Query q = context.getHibernateSession().createQuery(hqlSelect.toString() + hqlFrom.toString() + hqlWhere.toString() + hqlGroupBy.toString());
		// The filtered ids are bound as the list parameter "assetIdList" through the same helper
		// used for loading by id.
		Collection results = HibernateUtil.retrieveEntitiesById(filteredIds,q, "assetIdList");

    	for(Object obj: results){
    		// Element 1 is the group key, read as a String, and element 0 is the count, read as a
    		// Long.
    		String key = (String)((Object[])obj)[1];
    		Long value = (Long)((Object[])obj)[0];
    		// A key can show up in more than one row, and its counts are added. For example, rows
    		// (3, "IMAGE") and (2, "IMAGE") give IMAGE → 5.
    		if(assetGroupMap.containsKey(key)){
    			Long previousValue = assetGroupMap.get(key);
    			assetGroupMap.put(key, (value+previousValue));
    		}
    		else{
    			assetGroupMap.put(key, value);
    		}
    	}
    	return assetGroupMap;
    }

    /**
     * Retrieve paged list of deleted assets
     */
    public AssetEntity[] retrieveDeletedPagedAssets(AssetDeleteCriteria assetDeleteCriteria,  SecuritySession session, int pageIndex, int pageSize, StorageContext context) throws BaseTeamsException {
    	// Returns one page of assets whose content state is DELETED or SEL_DEL, newest state
    	// change first. pageIndex counts from 1.
    	log.debug(">>retrieveDeletedPagedAssets() pageIndex " + pageIndex + " pageSize " + pageSize);
    	List<AssetEntity> assetList = null;
    	AssetEntity[] assets = null;
    	StringBuilder stringquery = new StringBuilder();
    	try {
    		Session hibersession = context.getHibernateSession();
    		boolean assetIds = false;
    		boolean assetName = false;
    		// Administrators see every deleted asset. Other users see only assets on which one of
    		// their groups has both delete and view permission.
    		if (session.isSystemAdministrator()) {
    			stringquery.append("from com.eldanex.server.uoi.entity.UoiEntity assets where ((assets.asset.contentState = 'DELETED') OR (assets.asset.contentState = 'SEL_DEL'))");
    			// At most one filter is applied: a name filter or an id-list filter, chosen by
    			// criteria type. A null or empty criteria value applies neither.
    			if(assetDeleteCriteria.getCriteria() != null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_NAME.name())) {
    				if(assetDeleteCriteria.getCriteriaValue() != null && !assetDeleteCriteria.getCriteriaValue().isEmpty()) {
    					assetName = true;
    					stringquery.append(" AND assets.asset.name like :assetName ");
    				}
    			}else if(assetDeleteCriteria.getCriteria() != null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_IDS.name())) {
    				if(assetDeleteCriteria.getCriteriaValue() != null && !assetDeleteCriteria.getCriteriaValue().isEmpty()) {
    					assetIds = true;
    					stringquery.append(" AND assets.id in  (:assetIds) ");
    				}
    			}
    			stringquery.append(" order by assets.asset.contentStateLastUpdateDate desc ");
    			Query query = hibersession.createQuery(stringquery.toString());
    			if(assetName)
    				query.setParameter("assetName", "%" + assetDeleteCriteria.getCriteriaValue() + "%");
    			if(assetIds)
    				query.setParameterList("assetIds", assetDeleteCriteria.getAssetIdList());

		        // Pages start at 1: pageIndex 3 with pageSize 20 skips 40 rows and returns up to
		        // 20.
		        query.setFirstResult((pageIndex - 1) * pageSize);
		        query.setMaxResults(pageSize);
		        assetList = (List<AssetEntity>) query.list();
    		}
    		else {
    			// DISTINCT stops an asset from being repeated when several groups or policies
    			// grant the permissions.
    			stringquery.append(" select distinct assets from com.eldanex.server.uoi.entity.UoiEntity assets, ");
    			stringquery.append(" com.eldanex.server.security.entity.SecurityPermissionsEntity spp, ");
    			stringquery.append(" com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu, ");
    			stringquery.append(" com.eldanex.server.security.entity.UserGroupUserEntity ugu where  ");
    			stringquery.append("  ((assets.asset.contentState = 'DELETED') OR (assets.asset.contentState = 'SEL_DEL'))  ");
    			stringquery.append(" AND spu.securityPolicyUOI.uoiId = assets.id  ");
    			stringquery.append(" AND ugu.userGroupUser.userId = :userId  ");
    			stringquery.append(" AND spp.deleteAssetPermission='Y' AND spp.assetViewPermission='Y'  ");
    			stringquery.append("  AND spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId  ");
    			stringquery.append(" and spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId ");
    			if(assetDeleteCriteria.getCriteria() != null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_NAME.name())) {
        				if(assetDeleteCriteria.getCriteriaValue() != null && !assetDeleteCriteria.getCriteriaValue().isEmpty()) {
        					assetName = true;
        					stringquery.append(" AND assets.asset.name like :assetName ");
        				}
    			}else if(assetDeleteCriteria.getCriteria() != null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_IDS.name())) {
        				if(assetDeleteCriteria.getCriteriaValue() != null && !assetDeleteCriteria.getCriteriaValue().isEmpty()) {
        					assetIds = true;
        					stringquery.append(" AND assets.id in  (:assetIds) ");
    			}
    		  }
    			stringquery.append("  order by assets.asset.contentStateLastUpdateDate desc ");
    			Query query = hibersession.createQuery(stringquery.toString());
    			if(assetName)
    				query.setParameter("assetName", "%" + assetDeleteCriteria.getCriteriaValue() + "%");
    			if(assetIds)
    				query.setParameterList("assetIds", assetDeleteCriteria.getAssetIdList());

		        // The user id is bound after the optional filters, which is fine because named
		        // parameters can be set in any order.
		        query.setParameter("userId", session.getUserId().asString());
		        query.setFirstResult((pageIndex - 1) * pageSize);
		        query.setMaxResults(pageSize);
		        assetList = (List<AssetEntity>) query.list();
    		}
    		// An empty page yields a zero-length array rather than null.
    		if (assetList.size() > 0)
    			assets = (AssetEntity[]) assetList.toArray(new AssetEntity[assetList.size()]);
    		else
    			assets = new AssetEntity[0];
    	} catch(HibernateException e) {
    		throw new BaseTeamsException("message.error.default", "database error", e);
    	}
    	log.trace("<<retrieveDeletedPagedAssets()");
    	return assets;
    }

    /**
     * Retrieve total count of deleted assets by filter criteria - for paged results
     */
    public Integer retrieveDeletedAssetsCount(AssetDeleteCriteria assetDeleteCriteria, SecuritySession session, StorageContext context) throws BaseTeamsException {
  		Long count = null;
  		StringBuilder stringquery = new StringBuilder();
  		boolean assetIds= false;
  		boolean assetName = false;
	try {
		Session hibersession = context.getHibernateSession();
		if (session.isSystemAdministrator()) {
			// The same state condition and optional filters as the paged query, counted by
			// distinct asset id, so the total matches the pages shown.
			stringquery.append("select count (distinct assets.id) from com.eldanex.server.uoi.entity.UoiEntity assets where ((assets.asset.contentState = 'DELETED') OR (assets.asset.contentState = 'SEL_DEL'))");
			if(assetDeleteCriteria.getCriteria() != null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_NAME.name())) {
				if(assetDeleteCriteria.getCriteriaValue() != null && !assetDeleteCriteria.getCriteriaValue().isEmpty()) {
					assetName = true;
					stringquery.append(" AND assets.asset.name like :assetName ");
				}
			}else if(assetDeleteCriteria.getCriteria() != null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_IDS.name())) {
				if(assetDeleteCriteria.getCriteriaValue() != null && !assetDeleteCriteria.getCriteriaValue().isEmpty()) {
					assetIds = true;
					stringquery.append(" AND assets.id in  (:assetIds) ");
				}
			}
			Query query = hibersession.createQuery(stringquery.toString());
			if(assetName)
				query.setParameter("assetName", "%" + assetDeleteCriteria.getCriteriaValue() + "%");
			if(assetIds)
				query.setParameterList("assetIds", assetDeleteCriteria.getAssetIdList());
			// The count comes back as a Long and is narrowed to an Integer on return.
			count = (Long) query.uniqueResult();
		}
		else {
			// The non-admin count uses the same permission joins as the paged query, so it counts
			// only assets the user may both delete and view.
			stringquery.append(" select count (distinct assets.id) from com.eldanex.server.uoi.entity.UoiEntity assets, ");
			stringquery.append(" com.eldanex.server.security.entity.SecurityPermissionsEntity spp, ");
			stringquery.append(" com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu, ");
			stringquery.append(" com.eldanex.server.security.entity.UserGroupUserEntity ugu where  ");
			stringquery.append("  ((assets.asset.contentState = 'DELETED') OR (assets.asset.contentState = 'SEL_DEL'))  ");
			stringquery.append(" AND spu.securityPolicyUOI.uoiId = assets.id  ");
			stringquery.append(" AND ugu.userGroupUser.userId = :userId  ");
			stringquery.append(" AND spp.deleteAssetPermission='Y' AND spp.assetViewPermission='Y'  ");
			stringquery.append("  AND spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId  ");
			stringquery.append(" and spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId ");
			
			if(assetDeleteCriteria.getCriteria() != null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_NAME.name())) {
				if(assetDeleteCriteria.getCriteriaValue() != null && !assetDeleteCriteria.getCriteriaValue().isEmpty()) {
					assetName = true;
					stringquery.append(" AND assets.asset.name like :assetName ");
				}
			}else if(assetDeleteCriteria.getCriteria() != null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_IDS.name())) {
				if(assetDeleteCriteria.getCriteriaValue() != null &&  !assetDeleteCriteria.getCriteriaValue().isEmpty()) {
					assetIds = true;
					stringquery.append(" AND assets.id in  (:assetIds) ");
				}
			}
			Query query = hibersession.createQuery(stringquery.toString());
			if(assetName)
				query.setParameter("assetName", "%" + assetDeleteCriteria.getCriteriaValue() + "%");
			if(assetIds)
				query.setParameterList("assetIds", assetDeleteCriteria.getAssetIdList());

			query.setParameter("userId", session.getUserId().asString());
			count = (Long) query.uniqueResult();
		}
	} catch(HibernateException e) {
		throw new BaseTeamsException("message.error.default", "database error", e);
	}
  	log.debug("<<retrieveDeletedAssetsCount() count " + count);
    return count.intValue();
  }

/**
 * Bulk release locks on all locked objects
 */
public BulkAssetResult unlockAllAssets(SecuritySession session, StorageContext context) throws BaseTeamsException {
	// Releases asset and content locks in one update and compares the number of assets that were
	// locked with the number of rows the update changed.
	log.trace(">>unlockAllAssets");
	Session hibernateSession = null;
	Query query = null;
	BulkAssetResult result = new BulkAssetResult();
	try {
		 hibernateSession = context.getHibernateSession();
		 Criteria criteriaQuery = hibernateSession.createCriteria(AssetEntity.class);
		 // Administrators count every asset locked in either state: both LOCKED, only content
		 // LOCKED, or only asset state LOCKED.
		 if (session.isSystemAdministrator()) {
			 Criterion condition1=Restrictions.and(Expression.eq("asset.contentState", "LOCKED"),
	                   Expression.eq("asset.assetState", "LOCKED"));
			 Criterion condition2=Restrictions.and(Expression.eq("asset.contentState", "LOCKED"),
	                   Expression.eq("asset.assetState", "NORMAL"));
			 Criterion condition3=Restrictions.and(Expression.eq("asset.contentState", "NORMAL"),
	                   Expression.eq("asset.assetState", "LOCKED"));
			 Criterion condtion4=Restrictions.or(condition1,condition2);
			 Criterion condtion5=Restrictions.or(condtion4,condition3);
			 criteriaQuery.add(condtion5);
			 query = hibernateSession.getNamedQuery(UPDATE_ASSET_STATE_ADMIN);
			 log.debug("Bulk release lock query is " + query.toString());
		 } else {
			 // Non-admins count only locks they hold: both states locked by them, or one state
			 // locked by them while the other is NORMAL.
			 Criterion condition1=Restrictions.and(Expression.eq("asset.assetState", "LOCKED"),
	                   Expression.eq("asset.assetStateUserId", session.getUserId()));
			 Criterion condition2=Restrictions.and(Expression.eq("asset.contentState", "LOCKED"),
	                   Expression.eq("asset.contentStateUserId", session.getUserId()));
			 Criterion condition3=Restrictions.and(condition1,condition2);
			 Criterion condition4=Restrictions.and(condition2,Expression.eq("asset.assetState", "NORMAL"));
			 Criterion condition5=Restrictions.and(condition1,Expression.eq("asset.contentState", "NORMAL"));
			 Criterion conditon6=Restrictions.or(condition3,condition4);
			 Criterion condition7=Restrictions.or(conditon6,condition5);
			 criteriaQuery.add(condition7);
			 query = hibernateSession.getNamedQuery(UPDATE_ASSET_STATE_NON_ADMIN);
			 log.debug("Bulk release lock query is " + query.toString());
		 }

		 // A row-count projection counts the matching assets before the update changes them.
		 criteriaQuery.setProjection(Projections.rowCount());
    	 List rowCount = criteriaQuery.list();
    	 // The count is read as an Integer, the type this projection returns here.
    	 Integer totalLockCount = (Integer)rowCount.get(0);
    	 // Both states are set to NORMAL, and the calling user and the current date are recorded
    	 // as the last change to each state.
    	 query.setString("assetState", "NORMAL");
    	 query.setString("assetStateUserId", session.getUserId().toString());
    	 query.setDate("assetStateLastUpdateDate", new Date());
    	 query.setString("contentState", "NORMAL");
    	 query.setString("contentStateUserId", session.getUserId().toString());
    	 query.setDate("contentStateLastUpdateDate", new Date());

    	 Integer unlockedCount = query.executeUpdate();
    	 // Code 0 means every counted lock was released, 1 means some but not all were released,
    	 // and 2 covers the rest. For example, 5 counted and 3 updated gives 1, 5 and 0 gives 2,
    	 // and 0 and 0 gives 0.
    	 if(totalLockCount.intValue() == unlockedCount.intValue()){
    		 result.setResultCode(0);
    	 } else if((totalLockCount.intValue() > unlockedCount.intValue()) && (unlockedCount.intValue() != 0)) {
    		 result.setResultCode(1);
    	 }else {
    		 result.setResultCode(2);
    	 }
   }catch(BaseTeamsException e){
		throw new BaseTeamsException("message.error.default", "database error", e);
	}
	log.trace("<<unlockAllAssets");
	return result;
}

/**
 * Returns the ids of all deleted assets the user may both view and delete, without loading the
 * assets.
 */
public List<AssetIdentifier> retrieveDeletedAssetIds(SecuritySession session, StorageContext context) throws BaseTeamsException {
    log.trace(">>retrieveDeletedAssetIds()");
    List<AssetIdentifier> assetIds = null;
    Session hibernateSession = context.getHibernateSession();
    try{
    	// The named query returns the ids as strings, and they are wrapped as AssetIdentifier
    	// objects below.
    	Query query= hibernateSession.getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_DELETED_ASSET_IDS");
    	List<String> stringIds=query.list();
    	AssetIdentifier[] ids=new AssetIdentifier[stringIds.size()];
		for(int i=0;i<stringIds.size();i++){
			ids[i]=new AssetIdentifier(stringIds.get(i));
		}
    	// Administrators get the administrator descriptor for each id, so the permission check
    	// below is applied to them as well.
    	AssetIdMap assetSecDescriptorMap = getAssetSecDescriptorMap(ids, session, context);
		// The result is a List in the descriptor map's id order, not in query order.
		assetIds = buildFilteredDeletedIdSet(ids, assetSecDescriptorMap);
    }catch(HibernateException e){
    	throw new BaseTeamsException("message.error.default", "database error", e);
    }

  return assetIds;
}

private List<AssetIdentifier> buildFilteredDeletedIdSet(AssetIdentifier[] unfilteredIds,
	      AssetIdMap assetSecDescriptorMap) {
	    log.trace(">>buildFilteredIdSet()");

	    List<AssetIdentifier> filterSet = new ArrayList<AssetIdentifier>();

	    if (log.isDebugEnabled()) {
	      log.debug("Ids before filtering: " + filterSet + "; ids with descriptors: " +
	          assetSecDescriptorMap.getAssetIdSet());
	    }

	    for (AssetIdentifier id : assetSecDescriptorMap.getAssetIds()) {
	      AccessControlDescriptor acd = (AccessControlDescriptor) assetSecDescriptorMap.
	          getAssociatedObjectForAssetId(id);

	      // Both the view permission and the delete permission must be present. Having only one of
	      // them excludes the id.
	      if (acd.hasPermission("text.securityPolicy.permission.AssetViewPermission") && acd.hasPermission("text.securityPolicy.permission.DeleteAssetPermission")) {
	        filterSet.add(id);
	      }
	    }

	    if (log.isDebugEnabled()) {
	      log.debug("Ids after filtering: " + filterSet);
	    }

	    return filterSet;
	  }

/**
 * Bulk release deleted on all deleted objects
 */
public BulkAssetResult undeleteAllAssets(SecuritySession session, StorageContext context) throws BaseTeamsException {
		// Restores deleted or selectively deleted assets to NORMAL and reports the outcome with
		// the same 0/1/2 codes as unlockAllAssets.
		log.trace(">>undeleteAllAssets");
		Session hibernateSession = null;
		Query query = null;
		BulkAssetResult result = new BulkAssetResult();
		Integer totalDeletedCount, undeletedCount;
		try {
			 hibernateSession = context.getHibernateSession();
			 Criteria criteriaQuery = hibernateSession.createCriteria(AssetEntity.class);
			 if (session.isSystemAdministrator()) {
				// Administrators count every asset whose content state is DELETED or SEL_DEL.
				criteriaQuery.add(Restrictions.or( Expression.eq("asset.contentState", "DELETED"), Expression.eq("asset.contentState","SEL_DEL")));
				query = hibernateSession.getNamedQuery(UNDELETE_ASSET_CONTENT_STATE_ADMIN);
				log.debug("Bulk un-delete query is " + query.toString());
			 } else {
				 // Non-admins count only assets whose content state was last set by them, so they
				 // can only restore their own deletions.
				 Criterion condition1 = Restrictions.and(Expression.eq("asset.contentState", "DELETED"), Expression.eq("asset.contentStateUserId", session.getUserId()));
				 Criterion condition2 = Restrictions.and(Expression.eq("asset.contentState", "SEL_DEL"), Expression.eq("asset.contentStateUserId", session.getUserId()));
				 criteriaQuery.add(Restrictions.or(condition1, condition2));
				 query = hibernateSession.getNamedQuery(UNDELETE_ASSET_CONTENT_STATE_NON_ADMIN);
				 log.debug("Bulk un-delete query is " + query.toString());
			 }
			 criteriaQuery.setProjection(Projections.rowCount());
	    	 // The row count is taken before the update, because the update moves these rows out
	    	 // of the deleted states.
	    	 totalDeletedCount = (Integer) criteriaQuery.uniqueResult();
	    	 query.setString("stateToSet", "NORMAL");
	    	 query.setString("contentStateUserId", session.getUserId().toString());
	    	 query.setDate("contentStateLastUpdateDate", new Date());
	    	 // The update sets the content state to NORMAL and records the user and the current
	    	 // date.
	    	 undeletedCount = query.executeUpdate();
	    	 // For example, 4 counted and 4 restored gives 0, 4 counted and 1 restored gives 1,
	    	 // and 4 counted and 0 restored gives 2.
	    	 if (totalDeletedCount.intValue() == undeletedCount.intValue()) {
	    		 result.setResultCode(0); //all entries undeleted
	    	 } else if ((totalDeletedCount.intValue() > undeletedCount.intValue()) && (undeletedCount.intValue() != 0)) {
	    		 result.setResultCode(1); //partially undeleted. some assets have failed
	    	 } else {
	    		 result.setResultCode(2);
	    	 }
		}catch(BaseTeamsException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		log.debug("<<undeleteAllAssets ResultCode " + result.getResultCode() + " undeletedCount " + undeletedCount +
				" totalDeletedCount " + totalDeletedCount);
		return result;
}

/**
 * Retrieve paged list of locked assets
 */
public AssetEntity[] retrieveLockedPagedAssets(SecuritySession session, int pageIndex, int pageSize,
			StorageContext context)throws BaseTeamsException {
	log.debug(">>retrieveLockedPagedAssets() pageIndex " + pageIndex + " pageSize " + pageSize);
    List<AssetEntity> assetList = null;
	AssetEntity[] assets = null;
	try {
		Session hibersession = context.getHibernateSession();
		if (session.isSystemAdministrator()) {
			// Assets locked in either state are listed, but not assets whose content is DELETED or
			// SEL_DEL.
			String q  = "from com.eldanex.server.uoi.entity.UoiEntity assets where (assets.asset.contentState='LOCKED' or assets.asset.assetState='LOCKED') and (assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL')";
	        Query query = hibersession.createQuery(q);
	        // Pages start at 1: pageIndex 2 with pageSize 50 skips 50 rows.
	        query.setFirstResult((pageIndex - 1) * pageSize);
	        query.setMaxResults(pageSize);
	        assetList = (List<AssetEntity>)query.list();
	     }
		else {
			// Non-admins see only locked assets on which one of their groups has content edit
			// permission. DISTINCT stops an asset from being repeated across several grants.
			String q  = "select distinct assets from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp," +
			"com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu where " +
			"(assets.asset.contentState='LOCKED' or assets.asset.assetState='LOCKED') and (assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL') " +
			"AND spu.securityPolicyUOI.uoiId = assets.id  AND ugu.userGroupUser.userId = :userId AND spp.contentEditPermission='Y' " +
			"AND spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId";

			Query query = hibersession.createQuery(q);
		    query.setParameter("userId", session.getUserId().toString());
		    query.setFirstResult((pageIndex - 1) * pageSize);
		    query.setMaxResults(pageSize);
		    assetList = (List<AssetEntity>)query.list();
		}
		if(assetList.size() > 0)
		  assets = (AssetEntity[])assetList.toArray(new AssetEntity[assetList.size()]);
		else
			assets = new AssetEntity[0];
	} catch( HibernateException he) {
		String msg = "Unable to retrieve locked assets for user - " + session.getUserId().asString();
		throw new BaseTeamsException("message.error.retrieving-locked-paged-assets", msg, he,session.getUserId());
	}
	log.trace("<<retrieveLockedPagedAssets()");
	return assets;
}

/**
 * Retrieve total count of locked assets - for paged results
 */
public Integer retrieveLockedAssetsCount(SecuritySession session, StorageContext context) throws BaseTeamsException {
	log.debug(">>retrieveLockedAssetsCount()");
	int count = 0;
	try {
		Session hibersession = context.getHibernateSession();
		if (session.isSystemAdministrator()) {
			String q  = "from com.eldanex.server.uoi.entity.UoiEntity assets where (assets.asset.contentState='LOCKED' or assets.asset.assetState='LOCKED') and (assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL')";
			Query query = hibersession.createQuery(q);
			// The count loads every matching entity and takes the list size. It uses the same
			// query as the paged method, so the total matches the pages.
			count = query.list().size();
		}
		else {
			String q  = "select distinct assets from com.eldanex.server.uoi.entity.UoiEntity assets, com.eldanex.server.security.entity.SecurityPermissionsEntity spp," +
			"com.eldanex.server.security.entity.SecurityPolicyUOISEntity spu,com.eldanex.server.security.entity.UserGroupUserEntity ugu where " +
			"(assets.asset.contentState='LOCKED' or assets.asset.assetState='LOCKED') and (assets.asset.contentState != 'DELETED' and assets.asset.contentState !='SEL_DEL') " +
            "AND spu.securityPolicyUOI.uoiId = assets.id  AND ugu.userGroupUser.userId = :userId AND spp.contentEditPermission='Y' " +
            "AND spp.securityPermissions.securityPolicyIdAsLong = spu.securityPolicyUOI.secPolicyId and spp.securityPermissions.userGroupIdAsLong = ugu.userGroupUser.userGroupId";


			Query query = hibersession.createQuery(q);
		    query.setParameter("userId", session.getUserId().toString());
		    // The non-admin count reuses the paged query's permission joins and DISTINCT, so it
		    // agrees with what that user can page through.
		    count = query.list().size();

		}
	} catch( HibernateException he) {
		String msg = "Unable to retrieve locked assets for user - " + session.getUserId().asString();
		throw new BaseTeamsException("message.error.retrieving-count-of-locked-assets", msg, he,session.getUserId());
	}
	log.trace("<<retrieveLockedAssetsCount()");
    return count;
}

/**
 * Returns the ids of the given assets that the user can load and that hold every listed
 * permission, optionally leaving out deleted and selectively deleted assets.
 */
public List<TeamsIdentifier> filterAssetsWithPermission(List<TeamsIdentifier> assetIds, List<String> permissions, boolean includeDeletedAssets,
		StorageContext context, SecuritySession session) throws BaseTeamsException{
	List<TeamsIdentifier> result = new ArrayList<TeamsIdentifier>();
	List<AssetIdentifier> assetIdsList = new ArrayList<AssetIdentifier>();
	for(TeamsIdentifier teamsId : assetIds) {
		assetIdsList.add(new AssetIdentifier(teamsId.asString()));
	}
    // Loading through retrieveAssetsById already drops assets the user cannot view. The results
    // keep the input order, with nulls that are skipped below.
    AssetEntity[] assets = retrieveAssetsById(context, assetIdsList.toArray(new AssetIdentifier[0]), session);
	for(AssetEntity asset:assets){
		// Deleted or selectively deleted assets are kept only when includeDeletedAssets is true.
		if(asset != null && (includeDeletedAssets ||
				   (!asset.getAsset().isDeleted() && !asset.getAsset().isSelectDeleted()))){
            // Administrators skip the permission list, so every loaded asset that passes the
            // deletion check is kept.
            if(session.isSystemAdministrator())
    				result.add(asset.getAsset().getAssetId());
            else{
    			boolean assetHasAllPermissions = true;
    			// A null or empty permission list keeps any loaded asset. Otherwise a single
    			// missing permission excludes the asset: with permissions [view, edit], an asset
    			// lacking edit is dropped.
    			if(permissions != null && permissions.size() != 0){
    				for(String permission : permissions){
    					if(!asset.getAsset().getAccessControlDescriptor().hasPermission(permission))
    					{
    						assetHasAllPermissions = false;
    						break;
    					}
    				}
    				if(assetHasAllPermissions)
    					result.add(asset.getAsset().getAssetId());
    			}
    			else
    				result.add(asset.getAsset().getAssetId());
            }
    	}
	}
	// The result holds asset ids in input order, one for each asset that passed.
	return result;
}

}
