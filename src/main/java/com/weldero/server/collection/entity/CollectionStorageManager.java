/*
 * Stores and queries collections, their asset memberships, per-user ratings, share access rows and
 * user-group promotions through the Hibernate session each StorageContext supplies. One eagerly
 * built instance keeps no state of its own, so every call works in the caller's session.
 * Collection reads attach an access-control descriptor (full for the owner, otherwise from
 * CollectionAccessStorageManager) and the caller's own rating, and reject or drop collections the
 * caller cannot reach. Listing methods take named query text or build SQL from filters, append a
 * de-duplicated order-by from sort criteria, apply positive paging, and turn column 0 of each row
 * into a collection id.
 */
package com.weldero.server.collection.entity;

import com.eldanex.asset.AssetFilterRequest;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.CriteriaBean;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;
import com.weldero.collection.CollectionAssetsSortCriteria;
import com.weldero.collection.CollectionConstants;
import com.weldero.collection.CollectionFilters;
import com.weldero.collection.CollectionSortCriteria;
import com.weldero.collection.security.CollectionAccessControlDescriptor;
import com.weldero.collection.security.CollectionShareAccessInfo;
import com.weldero.server.collection.entity.security.CollectionAccessStorageManager;
import com.weldero.server.collection.entity.security.CollectionShareAccessInfoEntity;
import com.weldero.server.collection.util.CollectionHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

public class CollectionStorageManager
{

    private final static Log log = LogFactory.getLog(CollectionStorageManager.class);
    // assume administrator role id as 1.
    private static final Long ADMINISTRATOR_ROLE_ID = new Long(1);

    /**
     * Names passed to getNamedQuery, so each must match the name a query is registered under.
     * Their texts are run in different ways: the GET_ALL_USER_COLLECTIONS, GET_ASSET_COLLECTIONS,
     * promoted-for-user and follow-latest texts are read with getQueryString and executed as
     * native SQL, so order-by terms appended later, such as lower(oc.name), need an oc alias in
     * that text. The DELETE texts are recompiled with createQuery as HQL, and the remaining ones
     * run directly as named queries.
     */
    public static final String GET_ALL_USER_COLLECTIONS
            = "com.weldero.server.collection.entity.CollectionStorageManager.GET_ALL_USER_COLLECTIONS";

    /**
     * Chosen by getUserCollectionsIds when no filters are given and the session user is a system
     * administrator; the shared order-by suffix is appended to its text.
     */
    public static final String GET_ALL_USER_COLLECTIONS_ADMINS
            = "com.weldero.server.collection.entity.CollectionStorageManager.GET_ALL_USER_COLLECTIONS_ADMINS";

    public static final String DELETE_COLLECTION_USER_RATING_BY_COLLECTION_ID
            = "com.weldero.server.collection.entity.CollectionStorageManager.DELETE_COLLECTION_USER_RATING_BY_COLLECTION_ID";
            
    public static final String DELETE_COLLECTION_USER_RATING_BY_USERID
            = "com.weldero.server.collection.entity.CollectionStorageManager.DELETE_COLLECTION_USER_RATING_BY_USERID";

    public static final String DELETE_COLLECTION_SHARE_ACCESS_INFO_BY_COLLECTION_ID
            = "com.weldero.server.collection.entity.security.CollectionStorageManager.DELETE_COLLECTION_SHARE_ACCESS_INFO_BY_COLLECTION_ID";

    public static final String UPDATE_RATING_INFO
            = "com.weldero.server.collection.entity.CollectionStorageManager.UPDATE_RATING_INFO";

    public static final String UPDATE_COLLECTION_NAME
            = "com.weldero.server.collection.entity.CollectionStorageManager.UPDATE_COLLECTION_NAME";

    public static final String DELETE_COLLECTION_PROMOTIONS_BY_COLLECTION_ID
            = "com.weldero.server.collection.entity.CollectionStorageManager.DELETE_COLLECTION_PROMOTIONS_BY_COLLECTION_ID";

    public static final String GET_ALL_COLLECTIONS_PROMOTED_FOR_USER
            = "com.weldero.server.collection.entity.CollectionStorageManager.GET_ALL_COLLECTIONS_PROMOTED_FOR_USER";

    public static final String DELETE_COLLECTION_PROMOTED_USER_GROUPS
            = "com.weldero.server.collection.entity.CollectionStorageManager.DELETE_COLLECTION_PROMOTED_USER_GROUPS";


    /**
     * Run as native SQL with a single logicalUoiId parameter; retrieveFollowLatestCollections
     * reads an asset id string from column 0 and a collection id string from column 1 of each row.
     */
    public static final String RETRIEVE_FOLLOW_LATEST_COLLECTIONS_BY_ASSET_ID
            = "com.weldero.server.collection.entity.CollectionStorageManager.RETRIEVE_FOLLOW_LATEST_COLLECTIONS_BY_ASSET_ID";

    /**
     * Executed as a named update by updateLatestVersionAssetsToCollection with collectionId,
     * assetId and latestAssetId all bound as strings.
     */
    public static final String UPDATE_FOLLOW_LATEST_COLLECTIONS_ASSET_ID      = "com.weldero.server.collection.entity.CollectionStorageManager.UPDATE_FOLLOW_LATEST_COLLECTIONS_ASSET_ID";

   public static final String GET_ASSET_COLLECTIONS
            = "com.weldero.server.collection.entity.CollectionStorageManager.GET_ASSET_COLLECTIONS";

    public static final String GET_ASSET_COLLECTIONS_ADMINS
            = "com.weldero.server.collection.entity.CollectionStorageManager.GET_ASSET_COLLECTIONS_ADMINS";

    /**
     * getAssetCollectionIds binds only assetId to this text and appends no order-by to it, so the
     * text cannot depend on a sessionUserId value.
     */
    public static final String GET_ASSET_COLLECTIONS_INDEXER
            = "com.weldero.server.collection.entity.CollectionStorageManager.GET_ASSET_COLLECTIONS_INDEXER";
     
    public static final String GET_COLLECTIONS_FOR_GIVEN_ASSETS
             = "com.weldero.server.collection.entity.CollectionStorageManager.GET_COLLECTIONS_FOR_GIVEN_ASSETS";

     /**
      * Takes a roleId parameter next to the assetIds list that HibernateUtil feeds in batches;
      * rows are read back as CollectionAssetEntity objects.
      */
     public static final String GET_COLLECTIONS_FOR_GIVEN_ASSETS_COLLECTION_IDS
             = "com.weldero.server.collection.entity.CollectionStorageManager.GET_COLLECTIONS_FOR_GIVEN_ASSETS_COLLECTION_IDS";
    
     
     /**
      * Takes secPolicyId and roleId and is run in a single list call without batching.
      */
     public static final String GET_COLLECTIONS_FOR_GIVEN_SECURITY_POLICY
             = "com.weldero.server.collection.entity.CollectionStorageManager.GET_COLLECTIONS_FOR_GIVEN_SECURITY_POLICY";

    /**
     * Takes collectionId as a TeamsIdentifier object plus a batched assetIds list; its rows are
     * read as AssetIdentifier values.
     */
    public static final String VALIDATE_ASSETS_IN_COLLECTION
            = "com.weldero.server.collection.entity.CollectionStorageManager.VALIDATE_ASSETS_IN_COLLECTION";

    // singleton instance
    private static final CollectionStorageManager _instance = new CollectionStorageManager();

    /**
     * Private so the static instance returned by getInstance is the only one; with no instance
     * fields, all per-call state arrives through the StorageContext and SecuritySession arguments.
     */
    private CollectionStorageManager()
    {
    }

    /**
     * The instance is created during class initialisation, which the JVM performs once, so no
     * locking is needed here.
     */
    public static final CollectionStorageManager getInstance()
    {
        return _instance;
    }


    /**
     * Saves and flushes at once so the insert runs inside this call and the identifier Hibernate
     * assigns on save is present when it is logged; the same object passed in is returned.
     * Hibernate errors are not caught here and reach the caller unwrapped.
     */
    public CollectionEntity createCollection(CollectionEntity collectionEntity, StorageContext context)
            throws BaseTeamsException
    {
        Session session = context.getHibernateSession();
        session.save(collectionEntity);
        session.flush();
        if (log.isDebugEnabled())
            log.debug("Created Collection with ID:" + collectionEntity.getId());
        return collectionEntity;

    }

    /**
     * Requests SLIM detail, so the share access list is not loaded, while the access check and the
     * caller's rating are still applied.
     */
    public CollectionEntity retrieveCollectionById(TeamsIdentifier collectionId, SecuritySession securitySession, StorageContext context) throws BaseTeamsException
    {
        log.trace(">>retrieveCollectionById()");
        String levelOfDetail=CollectionHelper.LevelOfDetail.SLIM.getPrompt();
        CollectionEntity collectionEntity = retrieveCollectionById(collectionId, levelOfDetail, securitySession, context);
        log.trace("<<retrieveCollectionById()");
        return collectionEntity;
    }

    /**
     * Loads one collection by its string id and returns null when no row exists. A found
     * collection gets a full descriptor for its owner or the one CollectionAccessStorageManager
     * computes for others; a null descriptor means no access and raises an exception. FULL detail
     * also loads the share access list, and the caller's own rating is copied in when one exists.
     * The catch wraps every BaseTeamsException raised in this block, the no-permission one
     * included, under the database-error key.
     */
    public CollectionEntity retrieveCollectionById(TeamsIdentifier collectionId, String levelOfDetail,SecuritySession securitySession, StorageContext context) throws BaseTeamsException
    {
        log.trace(">>retrieveCollectionById()");
        CollectionEntity result = null;
        try
        {
            Session session = context.getHibernateSession();
            // A null level falls back to SLIM; any other value is lowercased before the FULL
            // comparison below.
            levelOfDetail=(levelOfDetail==null)? CollectionHelper.LevelOfDetail.SLIM.getPrompt(): levelOfDetail.toLowerCase();
            result = session.get(CollectionEntity.class,
                    collectionId.asString());
            if (result != null)
            {
                CollectionAccessControlDescriptor accessControlDescriptor = null;
                // if owner then full access rights; else get collection acl permissions
                if (result.getCollection().getOwnerUserId().equalsId(securitySession.getUserId()))
                {
                    accessControlDescriptor = new CollectionAccessControlDescriptor(Boolean.TRUE);
                }
                else
                {
                    accessControlDescriptor = CollectionAccessStorageManager.getInstance()
                            .retrieveAccessControlDescriptorForCollection(collectionId, securitySession, context);
                }
                // Only the non-owner branch can leave the descriptor null, because the owner
                // branch always constructs one.
                if (accessControlDescriptor == null)
                {
                    log.error("User does not have the right permissions to access Collection");
                    throw new BaseTeamsException("message.error.collection.unable-to-get-collection-assets", "User does not have the right permissions to access collection");
                }
                else
                {
                    result.getCollection().setAccessControlDescriptor(accessControlDescriptor);
                    if(levelOfDetail.equals(CollectionHelper.LevelOfDetail.FULL.getPrompt())){
                        //retrieve accessRights
                        List<CollectionShareAccessInfoEntity> accessPermissionEntityList = retrieveCollectionShareAccessInfo(collectionId, context);
                        // Stays null rather than empty when the collection has no share rows, so
                        // FULL callers see null for an unshared collection.
                        List<CollectionShareAccessInfo> shareAccessInfoList = null;
                        if (accessPermissionEntityList != null && accessPermissionEntityList.size() > 0)
                        {
                            shareAccessInfoList = new ArrayList<>();
                            for (CollectionShareAccessInfoEntity cape : accessPermissionEntityList)
                            {
                                shareAccessInfoList.add(cape.getCollectionShareAccessInfo());
                            }
                        }
                        result.getCollection().setCollectionShareAccessInfo(shareAccessInfoList);
                    }
                    // Looks up the session user's own rating row; without one the collection's
                    // user rating is left as the entity already had it.
                    CollectionUserRatingEntity collUserRatingEntity = retrieveCollectionUserRatingByUserId(
                            collectionId, securitySession.getUserId(), context);
                    if (collUserRatingEntity != null)
                    {
                        result.getCollection().setUserRating(collUserRatingEntity.getCollectionUserRating().getRating());
                    }
                }

            }
        }
        catch (BaseTeamsException e)
        {
            throw new BaseTeamsException("message.error.collection.database.error", "Error occured while retrieving collection with id :" + collectionId.asString(), e);
        }
        log.trace("<<retrieveCollectionById()");
        return result;
    }

    /**
     * Runs the HQL from getCollectionAssetIdsQueryWithFilters and keeps only column 0 of each row,
     * the asset id. The name, import date and content type columns are selected because with
     * select distinct the ordering expressions have to appear in the select list. Paging applies
     * only to positive values: startIndex 20 with count 10 returns rows 21 to 30, while 0 and 0
     * return every row. HibernateException is rethrown under the collection default key.
     */
    public List<AssetIdentifier> getCollectionAssetIdsWithFilters(TeamsIdentifier collectionId, int startIndex, int count, AssetFilterRequest filterRequest, List<CollectionAssetsSortCriteria> sortOrders, boolean isPrivateCollectionToLoggedInUser, StorageContext context) throws BaseTeamsException
    {
        Session hibernateSession = context.getHibernateSession();
        List<AssetIdentifier> assetIds = null;
        try
        {
            String query = getCollectionAssetIdsQueryWithFilters(collectionId, filterRequest, sortOrders, isPrivateCollectionToLoggedInUser, context);
            org.hibernate.query.Query q = hibernateSession.createQuery(query.toString());
            q.setParameter("collectionId", collectionId.asString());
            if (startIndex > 0)
            {
                q.setFirstResult(startIndex);
            }
            if (count > 0)
            {
                q.setMaxResults(count);
            }
            List<Object[]> result = q.list();
            assetIds = new ArrayList<AssetIdentifier>(result.size());
            for (Object[] r : result)
            {
                assetIds.add((AssetIdentifier) r[0]);
            }
            log.debug("Retrieved filtered asset ids from collection");
            return assetIds;
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.collection.default", "Error occured while retrieveing asset ids from collection ", e);
        }
    }

    /**
     * Builds HQL joining the collection's asset rows to UoiEntity rows by asset id. With
     * excludeDeletedAssets set, rows whose contentState is DELETED or SEL_DEL are left out. Each
     * distinct sort criterion becomes a term plus direction, joined by commas: NAME ascending then
     * CREATION_DATE descending gives order by lower(uoi.name) asc , uoi.dateImported desc.
     */
    private String getCollectionAssetIdsQueryWithFilters(TeamsIdentifier collectionId, AssetFilterRequest filterRequest, List<CollectionAssetsSortCriteria> sortOrders, boolean isPrivateCollectionToLoggedInUser, StorageContext context) throws BaseTeamsException
    {
        StringBuilder query = new StringBuilder();
        query.append("select distinct cae.assetId, lower(uoi.name), uoi.dateImported, uoi.contentType");
        query.append(" from com.weldero.server.collection.entity.CollectionAssetEntity cae, com.eldanex.server.uoi.entity.UoiEntity uoi");
        query.append(" where cae.collectionId = :collectionId and uoi.id = cae.assetId ");
        if (filterRequest != null && filterRequest.isExcludeDeletedAssets())
        {
            query.append(" and ( uoi.contentState != 'DELETED' AND uoi.contentState != 'SEL_DEL' ) ");
        }
        // A null or empty list appends no order by, so the row order, and with it which rows a
        // page holds, is left to the database.
        if (sortOrders != null && !sortOrders.isEmpty())
        {
            query.append(" order by ");
            int sortOrderCount = 0;
            // The LinkedHashSet drops criteria equal to an earlier one while keeping the caller's
            // order, so the first occurrence decides each term's position.
            LinkedHashSet<CollectionAssetsSortCriteria> uniqSortOrders = new LinkedHashSet<CollectionAssetsSortCriteria>();
            for (CollectionAssetsSortCriteria sortOrder : sortOrders)
            {
                if (!uniqSortOrders.contains(sortOrder))
                {
                    uniqSortOrders.add(sortOrder);
                }
            }
            for (CollectionAssetsSortCriteria sortOrder : uniqSortOrders)
            {
                sortOrderCount++;
                CollectionConstants.CollectionAssetsSortField sortParam = sortOrder.getSortParameter();
                switch (sortParam)
                {
                    case CREATION_DATE:
                    {
                        query.append(" uoi.dateImported");
                        break;
                    }
                    case NAME:
                    {
                        query.append(" lower(uoi.name)");
                        break;
                    }
                    case CONTENT_TYPE:
                    {
                        query.append(" uoi.contentType");
                        break;
                    }
                    // Any other field falls back to sorting by lowercased name.
                    default:
                        query.append(" lower(uoi.name)");
                        break;
                }
                boolean isAsc = true;
                switch (sortOrder.getSortOrder())
                {
                    case ASCENDING:
                    {
                        query.append(" asc ");
                        isAsc = true;
                        break;
                    }
                    case DESCENDING:
                    {
                        isAsc = false;
                        query.append(" desc ");
                        break;
                    }
                    // With neither direction set nothing is appended, leaving the SQL default,
                    // ascending.
                    default:
                        break;
                }
                // When content type is the only criterion, lowercased name is appended in the same
                // direction as a secondary key: CONTENT_TYPE descending gives order by
                // uoi.contentType desc , lower(uoi.name) desc.
                if (sortParam.equals(CollectionConstants.CollectionAssetsSortField.CONTENT_TYPE) && uniqSortOrders.size() == 1)
                {
                    query.append(", lower(uoi.name)").append(isAsc ? " asc " : " desc ");
                }
                // A comma follows every term but the last, counted against the de-duplicated set
                // rather than the input list, so duplicates cannot leave a trailing comma.
                if (sortOrderCount != uniqSortOrders.size())
                    query.append(",");
            }
        }
        return query.toString();
    }

    /**
     * Stamps the update date with the current time before saveOrUpdate so the write carries it,
     * then flushes so the SQL runs within this call; Hibernate errors are not wrapped here.
     */
    public void updateCollection(CollectionEntity collectionEntity,StorageContext context) throws BaseTeamsException
    {
        Session session = context.getHibernateSession();
        collectionEntity.getCollection().setUpdateDate(new Date());
        session.saveOrUpdate(collectionEntity);
        session.flush();
    }

    /**
     * Passes SLIM detail, so descriptors and ratings are attached but share access lists are not
     * loaded.
     */
    public List<CollectionEntity> retrieveCollections(List<TeamsIdentifier> collectionIds, SecuritySession session, StorageContext context) throws BaseTeamsException
    {
        log.trace(">>retrieveCollections()");
        String levelOfDetail=CollectionHelper.LevelOfDetail.SLIM.getPrompt();
        List <CollectionEntity> collectionEntities=retrieveCollections(collectionIds, levelOfDetail,  session,  context);
        log.trace("<<retrieveCollections()");
        return collectionEntities;
    }

    /**
     * Loads collections by id and keeps only those the session user can access. Returns null when
     * no collection row matches, but an empty list when rows exist and none is accessible. The
     * result is built from a HashMap's values, so its order follows neither the input ids nor the
     * database order. Owners get a full descriptor; everyone else gets the entry from a descriptor
     * map fetched for all ids in one call.
     */
    public List<CollectionEntity> retrieveCollections(List<TeamsIdentifier> collectionIds, String levelOfDetail,SecuritySession session, StorageContext context) throws BaseTeamsException
    {
        try
        {
            List<String> _idStrings = new ArrayList<String>();
            for (TeamsIdentifier id : collectionIds)
                _idStrings.add(id.asString());

            levelOfDetail=(levelOfDetail==null)? CollectionHelper.LevelOfDetail.SLIM.getPrompt(): levelOfDetail.toLowerCase();
            Session hibernateSession = context.getHibernateSession();
            CriteriaBean criteria = new CriteriaBean(hibernateSession, CollectionEntity.class);
            List<CollectionEntity> results = (List<CollectionEntity>) HibernateUtil.executeBatchableCriteria(
                    criteria, _idStrings, context, "id");
            if (results ==null || results.size()<=0)
            {
                return null;
            }
            // retrieve access control descriptors for all requested collections
            Map<TeamsIdentifier, CollectionAccessControlDescriptor> aclDescriptors = CollectionAccessStorageManager.getInstance()
                    .retrieveAccessControlDescriptorsForCollections(_idStrings, session, context);
            Map<TeamsIdentifier, CollectionEntity> idToEntityMap = new HashMap<TeamsIdentifier, CollectionEntity>(results.size());
            for (CollectionEntity entity : results)
            {
                CollectionAccessControlDescriptor accessControlDescriptor = null;
                // The owner check runs before the map lookup, so an owner gets full rights even
                // when the fetched descriptor map has no entry for that collection.
                if (entity.getCollection().getOwnerUserId().equalsId(session.getUserId()))
                {
                    // owner since has full permissions
                    accessControlDescriptor = new CollectionAccessControlDescriptor(Boolean.TRUE);
                    // put it back in
                    aclDescriptors.put(entity.getCollection().getId(), accessControlDescriptor);
                }
                else
                {
                    accessControlDescriptor = aclDescriptors.get(entity.getEntityId());
                }
                // A collection with no descriptor never enters idToEntityMap, which is how
                // inaccessible collections drop out of the result.
                if (accessControlDescriptor != null)
                {
                    entity.getCollection().setAccessControlDescriptor(accessControlDescriptor);
                    if(levelOfDetail.equals(CollectionHelper.LevelOfDetail.FULL.getPrompt())){
                        //retrieve accessRights
                        List<CollectionShareAccessInfoEntity> accessPermissionEntityList = retrieveCollectionShareAccessInfo(entity.getCollection().getId(), context);
                        List<CollectionShareAccessInfo> shareAccessInfoList = null;
                        if (accessPermissionEntityList != null && accessPermissionEntityList.size() > 0)
                        {
                            shareAccessInfoList = new ArrayList<>();
                            for(CollectionShareAccessInfoEntity cape:accessPermissionEntityList)
                                shareAccessInfoList.add(cape.getCollectionShareAccessInfo());
                        }
                        entity.getCollection().setCollectionShareAccessInfo(shareAccessInfoList);
                    }
                    CollectionUserRatingEntity collUserRatingEntity = retrieveCollectionUserRatingByUserId(entity.getCollection().getId(), session.getUserId(), context);
                    // This path also checks that the rating object inside the entity is non-null
                    // before reading its rating.
                    if (collUserRatingEntity != null && collUserRatingEntity.getCollectionUserRating() != null)
                    {
                        entity.getCollection().setUserRating(collUserRatingEntity.getCollectionUserRating().getRating());
                    }
                    // Keyed by collection id, so two result entities with the same id would leave
                    // only the later one in the list.
                    idToEntityMap.put(entity.getCollection().getId(), entity);
                }
            }
            return idToEntityMap.values().stream().collect(Collectors.toList());
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.collection.database.error", "Database error.", e);
        }
    }

    /**
     * Hands the membership rows to HibernateUtil.batchSaveEntities on the caller's session and
     * rethrows a HibernateException under the database-error key.
     */
    public void addAssetsToCollection(List<CollectionAssetEntity> assetEntityList, StorageContext context) throws BaseTeamsException
    {
        try
        {
            Session hibernateSession = context.getHibernateSession();
            HibernateUtil.batchSaveEntities(assetEntityList, hibernateSession);
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.collection.database.error", "Database error.", e);
        }
    }
    
    /**
     * Binds the collection, current asset and latest asset ids as strings and flushes so the
     * update runs before return. The affected row count is discarded, so matching no rows is not
     * reported.
     */
    public void updateLatestVersionAssetsToCollection(TeamsIdentifier collectionId, AssetIdentifier assetId, AssetIdentifier latestVersionAssetId,StorageContext context) throws BaseTeamsException
    {
        log.trace(">>updateLatestVersionAssetsToCollection()");
        Session hibernateSession = context.getHibernateSession();
        try
        {
            org.hibernate.query.Query q = hibernateSession.getNamedQuery(UPDATE_FOLLOW_LATEST_COLLECTIONS_ASSET_ID);
            q.setParameter("collectionId", collectionId.asString());
            q.setParameter("assetId", assetId.asString());
            q.setParameter("latestAssetId", latestVersionAssetId.asString());
            q.executeUpdate();
            hibernateSession.flush();            
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.collection.database.error", "Error occured while updating collections which follows latest version of asset:"  + latestVersionAssetId.asString(), e);
        }
        log.trace("<<updateLatestVersionAssetsToCollection()");   
    }

    /**
     * Returns ids of collections listed for the session. Without filters the text is the admin or
     * non-admin named query, picked by isSystemAdministrator; with filters it comes from
     * getUserCollectionsIdsWithFilters. The de-duplicated order-by is appended, positive paging
     * applied and parameters bound before the native SQL runs. Column 0 of each row must be the
     * collection id string, and null is returned rather than an empty list when nothing comes
     * back. userId is only forwarded to the filter builder.
     */
    public List<TeamsIdentifier> getUserCollectionsIds(UserIdentifier userId, int startIndex, int count, List<CollectionSortCriteria> sortCriteria, CollectionFilters filters, StorageContext context, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getUserCollections");
        List<TeamsIdentifier> collectionIds = null;
        try
        {
            Session hibernateSession = context.getHibernateSession();
            StringBuilder query = new StringBuilder();
            // if filters are not defined query db to get all user collections; else filter based on given filters
            if(filters==null)
            {
                if (session.isSystemAdministrator())
                {
                    log.debug("User is an administrator");
                    query.append(hibernateSession.getNamedQuery(GET_ALL_USER_COLLECTIONS_ADMINS).getQueryString());
                }
                else
                {
                    log.debug("User is not an administrator - filtering collections which user have access to");
                    query.append(hibernateSession.getNamedQuery(GET_ALL_USER_COLLECTIONS).getQueryString());
                }
            }
            else
            {
                log.debug("Retrieving filtered collection ids based on the search filters.");
                // The builder returns a new StringBuilder that replaces the empty one; its text
                // ends in the filter conditions, so the order-by suffix can follow directly.
                query=getUserCollectionsIdsWithFilters(userId,startIndex,count,sortCriteria,filters,context,session);
            }

            // The loop reads sortCriteria with no null check, so callers must pass a list. An
            // empty list appends no order by clause.
            if (!sortCriteria.isEmpty())
                query.append(" order by");
            int sortOrderCount = 0;
            LinkedHashSet<CollectionSortCriteria> uniqSortOrders = new LinkedHashSet<CollectionSortCriteria>();
            for (CollectionSortCriteria colSortCriteria : sortCriteria)
            {
                if (!uniqSortOrders.contains(colSortCriteria))
                {
                    uniqSortOrders.add(colSortCriteria);
                }
            }
            // Example: UPDATED_DATE descending then NAME ascending gives order by
            // oc.last_modified_date desc , lower(oc.name) asc.
            for (CollectionSortCriteria sortOrder : uniqSortOrders)
            {
                sortOrderCount++;
                CollectionConstants.CollectionSortField sortParam = sortOrder.getSortParameter();
                // Terms name table columns because the text runs as native SQL. USER_RATING refers
                // to the quoted alias "user_rating", which the filtered base query defines; with
                // the named queries that alias has to exist in their text for this term to work.
                switch (sortParam)
                {
                    case NAME:
                    {
                        query.append(" lower(oc.name)");
                        break;
                    }
                    case CREATED_DATE:
                    {
                        query.append(" oc.created_date");
                        break;
                    }
                    case UPDATED_DATE:
                    {
                        query.append(" oc.last_modified_date");
                        break;
                    }
                    case AVERAGE_RATING:
                    {
                        query.append(" oc.average_rating");
                        break;
                    }
                    case USER_RATING:
                    {
                        query.append(" \"user_rating\" ");
                        break;
                    }
                    default:
                        query.append(" lower(oc.name)");
                        break;
                }
                switch (sortOrder.getSortOrder())
                {
                    case ASCENDING:
                    {
                        query.append(" asc ");
                        break;
                    }
                    case DESCENDING:
                    {
                        query.append(" desc ");
                        break;
                    }
                    default:
                        break;
                }
                if (sortOrderCount != uniqSortOrders.size())
                    query.append(",");
            }
            // createSQLQuery makes the text native SQL, so each row arrives as an Object array of
            // column values rather than an entity.
            org.hibernate.query.Query q = hibernateSession.createSQLQuery(query.toString());
            if (startIndex > 0)
            {
                q.setFirstResult(startIndex);
            }
            if (count > 0)
            {
                q.setMaxResults(count);
            }
            // Binding only when the placeholder is present lets the same code run both the named
            // texts and the filtered text.
            if (q.getQueryString().contains(":sessionUserId")) {
                q.setParameter("sessionUserId", session.getUserId().getTeamsId());
            }
            // The named-query path skips filter binding entirely;
            // bindUserCollectionsFilterParameters additionally checks each placeholder before
            // binding it.
            if (filters != null) {
                bindUserCollectionsFilterParameters(q, filters);
            }
            List<Object[]> result = q.list();
            // Left null when no rows come back, so callers must handle a null list.
            if(result != null && result.size()>0)
            {
                collectionIds = new ArrayList<>(result.size());
                for (Object[] r : result) {
                    collectionIds.add(new TeamsIdentifier((String)r[0]));
                }
            }
        }
        catch (HibernateException e)
        {
            e.printStackTrace();
            throw new BaseTeamsException("message.error.container.default", "error occured while retrieving user Collections", e);
        }
        log.trace("<<getUserCollections");
        return collectionIds;
    }

    /**
     * Binds just the filter values whose placeholders appear in the generated text, keeping it in
     * step with what getUserCollectionsIdsWithFilters emitted. Collection ids are converted with
     * toString and user ids with String.valueOf. The name filter is wrapped in percent signs, so
     * logo binds %logo% and, with lower() on both sides, matches any name containing logo in any
     * letter case. :sharedWithUserIds occurs twice in the text but is bound once by name.
     */
    private void bindUserCollectionsFilterParameters(Query q, CollectionFilters filters)
    {
        String queryString = q.getQueryString();
        if (queryString.contains(":filterCollectionIds")) {
            List<String> ids = new ArrayList<String>();
            for (TeamsIdentifier collectionId : filters.getCollectionIdList()) {
                ids.add(collectionId.toString());
            }
            q.setParameterList("filterCollectionIds", ids);
        }
        if (queryString.contains(":filterName")) {
            q.setParameter("filterName", "%" + filters.getFilterByName() + "%");
        }
        if (queryString.contains(":sharedByUserIds")) {
            List<String> ids = new ArrayList<String>();
            for (UserIdentifier sharedUserId : filters.getSharedByUserIds()) {
                ids.add(String.valueOf(sharedUserId));
            }
            q.setParameterList("sharedByUserIds", ids);
        }
        if (queryString.contains(":sharedWithUserIds")) {
            List<String> ids = new ArrayList<String>();
            for (UserIdentifier sharedWithUserId : filters.getSharedWithUserIds()) {
                ids.add(String.valueOf(sharedWithUserId));
            }
            q.setParameterList("sharedWithUserIds", ids);
        }
    }

    /**
     * Builds native SQL selecting collection id, lowercased name, dates, average rating and the
     * session user's rating, then appends a condition for each filter that is set. Each later
     * block prepends and only when the text no longer ends with the base query's trailing where,
     * so the first condition follows where directly. Ordering and paging are added by
     * getUserCollectionsIds after this returns.
     */
    public StringBuilder getUserCollectionsIdsWithFilters(UserIdentifier userId, int startIndex, int count, List<CollectionSortCriteria> sortCriteria, CollectionFilters filters, StorageContext context, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getUserCollectionsIdsWithFilters");
        // The correlated subquery gives the session user's own rating for each collection, or
        // null, under the quoted alias that the USER_RATING sort term refers to.
        final String GET_USER_FILTERED_COLLECTIONS_BASE_QUERY = "select distinct oc.id, lower(oc.name), oc.created_date, " +
                "oc.last_modified_date,oc.average_rating,(select ocr.user_rating from otmm_collection_ratings ocr where ocr" +
                ".user_id = :sessionUserId and ocr.collection_id = oc.id) AS \"user_rating\" from otmm_collections oc " +
                "where ";
        StringBuilder query=new StringBuilder();
        query.append(GET_USER_FILTERED_COLLECTIONS_BASE_QUERY);
        // The collection id list becomes an in list on oc.id, bound later as filterCollectionIds.
        if (filters.getCollectionIdList() != null && !filters.getCollectionIdList().isEmpty()) {
            query.append("oc.id in (:filterCollectionIds)");
        }
        // The name block decides on and by checking the collection id list, not the endsWith test
        // the later blocks use; both agree because only the id-list block can have written text
        // before it.
        if (filters.getFilterByName() != null && filters.getFilterByName().length()>0) {
                if(filters.getCollectionIdList() != null && !filters.getCollectionIdList().isEmpty())
                {
                    query.append(" and ");
                }
                query.append("lower(oc.name) like lower(:filterName) ");
        }
        // Filter-type branches are tested from the widest combination down and only the first
        // match is appended, so the set of PRIVATE and SHARED_BY_CURRENT_USER takes the second
        // branch and never reaches the single-type branches. Each branch appends one condition
        // whose or-alternatives sit inside parentheses, so it combines with earlier and-ed
        // conditions as a unit.
        if (filters.getFiltersType() != null && !filters.getFiltersType().isEmpty()){
            if (!query.toString().endsWith("where ")) {
                query.append(" and ");
            }
            if (filters.getFiltersType().contains(CollectionConstants.CollectionFiltersType.PRIVATE) &&
                    filters.getFiltersType().contains(CollectionConstants.CollectionFiltersType.SHARED_WITH_CURRENT_USER) &&
                    filters.getFiltersType().contains(CollectionConstants.CollectionFiltersType.SHARED_BY_CURRENT_USER)
                    ) {
                //scenario1: Shared - byMeflag is on and withMeIsOn and Filter IsOn:
                query.append("( (oc.owner_user_id = :sessionUserId and  oc.collection_type = 'PRIVATE') " +
                        "or (oc.id in (select ocs.collection_id from otmm_collection_security ocs where ocs.shared_by " +
                        "= :sessionUserId))" +
                        " or oc.id in (select ocs.collection_id from otmm_collection_security ocs inner join " +
                        "user_group_users ugu on ocs.user_group_id = ugu.user_group_id and ugu.user_id = " +
                        ":sessionUserId or ocs.user_id = :sessionUserId))");
            }
            else if (filters.getFiltersType().contains(CollectionConstants.CollectionFiltersType.PRIVATE) &&
                    filters.getFiltersType().contains(CollectionConstants.CollectionFiltersType.SHARED_BY_CURRENT_USER)
                    ) {
                //scenario2: Shared - byMeflag is on and Filter IsOn:
                query.append("(oc.owner_user_id = :sessionUserId and  oc.collection_type = 'PRIVATE' or " +
                        " (oc.id in (select ocs.collection_id from otmm_collection_security ocs where ocs.shared_by = " +
                        ":sessionUserId)))");
            }
            else if (filters.getFiltersType().contains(CollectionConstants.CollectionFiltersType.SHARED_BY_CURRENT_USER) &&
                    filters.getFiltersType().contains(CollectionConstants.CollectionFiltersType.SHARED_WITH_CURRENT_USER)
                    ) {
                //scenario3: Shared - withMeflag is on and byMeFlag IsOn:
                query.append("(oc.id in (select ocs.collection_id from otmm_collection_security ocs where ocs.shared_by = :sessionUserId) " +
                        "or (oc.owner_user_id != :sessionUserId and oc.collection_type = 'SHARED' and " +
                        "oc.id in" +
                        "(select ocs.collection_id from otmm_collection_security ocs" +
                        " inner join user_group_users ugu on ocs.user_group_id = ugu.user_group_id and ugu.user_id = " +
                        ":sessionUserId" +
                        " or ocs.user_id = :sessionUserId)))");
            }
            else if (filters.getFiltersType().contains(CollectionConstants.CollectionFiltersType.PRIVATE) &&
                    filters.getFiltersType().contains(CollectionConstants.CollectionFiltersType.SHARED_WITH_CURRENT_USER)) {
                //scenario4: Shared - withMeflag is on and Filter IsOn:
                query.append("((oc.owner_user_id = :sessionUserId and oc.collection_type = 'PRIVATE') or " +
                        "(oc.owner_user_id != :sessionUserId and oc.collection_type = 'SHARED' and oc.id in " +
                        "(select ocs.collection_id from otmm_collection_security ocs " +
                        " inner join user_group_users ugu on ocs.user_group_id = ugu.user_group_id and ugu.user_id = " +
                        ":sessionUserId or ocs.user_id = :sessionUserId)))");
            }
            else if (filters.getFiltersType().contains(CollectionConstants.CollectionFiltersType.PRIVATE)) {
                //scenario5: Shared - Filter IsOn:
                query.append("oc.owner_user_id = :sessionUserId and  oc.collection_type = 'PRIVATE'");
            } else if (filters.getFiltersType().contains(CollectionConstants.CollectionFiltersType.SHARED_BY_CURRENT_USER)) {
                //Scenario 6: Shared - byMeFlag is on:
                query.append("oc.id in (select ocs.collection_id from otmm_collection_security ocs where ocs.shared_by = :sessionUserId)");
            } else if (filters.getFiltersType().contains(CollectionConstants.CollectionFiltersType.SHARED_WITH_CURRENT_USER)) {
                //scenario7: Shared - withMeflag is on:
                query.append("oc.owner_user_id != :sessionUserId and oc.collection_type = 'SHARED' " +
                        "and oc.id in (select ocs.collection_id from otmm_collection_security ocs " +
                        "inner join user_group_users ugu on ocs.user_group_id = ugu.user_group_id and ugu.user_id = :sessionUserId " +
                        "or ocs.user_id = :sessionUserId)");
            }
        }else if ((filters.getSharedByUserIds() != null && !filters.getSharedByUserIds().isEmpty()) || (filters.getSharedWithUserIds() != null
                && !filters.getSharedWithUserIds().isEmpty()) || (filters.getSharedWithUserGroupIds() != null
                && !filters.getSharedWithUserGroupIds().isEmpty())) {
            // Reached only when no filter type is set, so filter types take precedence over the
            // shared-by, shared-with and group id lists. The sub-conditions are joined with or
            // inside one pair of parentheses, and sharedOtherUser records that an earlier one was
            // written so the next is prefixed with or.
            boolean sharedOtherUser = false;
            if (!query.toString().endsWith("where ")) {
                query.append(" and ");
            }
            query.append("(");
            // Matches security rows shared by any listed user and granted directly to the session
            // user through ocs.user_id; the ids are bound later as a list parameter.
            if (filters.getSharedByUserIds() != null && !filters.getSharedByUserIds().isEmpty()) {
                query.append("oc.id in (select ocs.collection_id from otmm_collection_security ocs where ocs.shared_by in (");
                query.append(":sharedByUserIds");
                query.append(") and ocs.user_id = :sessionUserId)");
                sharedOtherUser = true;
            }
            if (filters.getSharedWithUserIds() != null && !filters.getSharedWithUserIds().isEmpty()) {
                if (sharedOtherUser) {
                    query.append(" or ");
                }
                query.append("" +
                        "oc.id in (select ocs.collection_id from otmm_collection_security ocs " +
                        "inner join user_group_users ugu on ocs.user_group_id = ugu.user_group_id ");
                query.append("and ugu.user_id in (");
                query.append(":sharedWithUserIds");
                query.append(") or ocs.user_id in (");
                query.append(":sharedWithUserIds");
                query.append("))");
                sharedOtherUser = true;
            }
            if (filters.getSharedWithUserGroupIds() != null && !filters.getSharedWithUserGroupIds().isEmpty()) {
                if (sharedOtherUser) {
                    query.append(" or ");
                }
                StringBuilder sharedUserGrpsList = new StringBuilder();
                for (TeamsNumberIdentifier sharedWithUserGrpId : filters.getSharedWithUserGroupIds()) {
                    sharedUserGrpsList.append("'");
                    sharedUserGrpsList.append(sharedWithUserGrpId);
                    sharedUserGrpsList.append("'");
                    sharedUserGrpsList.append(",");
                }
                query.append("oc.id in (select ocs.collection_id from otmm_collection_security " +
                        "ocs inner join user_group_users ugu on ocs.user_group_id = ugu.user_group_id ");
                query.append("and ocs.user_group_id in (");
                query.append(sharedUserGrpsList.substring(0, sharedUserGrpsList.length() - 1));
                query.append("))");
            }
            query.append(")");
        }
        //filter for promoted and public website
        if(filters.getSharedFiltersType() != null && (filters.getSharedFiltersType().contains(CollectionConstants.CollectionSharedFiltersType.PROMOTED) ||
                filters.getSharedFiltersType().contains(CollectionConstants.CollectionSharedFiltersType.PUBLIC_WEBSITE))) {
            // This block is and-ed onto whatever conditions precede it, filter-type or shared-id
            // ones included; with both PUBLIC_WEBSITE and PROMOTED set the two subqueries are
            // joined by or, so a collection matching either passes.
            if (!query.toString().endsWith("where ")) {
                query.append(" and ");
            }
            query.append("(");
            if(filters.getSharedFiltersType().contains(CollectionConstants.CollectionSharedFiltersType.PUBLIC_WEBSITE)){
                // PUBLIC_WEBSITE matches collections whose microsite column is set.
                query.append("oc.id in (select ocm.id from otmm_collections ocm where ocm.microsite is not null)");
                if(filters.getSharedFiltersType().contains(CollectionConstants.CollectionSharedFiltersType.PROMOTED)){
                    query.append(" or ");
                }
            }
            if(filters.getSharedFiltersType().contains(CollectionConstants.CollectionSharedFiltersType.PROMOTED)){
                // PROMOTED matches collections promoted to a user group that the session user
                // belongs to.
                query.append("oc.id in (select ocp.collection_id from otmm_collection_promotions ocp \r\n" +
                        "     inner join user_group_users ugu on ocp.user_group_id = ugu.user_group_id and ugu.user_id = :sessionUserId)");
            }
            query.append(")");
        }
        log.trace("<<getUserCollectionsIdsWithFilters");
        return query;
    }

    /**
     * Returns share rows whose embedded collectionShareAccessInfo.collectionId equals the given
     * identifier, compared as a TeamsIdentifier object rather than a string. The list starts empty
     * and is replaced by the criteria result, which is empty when nothing matches; a
     * HibernateException is rethrown under the database-error key.
     */
    public List<CollectionShareAccessInfoEntity> retrieveCollectionShareAccessInfo(
            TeamsIdentifier collectionId, StorageContext storageContext)
            throws BaseTeamsException
    {
        log.trace(">>retrieveCollectionShareAccessInfo");
        List<CollectionShareAccessInfoEntity> collectionShareAccessInfoList = new ArrayList<CollectionShareAccessInfoEntity>();
        try
        {
            Session session = storageContext.getHibernateSession();
            Criteria cr =  session.createCriteria(CollectionShareAccessInfoEntity.class);
            cr.add(Restrictions.eq("collectionShareAccessInfo.collectionId", collectionId));
            collectionShareAccessInfoList = cr.list();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.collection.database.error", "Database error", e);
        }
        log.trace("<<retrieveCollectionShareAccessInfo");
        return collectionShareAccessInfoList;
    }

    /**
     * Fetches every rating row for the collection by the embedded collectionId; the null check
     * only logs, and the list is returned as it came back.
     */
    public List<CollectionUserRatingEntity> retrieveCollectionUserRatings(TeamsIdentifier collectionId,
                                                                          StorageContext storageContext)
            throws BaseTeamsException
    {
        log.trace(">>retrieveCollectionUserRatings");
        List<CollectionUserRatingEntity> collectionUserRatingsList = new ArrayList<CollectionUserRatingEntity>();
        try
        {
            Session session = storageContext.getHibernateSession();
            Criteria cr =  session.createCriteria(CollectionUserRatingEntity.class);
            cr.add(Restrictions.eq("collectionUserRating.collectionId", collectionId));
            collectionUserRatingsList = cr.list();
            if(collectionUserRatingsList == null){
                log.warn("No user ratings found for collection id :"+collectionId.toString());
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.collection.database.error", "Database error", e);
        }
        log.trace("<<retrieveCollectionUserRatings");
        return collectionUserRatingsList;
    }


    /**
     * Returns the first rating row for the collection and user pair, or null when none exists; if
     * several rows match, which one comes first depends on database order. There is no catch here,
     * so Hibernate errors reach the caller unwrapped.
     */
    public CollectionUserRatingEntity retrieveCollectionUserRatingByUserId(TeamsIdentifier collectionId,
                                                                           UserIdentifier userId, StorageContext storageContext) throws BaseTeamsException
    {
        log.trace(">>retrieveCollectionUserRatingByUserId()");
        Session session = storageContext.getHibernateSession();
        CollectionUserRatingEntity userRatingEntity = null;
        org.hibernate.Criteria criteria = session.createCriteria(CollectionUserRatingEntity.class)
                                            .add( Restrictions.eq("collectionUserRating.collectionId", collectionId))
                                            .add( Restrictions.eq("collectionUserRating.userId", userId));

            List<CollectionUserRatingEntity> userRatingEntities = criteria.list();

        if (userRatingEntities != null && !userRatingEntities.isEmpty()) {
            userRatingEntity = userRatingEntities.get(0);
        }
        else {
            log.debug("No user rating found for collection id :" + collectionId.toString());
        }

        log.trace("<<retrieveCollectionUserRatingByUserId()");
        return userRatingEntity;
    }


    /**
     * Loads the collection first so a missing id raises collection-does-not-exist, then deletes
     * and flushes. It returns true whenever it returns at all, since every other path throws. The
     * not-found exception is a BaseTeamsException and so passes the HibernateException catch
     * unchanged.
     */
    public Boolean deleteCollection(TeamsIdentifier collectionId,
                                    StorageContext storageContext) throws BaseTeamsException
    {

        boolean isSuccess=false;
        try
        {
            Session session = storageContext.getHibernateSession();
            CollectionEntity collectionEntity = session.get(CollectionEntity.class,
                    collectionId.asString());
            if(collectionEntity==null){
                log.warn("No Collection found with provided id :"+collectionId.toString());
                throw new BaseTeamsException("message.error.collection.collection-does-not-exists",
                        "Database error");
            }
            else{
                session.delete(collectionEntity);
                session.flush();
                isSuccess = true;
            }
        }
        catch (HibernateException e)
        {
            log.error("Database Error",e);
            throw new BaseTeamsException("message.error.collection.database.error", "Database error", e);
        }
        return isSuccess;
    }

    /**
     * Deletes the membership entities through HibernateUtil on the caller's session; on failure
     * the Hibernate exception's text is appended to the message as well as kept as the cause.
     */
    public void removeAssetsFromCollection(List<CollectionAssetEntity> collEntityList, StorageContext context) throws BaseTeamsException
    {
        log.trace(">>removeAssetsFromCollection()");
        Session hibernateSession = context.getHibernateSession();
        try
        {
            HibernateUtil.batchDeleteEntities(collEntityList, hibernateSession);
        }
        catch (HibernateException bte)
        {
            throw new BaseTeamsException("message.error.collection.unable-to-remove-collection-assets", "Unable to remove assets from collection " + bte, bte);
        }
        log.trace("<<removeAssetsFromCollection()");
    }

    /**
     * saveOrUpdate inserts a transient rating and updates one that already has an identifier, and
     * the flush sends the SQL now. The collection's rating count and average are written
     * separately by updateCollectionRatingInfo.
     */
    public void addorUpdateUserRating(CollectionUserRatingEntity userRatingEntity, StorageContext context) throws BaseTeamsException
    {
        log.trace(">>addorUpdateUserRating()");
        Session hibernateSession = context.getHibernateSession();
        hibernateSession.saveOrUpdate(userRatingEntity);
        hibernateSession.flush();
        if (log.isDebugEnabled())
            log.debug("Adding/Updating rating for user : " + userRatingEntity.getUserId());
        log.trace("<<addorUpdateUserRating()");
    }

    /**
     * Writes the supplied count and average through the named update and returns the affected row
     * count, 0 when no collection has the id. Nothing here derives the values from the rating
     * rows; a caller that counted ratings of 4 and 5 would pass 2 and 4.5.
     */
    public int updateCollectionRatingInfo(TeamsIdentifier collectionId, int ratingCount, float avgRating, StorageContext context) throws BaseTeamsException
    {
        int queryResult = 0;
        log.trace(">>updateCollectionRatingInfo()");
        Session hibernateSession = context.getHibernateSession();
        try
        {
            org.hibernate.query.Query q = hibernateSession.getNamedQuery(UPDATE_RATING_INFO);
            q.setInteger("ratingCount", ratingCount);
            q.setFloat("averageRating", avgRating);
            q.setParameter("collectionId", collectionId.asString());
            queryResult = q.executeUpdate();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.collection.unable-to-update", "Error occured while updating collection rating info.", e);
        }
        log.trace("<<updateCollectionRatingInfo()");
        return queryResult;
    }

    /**
     * Renames through the named update without loading the entity and returns the rows changed, 0
     * for an unknown id.
     */
    public int updateCollectionName(TeamsIdentifier collectionId, String updatedName, StorageContext context) throws BaseTeamsException
    {
        int queryResult = 0;
        log.trace(">>updateCollectionName()");
        Session hibernateSession = context.getHibernateSession();
        try
        {
            org.hibernate.query.Query q = hibernateSession.getNamedQuery(UPDATE_COLLECTION_NAME);
            q.setParameter("updatedName", updatedName);
            q.setParameter("collectionId", collectionId.asString());
            queryResult = q.executeUpdate();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.collection.unable-to-update", "Error occured while updating collection name.", e);
        }
        log.trace("<<updateCollectionName()");
        return queryResult;
    }

    /**
     * Recompiles the named query's text with createQuery and binds the collection id as a
     * TeamsIdentifier object. Returns false when no row was deleted, which is only logged; a
     * HibernateException is rethrown rather than turned into false.
     */
    public Boolean deleteCollectionShareAccessInfo(TeamsIdentifier collectionId, StorageContext storageContext)  throws BaseTeamsException
    {
        log.trace(">>deleteCollectionShareAccessInfo()");
        boolean isSuccess=true;
        try
        {
            Session session = storageContext.getHibernateSession();
            org.hibernate.query.Query query=session.createQuery(session.getNamedQuery(DELETE_COLLECTION_SHARE_ACCESS_INFO_BY_COLLECTION_ID).getQueryString());
            query.setParameter("collectionId",collectionId);
            int count=query.executeUpdate();
            if(count>0)
            {
                isSuccess=true;
                log.warn("Deleted share access info for collection id :" + collectionId.toString());
            }
            else{
                isSuccess=false;
                log.warn("No share access access info found for collection id :"+collectionId.toString());
            }
        }
        catch (HibernateException e)
        {
            isSuccess=false;
            throw new BaseTeamsException("message.error.collection.database.error", "Database error", e);
        }
        log.trace("<<deleteCollectionShareAccessInfo()");
        return isSuccess;
    }

    /**
     * Follows the same pattern for the collection's rating rows: false means no row matched, not
     * that the delete failed.
     */
    public Boolean deleteCollectionRatings(TeamsIdentifier collectionId, StorageContext storageContext) throws BaseTeamsException
    {
        log.trace(">>deleteCollectionRatings()");
        boolean isSuccess=true;
        try
        {
            Session session = storageContext.getHibernateSession();
            org.hibernate.query.Query query=session.createQuery(session.getNamedQuery(DELETE_COLLECTION_USER_RATING_BY_COLLECTION_ID).getQueryString());
            query.setParameter("collectionId",collectionId);
            int count=query.executeUpdate();
            if(count>0) {
                isSuccess = true;
                log.warn("Deleted user rating for collection id :" + collectionId.toString());
            }
            else{
                isSuccess=false;
                log.warn("No user ratings found for collection id :"+collectionId.toString());
            }
        }
        catch (HibernateException e)
        {
            isSuccess=false;
            throw new BaseTeamsException("message.error.collection.database.error", "Database error", e);
        }
        log.trace("<<deleteCollectionRatings()");
        return isSuccess;
    }

    /**
     * Binds the collection id, then hands the query and the user ids to HibernateUtil under the
     * parameter name userIdList to run the update. The deleted row count is not inspected, so true
     * comes back whenever no exception occurs.
     */
    public Boolean deleteCollectionRatingsByUserId(TeamsIdentifier collectionId,List<UserIdentifier> userIdList, StorageContext storageContext) throws BaseTeamsException
    {
        log.trace(">>deleteCollectionRatingsByUserId()");
        boolean isSuccess=true;
        try
        {
            Session session = storageContext.getHibernateSession();
            org.hibernate.query.Query query=session.createQuery(session.getNamedQuery(DELETE_COLLECTION_USER_RATING_BY_USERID).getQueryString());
            query.setParameter("collectionId",collectionId);
            HibernateUtil.executeUpdateWithParamList(query, userIdList, storageContext, "userIdList");
        }
        catch (HibernateException e)
        {
            isSuccess=false;
            throw new BaseTeamsException("message.error.collection.database.error", "Database error", e);
        }
        log.trace("<<deleteCollectionRatingsByUserId()");
        return isSuccess;
    }

    /**
     * Saves the promotion rows through HibernateUtil.batchSaveEntities; the debug message takes
     * the collection id from the first entry of the list.
     */
    public void promoteCollection(List<CollectionPromotionEntity> promotionEntityList, StorageContext context) throws BaseTeamsException
    {
        log.trace(">>promoteCollection()");
        try
        {
            Session hibernateSession = context.getHibernateSession();
            HibernateUtil.batchSaveEntities(promotionEntityList, hibernateSession);
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.collection.database.error", "Database error.", e);
        }
        if (log.isDebugEnabled()) {
            log.debug("Promoting collection with id : " + promotionEntityList.get(0).getCollectionId());
        }
        log.trace("<<promoteCollection()");
    }

    /**
     * Returns the collection's promotions after evicting each from the session, so later changes
     * to these objects are neither tracked nor flushed by Hibernate. With no promotions, the
     * criteria's empty list is returned.
     */
    public List<CollectionPromotionEntity> retrieveCollectionPromotions
            (TeamsIdentifier collectionId, StorageContext context) throws BaseTeamsException {
        log.trace(">>retrieveCollectionPromotions()");
        Session hibernateSession = context.getHibernateSession();
        org.hibernate.Criteria criteria = hibernateSession.createCriteria(CollectionPromotionEntity.class)
                .add( Restrictions.eq("collectionId", collectionId));
        List<CollectionPromotionEntity> promotionEntities = criteria.list();
        if (promotionEntities != null && !promotionEntities.isEmpty()) {
            // detach the retrieved promotions from the hibernate session
            for (CollectionPromotionEntity promotionEntity : promotionEntities) {
                hibernateSession.evict(promotionEntity);
            }
            return promotionEntities;
        }
        else {
            log.debug("No promotions exists for collection with id :" + collectionId.toString());
        }
        log.trace("<<retrieveCollectionPromotions()");
        return promotionEntities;
    }

    /**
     * Deletes every promotion row of the collection in one HQL update; false only means no row
     * matched.
     */
    public Boolean deleteCollectionPromotions(TeamsIdentifier collectionId, StorageContext storageContext)  throws BaseTeamsException {
        log.trace(">>deleteCollectionPromotions()");
        boolean isSuccess = true;
        try {
            Session session = storageContext.getHibernateSession();
            org.hibernate.query.Query query = session.createQuery(session.getNamedQuery(DELETE_COLLECTION_PROMOTIONS_BY_COLLECTION_ID).getQueryString());
            query.setParameter("collectionId", collectionId);
            int count = query.executeUpdate();
            if (count > 0) {
                isSuccess = true;
                log.debug("Deleted all promotions for collection id :" + collectionId.toString());
            }
            else {
                isSuccess = false;
                log.debug("No promotions found for collection id :" + collectionId.toString());
            }
        }
        catch (HibernateException e) {
            isSuccess = false;
            throw new BaseTeamsException("message.error.collection.database.error", "Database error", e);
        }
        log.trace("<<deleteCollectionPromotions()");
        return isSuccess;
    }

    /**
     * Runs the delete once per user group, with collectionId bound a single time and userGroupId
     * rebound on each pass. The return value is the row count of the final pass rather than a
     * total, and 0 for an empty array.
     */
    public int deleteCollectionPromotedUserGroups(TeamsNumberIdentifier[] userGroupIdList, TeamsIdentifier collectionId, StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>deleteCollectionPromotedUserGroups()");
        int queryResult = 0;
        try {
            Session session = storageContext.getHibernateSession();
            org.hibernate.query.Query query = session.createQuery(session.getNamedQuery(DELETE_COLLECTION_PROMOTED_USER_GROUPS).getQueryString());
            query.setParameter("collectionId", collectionId);
            for (TeamsNumberIdentifier userGroupId:userGroupIdList) {
                query.setParameter("userGroupId", userGroupId);
                queryResult= query.executeUpdate();
            }
        }
        catch (HibernateException e) {
            throw new BaseTeamsException("message.error.collection.database.error", "Database error", e);
        }
        log.trace("<<deleteCollectionPromotedUserGroups()");
        return queryResult;
    }

    /**
     * Lists collections promoted to the session user through the named query run as native SQL,
     * with the same de-duplicated order-by and positive paging as getUserCollectionsIds.
     * sessionUserId comes from the SecuritySession, not from userId. Returns null when nothing
     * matches.
     */
    public List<TeamsIdentifier> getCollectionsIdsPromotedforUser(UserIdentifier userId, int startIndex, int count, List<CollectionSortCriteria> sortCriteria, StorageContext context, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getCollectionIdsPromotedforUser");
        List<TeamsIdentifier> collectionIds = null;
        try
        {
            Session hibernateSession = context.getHibernateSession();
            StringBuilder query = new StringBuilder();
            {
                log.debug("Get all collections promoted for a user.");
                query.append(hibernateSession.getNamedQuery(GET_ALL_COLLECTIONS_PROMOTED_FOR_USER).getQueryString());
            }
            if (sortCriteria != null && !sortCriteria.isEmpty())
            {
                query.append(" order by ");
                int sortOrderCount = 0;
                LinkedHashSet<CollectionSortCriteria> uniqSortOrders = new LinkedHashSet<CollectionSortCriteria>();
                for (CollectionSortCriteria colSortCriteria : sortCriteria)
                {
                    if (!uniqSortOrders.contains(colSortCriteria))
                    {
                        uniqSortOrders.add(colSortCriteria);
                    }
                }
                for (CollectionSortCriteria sortOrder : uniqSortOrders)
                {
                    sortOrderCount++;
                    CollectionConstants.CollectionSortField sortParam = sortOrder.getSortParameter();
                    switch (sortParam)
                    {
                        case NAME:
                        {
                            query.append(" lower(oc.name)");
                            break;
                        }
                        case CREATED_DATE:
                        {
                            query.append(" oc.created_date");
                            break;
                        }
                        case UPDATED_DATE:
                        {
                            query.append(" oc.last_modified_date");
                            break;
                        }
                        case AVERAGE_RATING:
                        {
                            query.append(" oc.average_rating");
                            break;
                        }
                        case USER_RATING:
                        {
                            query.append(" \"user_rating\" ");
                            break;
                        }
                        default:
                            query.append(" lower(oc.name)");
                            break;
                    }
                    switch (sortOrder.getSortOrder())
                    {
                        case ASCENDING:
                        {
                            query.append(" asc ");
                            break;
                        }
                        case DESCENDING:
                        {
                            query.append(" desc ");
                            break;
                        }
                        default:
                            break;
                    }
                    if (sortOrderCount != uniqSortOrders.size())
                        query.append(",");
                }
            }
            org.hibernate.query.Query q = hibernateSession.createSQLQuery(query.toString());
            if (startIndex > 0)
            {
                q.setFirstResult(startIndex);
            }
            if (count > 0)
            {
                q.setMaxResults(count);
            }
            q.setParameter("sessionUserId", session.getUserId().getTeamsId());
            List<Object[]> result = q.list();
            if(result != null && result.size()>0)
            {
                collectionIds=new ArrayList<>(result.size());
                for(Object[] r: result){
                    collectionIds.add(new TeamsIdentifier((String)r[0]));
                }
            }
        }
        catch (HibernateException e)
        {
            e.printStackTrace();
            throw new BaseTeamsException("message.error.collection.database.error", "error occured while retrieving collections promoted for a user", e);
        }
        log.trace("<<getCollectionIdsPromotedforUser");
        return collectionIds;
    }

    /**
     * Chooses the indexer, admin or non-admin named query and returns collection ids from column
     * 0. In indexer mode ordering is skipped and only assetId is bound; the other modes also bind
     * sessionUserId. The list starts empty and is replaced only when rows arrive, so an empty
     * list, not null, comes back when nothing matches.
     */
    public List<TeamsIdentifier> getAssetCollectionIds(AssetIdentifier assetId, int startIndex, int count,List<CollectionSortCriteria> sortCriteria, boolean useIndexerRules, StorageContext context,SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getAssetCollections");
        List<TeamsIdentifier> collectionIds = new ArrayList<TeamsIdentifier>();
        try
        {
            Session hibernateSession = context.getHibernateSession();
            StringBuilder query = new StringBuilder();
            if (useIndexerRules)
            {
                log.debug("User is the indexer");
                query.append(hibernateSession.getNamedQuery(GET_ASSET_COLLECTIONS_INDEXER).getQueryString());
            }
            else{
                if (session.isSystemAdministrator())
                {
                    log.debug("User is an administrator");
                    query.append(hibernateSession.getNamedQuery(GET_ASSET_COLLECTIONS_ADMINS).getQueryString());
                 }
                else
                {
                    log.debug("User is not an administrator - filtering collections which user have access to");
                    query.append(hibernateSession.getNamedQuery(GET_ASSET_COLLECTIONS).getQueryString());
                }
            }
            // An empty list appends no order by clause.
            if (sortCriteria != null && !sortCriteria.isEmpty() && !useIndexerRules)
            {
                query.append(" order by ");
                int sortOrderCount = 0;
                LinkedHashSet<CollectionSortCriteria> uniqSortOrders = new LinkedHashSet<CollectionSortCriteria>();
                for (CollectionSortCriteria colSortCriteria : sortCriteria)
                {
                    if (!uniqSortOrders.contains(colSortCriteria))
                    {
                        uniqSortOrders.add(colSortCriteria);
                    }
                }
                for (CollectionSortCriteria sortOrder : uniqSortOrders)
                {
                    sortOrderCount++;
                    CollectionConstants.CollectionSortField sortParam = sortOrder.getSortParameter();
                    switch (sortParam)
                    {
                        case NAME:
                        {
                            query.append(" lower(oc.name)");
                            break;
                        }
                        case CREATED_DATE:
                        {
                            query.append(" oc.created_date");
                            break;
                        }
                        case UPDATED_DATE:
                        {
                            query.append(" oc.last_modified_date");
                            break;
                        }
                        case AVERAGE_RATING:
                        {
                            query.append(" oc.average_rating");
                            break;
                        }
                        case USER_RATING:
                        {
                            query.append(" \"user_rating\" ");
                            break;
                        }
                        default:
                            query.append(" lower(oc.name)");
                            break;
                    }
                    switch (sortOrder.getSortOrder())
                    {
                        case ASCENDING:
                        {
                            query.append(" asc ");
                            break;
                        }
                        case DESCENDING:
                        {
                            query.append(" desc ");
                            break;
                        }
                        default:
                            break;
                    }
                    if (sortOrderCount != uniqSortOrders.size())
                        query.append(",");
                }
            }
            org.hibernate.query.Query q = hibernateSession.createSQLQuery(query.toString());
            if (startIndex > 0)
            {
                q.setFirstResult(startIndex);
            }
            if (count > 0)
            {
                q.setMaxResults(count);
            }
            q.setParameter("assetId", assetId.asString());
            if (!useIndexerRules)
            {
                q.setParameter("sessionUserId", session.getUserId().getTeamsId());
            }
            List<Object[]> result = q.list();
            if(result != null && result.size()>0)
            {
                collectionIds=new ArrayList<>(result.size());
                for(Object[] r: result){
                    collectionIds.add(new TeamsIdentifier((String)r[0]));
                }
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.container.default", "Error occured while retrieving asset associated collections", e);
        }
        log.trace("<<getAssetCollectionIds");
        return collectionIds;
    }

     /**
      * Feeds the asset ids to the named query in batches through HibernateUtil and groups the
      * returned membership rows by asset. Rows (A1,C1), (A1,C2) and (A2,C1) give A1 mapped to [C1,
      * C2] and A2 to [C1]. Assets in no collection get no key, and null is returned when no row
      * comes back.
      */
     public  Map<AssetIdentifier, List<TeamsIdentifier>> getAssetsCollectionIdsFilterByAssetIds(List<AssetIdentifier> assetIdList,
                                                                                      StorageContext context,SecuritySession session) throws BaseTeamsException {
        log.trace(">>getAssetCollectionIds");
        Map<AssetIdentifier, List<TeamsIdentifier>> validMap = null;
        try
        {
            Session hibernateSession = context.getHibernateSession();
            //get the asset id and collection id of the collections which contain the given assets
            org.hibernate.query.Query q = hibernateSession.getNamedQuery(GET_COLLECTIONS_FOR_GIVEN_ASSETS);
            List<CollectionAssetEntity> queryResult = (List<CollectionAssetEntity>) HibernateUtil.executeBatchableQueryWithParamList(q, "assetIds", assetIdList);
            if (queryResult != null && queryResult.size() > 0) {
                validMap = new HashMap<>(queryResult.size());
                for (CollectionAssetEntity result :queryResult) {
                    AssetIdentifier assetId = result.getAssetId();
                    List<TeamsIdentifier> collectionList=validMap.get(assetId)==null? new ArrayList<TeamsIdentifier>(): validMap.get(assetId);
                    collectionList.add(result.getCollectionId());
                    validMap.put(assetId,collectionList);
                }
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.collection.database.error", "Error occured retrieving collections for the given assets", e);
        }
        log.trace("<<getAssetCollectionIds");
        return validMap;
    }
    
    /**
     * Uses the same batching but groups by collection: rows (A1,C1), (A2,C1) and (A1,C2) give C1
     * mapped to [A1, A2] and C2 to [A1]. The administrator role id is bound as roleId next to the
     * batched assetIds.
     */
    public Map<TeamsIdentifier, List<AssetIdentifier>> getAssetsCollectionIdsFilterByCollectionIds(List<AssetIdentifier> assetIdList,
                                                                                                   StorageContext context,SecuritySession session) throws BaseTeamsException {
        log.trace(">>getAssetCollectionIds");
        Map<TeamsIdentifier, List<AssetIdentifier>> validMap = null;
        try
        {
            Session hibernateSession = context.getHibernateSession();
            //get the asset id and collection id which belongs to collection which list the assets .For non admin case only
            org.hibernate.query.Query q = hibernateSession.getNamedQuery(GET_COLLECTIONS_FOR_GIVEN_ASSETS_COLLECTION_IDS);
            q.setParameter("roleId", ADMINISTRATOR_ROLE_ID);
            List<CollectionAssetEntity> queryResult = (List<CollectionAssetEntity>) HibernateUtil.executeBatchableQueryWithParamList(q, "assetIds", assetIdList);
            if (queryResult != null && queryResult.size() > 0) {
                validMap = new HashMap<>(queryResult.size());
                for (CollectionAssetEntity result :queryResult) {
                    TeamsIdentifier collectionId = result.getCollectionId();
                    List<AssetIdentifier> assetsList=validMap.get(collectionId)==null? new ArrayList<AssetIdentifier>(): validMap.get(collectionId);
                    assetsList.add(result.getAssetId());
                    validMap.put(collectionId,assetsList);
                }
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.collection.database.error", "Error occured retrieving collections for the given assets for non administrator owner collections", e);
        }
        log.trace("<<getAssetCollectionIds");
        return validMap;
    }
    
    /**
     * Binds the security policy id and the administrator role id and runs the query once without
     * batching. Rows are grouped by collection as in the list overload, and null is returned for
     * an empty result.
     */
    public Map<TeamsIdentifier, List<AssetIdentifier>> getAssetsCollectionIdsFilterByCollectionIds(Long secPolicyId,
                                                                                                   StorageContext context,SecuritySession session) throws BaseTeamsException {
        log.trace(">>getAssetCollectionIds");
        Map<TeamsIdentifier, List<AssetIdentifier>> validMap = null;
        try
        {
            Session hibernateSession = context.getHibernateSession();
            //get the asset id and collection id which belongs to collection which list the assets .For non admin case only
            org.hibernate.query.Query q = hibernateSession.getNamedQuery(GET_COLLECTIONS_FOR_GIVEN_SECURITY_POLICY);
            q.setParameter("secPolicyId", secPolicyId);
            q.setParameter("roleId", ADMINISTRATOR_ROLE_ID);
            List<CollectionAssetEntity> queryResult = (List<CollectionAssetEntity>) q.list();
            if (queryResult != null && queryResult.size() > 0) {
                validMap = new HashMap<>(queryResult.size());
                for (CollectionAssetEntity result :queryResult) {
                    TeamsIdentifier collectionId = result.getCollectionId();
                    List<AssetIdentifier> assetsList=validMap.get(collectionId)==null? new ArrayList<AssetIdentifier>(): validMap.get(collectionId);
                    assetsList.add(result.getAssetId());
                    validMap.put(collectionId,assetsList);
                }
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.collection.database.error", "Error occured retrieving collections for the given assets for non administrator owner collections", e);
        }
        log.trace("<<getAssetCollectionIds");
        return validMap;
    }

    /**
     * Uses the admin or non-admin asset query like getAssetCollectionIds, narrowed to collections
     * linked from sourceId in teams_links with link type USR-CST. The added condition starts with
     * and and is appended before any order-by, so the named text must end inside its where clause.
     * assetId, sessionUserId and sourceId are always bound, and an empty list comes back when
     * nothing matches.
     */
    public List<TeamsIdentifier> getAssetSubscribedCollectionIds(AssetIdentifier assetId, int startIndex, int count,List<CollectionSortCriteria> sortCriteria,
                                                                 String sourceId, StorageContext context,SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getAssetSubscribedCollectionIds");
        List<TeamsIdentifier> collectionIds = new ArrayList<TeamsIdentifier>();
        try
        {
            Session hibernateSession = context.getHibernateSession();
            StringBuilder query = new StringBuilder();
            if (session.isSystemAdministrator())
            {
                log.debug("User is an administrator");
                query.append(hibernateSession.getNamedQuery(GET_ASSET_COLLECTIONS_ADMINS).getQueryString());
             }
            else
            {
                log.debug("User is not an administrator - filtering collections which user have access to");
                query.append(hibernateSession.getNamedQuery(GET_ASSET_COLLECTIONS).getQueryString());
            }
            query.append("and oc.id in (select dest_value from teams_links  where src_value = :sourceId and link_type ='USR-CST')");
            if (sortCriteria != null && !sortCriteria.isEmpty())
            {
                query.append(" order by ");
                int sortOrderCount = 0;
                LinkedHashSet<CollectionSortCriteria> uniqSortOrders = new LinkedHashSet<CollectionSortCriteria>();
                for (CollectionSortCriteria colSortCriteria : sortCriteria)
                {
                    if (!uniqSortOrders.contains(colSortCriteria))
                    {
                        uniqSortOrders.add(colSortCriteria);
                    }
                }
                for (CollectionSortCriteria sortOrder : uniqSortOrders)
                {
                    sortOrderCount++;
                    CollectionConstants.CollectionSortField sortParam = sortOrder.getSortParameter();
                    switch (sortParam)
                    {
                        case NAME:
                        {
                            query.append(" lower(oc.name)");
                            break;
                        }
                        case CREATED_DATE:
                        {
                            query.append(" oc.created_date");
                            break;
                        }
                        case UPDATED_DATE:
                        {
                            query.append(" oc.last_modified_date");
                            break;
                        }
                        case AVERAGE_RATING:
                        {
                            query.append(" oc.average_rating");
                            break;
                        }
                        case USER_RATING:
                        {
                            query.append(" \"user_rating\" ");
                            break;
                        }
                        default:
                            query.append(" lower(oc.name)");
                            break;
                    }
                    switch (sortOrder.getSortOrder())
                    {
                        case ASCENDING:
                        {
                            query.append(" asc ");
                            break;
                        }
                        case DESCENDING:
                        {
                            query.append(" desc ");
                            break;
                        }
                        default:
                            break;
                    }
                    if (sortOrderCount != uniqSortOrders.size())
                        query.append(",");
                }
            }
            org.hibernate.query.Query q = hibernateSession.createSQLQuery(query.toString());
            if (startIndex > 0)
            {
                q.setFirstResult(startIndex);
            }
            if (count > 0)
            {
                q.setMaxResults(count);
            }
            q.setParameter("assetId", assetId.asString());
            q.setParameter("sessionUserId", session.getUserId().getTeamsId());
            q.setParameter("sourceId", sourceId);
            List<Object[]> result = q.list();
            if(result != null && result.size()>0)
            {
                collectionIds=new ArrayList<>(result.size());
                for(Object[] r: result){
                    collectionIds.add(new TeamsIdentifier((String)r[0]));
                }
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.container.default", "Error occured while retrieving asset associated subscribed collections", e);
        }
        log.trace("<<getAssetSubscribedCollectionIds");
        return collectionIds;
    }

    /**
     * Binds the collection id and feeds the asset ids in batches through HibernateUtil; the asset
     * ids the query returns are collected into a set, so repeats across batches collapse. A null
     * result becomes an empty set, so callers never receive null.
     */
    public Set<AssetIdentifier> validAssetIdsInCollection(TeamsIdentifier collectionId, List<AssetIdentifier> assetIdList,
                                                          StorageContext context,SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>validAssetIdsInCollection");
        Set<AssetIdentifier> validAssetIdSet = null;
        try
        {
            Session hibernateSession = context.getHibernateSession();
            org.hibernate.query.Query q = hibernateSession.getNamedQuery(VALIDATE_ASSETS_IN_COLLECTION);
            q.setParameter("collectionId", collectionId);
            List<AssetIdentifier> queryResult = HibernateUtil.executeBatchableQueryWithParamList(q, "assetIds", assetIdList);
            if (queryResult != null)
            {
                validAssetIdSet = new HashSet<>(queryResult);
            }
            else
            {
                validAssetIdSet = new HashSet<>();
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.collection.database.error", "Error occured validating assets in collection with id :" + collectionId.asString(), e);
        }
        log.trace("<<validAssetIdsInCollection");
        return validAssetIdSet;
    }

    /**
     * This method will find all associated follow latest versions of this asset in the collections
     */
    public Map<AssetIdentifier, TeamsIdentifier> retrieveFollowLatestCollections(TeamsIdentifier assetId,StorageContext context,SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveFollowLatestCollections");
        Map<AssetIdentifier, TeamsIdentifier> collectionIdsList = null;
        try
        {
            Session hibernateSession = context.getHibernateSession();
            StringBuilder query = new StringBuilder();
            // The named text is rerun as native SQL with logicalUoiId bound to the given id; each
            // row maps column 0 to an asset id and column 1 to a collection id. Because the map is
            // keyed by asset id, two rows for the same asset keep only the later collection.
            // Returns null when no row matches.
            query.append(hibernateSession.getNamedQuery(RETRIEVE_FOLLOW_LATEST_COLLECTIONS_BY_ASSET_ID).getQueryString());
            org.hibernate.query.Query q = hibernateSession.createSQLQuery(query.toString());
            q.setParameter("logicalUoiId",  assetId.asString());
            List<Object[]> result = q.list();
            if(result != null && result.size()>0)
            {   collectionIdsList=new HashMap<>(result.size());
                for(Object[] r: result){
                    collectionIdsList.put(new AssetIdentifier((String)r[0]),new TeamsIdentifier((String)r[1]) );
                }
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.collection.database.error", "Error occured while retrieving collections which follows latest version of asset:"  + assetId.asString(), e);
        }
        log.trace("<<retrieveFollowLatestCollections");
        return collectionIdsList;
    }

}
