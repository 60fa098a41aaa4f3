package com.eldanex.server.asset.entity;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetDeleteCriteria;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.video.entity.VideoKeyframeEntityStorageManager;
import com.eldanex.server.video.entity.VideoProxyInfoStorageManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

/**
 * Purpose: Manager class for handling data persistence and retrieval
 * requests for the AssetEntity class.
 */
public final class AssetEntityStorageManager implements TeamsStorageManager,
        NamedAssetQueries {

    private static final Log log = LogFactory
            .getLog(AssetEntityStorageManager.class);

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

        log.debug(">>retrieveDistinctModelIdsForAssets()");

        List<TeamsIdentifier> modelIdList = null;

        try {
            final Session hibernateSession = context.getHibernateSession();

            // build a new query from the named query
            Query q = hibernateSession
                    .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.ASSET_METADATA_MODEL_LIST_DISTINCT");

            // The ids go in as a parameter list through the batchable helper, so large id lists
            // may be run in several batches.
            List modelIdRawList = HibernateUtil.executeBatchableQueryWithParamList(q,
                    "assetList", TeamsIdUtil.buildStringListFromIdList(assetList));

            // Returns null rather than an empty list when the query returns null.
            if (modelIdRawList != null) {
                modelIdList = new ArrayList<TeamsIdentifier>(modelIdRawList.size());

                TeamsIdentifier tempIdentifer = null;
                // Duplicates are removed with a linear contains check, so the cost grows with the
                // square of the number of rows; the list keeps the order in which ids first
                // appear.
                for (Object modelId : modelIdRawList) {
                    tempIdentifer = new TeamsIdentifier(modelId.toString());
                    if (!modelIdList.contains(tempIdentifer)) {
                        modelIdList.add(tempIdentifer);
                    }

                }
                log.debug("Model Id Distinct list: " + modelIdList);
            }
            log.debug("Query complete.");

        } catch (HibernateException e) {
            // Hibernate failures are wrapped with a message key so callers see a single exception
            // type.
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

        if (log.isDebugEnabled()) {
            log.debug(">>retrieveAssetIdsWithFilter()");
            // A null assetIds array throws here when debug logging is on.
            for (int i = 0; i < assetIds.length; i++) {
                log.debug("Asset " + i + ":" + assetIds[i]);
            }
        }

        AssetEntity[] assets = null;

        log.debug("Multiple assets");
        // The descriptor map is built even for administrators, who do not use it.
        AssetIdMap assetSecDescriptorMap = getAssetSecDescriptorMap(assetIds,
                session, context);

        // If the current user is not an administrator then check for security
        if (session.isSystemAdministrator()) {
            log.debug("User is an administrator");
            // user is administrator -- all assets ids are valid - nothing to do
        } else {
            log.debug("User is not an administrator - filtering assets based on access permissions");
            // Only ids whose descriptors allow access are kept; because a Set is used, duplicate
            // ids collapse and the resulting order need not match the input.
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
    public com.eldanex.server.asset.entity.AssetEntity retrieveAssetByObjectId(
            StorageContext context, String contentKind, TeamsIdentifier objectId, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>retrieveAssetByObjectId()");
        AssetEntity assetEntity = null;
        Query query = null;
        if (log.isDebugEnabled()) {
            log.debug("Trying to retrieve the  Asset of " + contentKind + " object id" + objectId);
        }

        try {
            final Session hibernateSession = context.getHibernateSession();

            // Comparisons ignore case, so "supporting" and "Supporting" follow the same path; a
            // null contentKind throws here.
            if(contentKind.equalsIgnoreCase("SUPPORTING")){
                // Supporting and keyframe object ids are first mapped to their owning asset id,
                // then loaded through retrieveAssetById, which handles the security descriptor on
                // that path.
                AssetIdentifier assetId = VideoProxyInfoStorageManager.getInstance().retrieveAssetByProxyObjectId(objectId, context);
                assetEntity = retrieveAssetById(context, assetId, session);
            } else if(contentKind.equalsIgnoreCase("KEYFRAME")){
                AssetIdentifier assetId = VideoKeyframeEntityStorageManager.getInstance().retrieveAssetByKeyFrameObjectId(objectId, context);
                assetEntity = retrieveAssetById(context, assetId, session);
            } else {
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
                // Only the THUMBNAIL, PREVIEW, RENDITION, PDFRENDITION and MASTER kinds assign a
                // query; any other contentKind leaves query null and this line throws
                // NullPointerException instead of a BaseTeamsException.
                query.setParameter("objectId", objectId.asString());

                // uniqueResult returns null when nothing matches and throws a HibernateException
                // when more than one asset shares the object id, which is reported as a
                // cannot-find error.
                assetEntity = (AssetEntity) query.uniqueResult();
                
                // The access control descriptor is attached to the asset here so callers can check
                // permissions without another lookup.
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
            // The object id is passed as a message argument so the error text can name it.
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

        log.trace(">>retrievePermissibleImportTemplates()");

        AssetEntity[] assets = null;

        try {
            final Session hibernateSession = context.getHibernateSession();
            // clear the connection cache and pull fresh records from db
            hibernateSession.clear();

            Query q = hibernateSession
                    .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_PERMISSIBLE_IMPORT_TEMPLATES_QUERY");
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
                // Administrators skip the per-user permission query and can load any import
                // template by id.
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
            if (assets != null && assets.length > 0) {
                // When the query yields more than one row, only the first is returned; with no
                // rows the method returns null.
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

    public Map<String, Long> groupAssets(AssetIdentifier[] assetIds, AssetConstants.GroupingAttribute groupBy,
                                        StorageContext context, SecuritySession session)
            throws BaseTeamsException {

        Map<String, Long> assetGroupMap = new HashMap<String, Long>();

        // Administrators keep every id; the descriptor map is still built before the check.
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

        // With a groupBy other than the three handled values nothing is appended, leaving "select
        // count(*), " and "group by " dangling, so the query cannot be parsed.
        StringBuilder hqlSelect = new StringBuilder("select count(*), ");
        StringBuilder hqlFrom = new StringBuilder(" from com.eldanex.server.uoi.entity.UoiEntity uoi ");
        StringBuilder hqlWhere = new StringBuilder(" where uoi.id in (:assetIdList)");
        StringBuilder hqlGroupBy = new StringBuilder(" group by ");

        if (AssetConstants.GroupingAttribute.CONTENT_TYPE.equals(groupBy)) {
            hqlSelect.append("uoi.contentType ");
            hqlGroupBy.append(" uoi.contentType ");

        } else if (AssetConstants.GroupingAttribute.METADATA_MODEL.equals(groupBy)) {
            hqlSelect.append("(select model.id from com.eldanex.server.metadata.entity.MetadataModelEntity model where model.id = uoi.asset.metadataModelId) ");
            hqlGroupBy.append(" uoi.asset.metadataModelId");

        } else if (AssetConstants.GroupingAttribute.DATA_TYPE.equals(groupBy)) {
            // The select expression and the group-by expression must stay textually identical,
            // otherwise the database rejects the grouping or splits the counts; the branches are
            // tested in order, so a CONTAINER that is also a SHORTCUT counts as CONTAINER.
            hqlSelect.append("(case when uoi.dataType is 'CONTAINER' " +
                             "then 'CONTAINER' when uoi.contentType = 'SHORTCUT' " +
                             "then 'IMPORT_TEMPLATE'  when uoi.legacyModelId = 11 then 'USER'  else 'ASSET' end )");
            hqlGroupBy.append("(case when uoi.dataType is 'CONTAINER' " +
                             "then 'CONTAINER' when uoi.contentType = 'SHORTCUT' " +
                             "then 'IMPORT_TEMPLATE'  when uoi.legacyModelId = 11 then 'USER'  else 'ASSET' end)");
        }

        // Only asset ids are bound as parameters; the rest of the HQL comes from fixed strings
        // chosen by groupBy.
        Query q = context.getHibernateSession().createQuery(hqlSelect.toString() + hqlFrom.toString() +
                                                                    hqlWhere.toString() + hqlGroupBy.toString());

        Collection results = HibernateUtil.retrieveEntitiesById(assetIds, q, "assetIdList");
        for (Object obj : results) {
            // Each row is an Object[] ordered as the select list: index 0 is count(*), index 1 is
            // the grouping key, so the key column must stay second in hqlSelect.
            String key = (String) ((Object[]) obj)[1];
            Long value = (Long) ((Object[]) obj)[0];

            // Counts for the same key are summed because retrieveEntitiesById may run the query
            // once per batch of ids; key "IMAGE" counted 3 in one batch and 2 in another gives 5.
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

        log.debug(">>retrieveDeletedPagedAssets() pageIndex " + pageIndex +" pageSize "+ pageSize);
        List<Object[]> assetList=null;
        AssetEntity[] assets = null;
        StringBuilder stringquery=new StringBuilder();
        List<Asset> delAssetsList=new ArrayList<Asset>();
        try {
              Session hibersession = context.getHibernateSession();
              boolean assetIds =false;
              boolean assetName =false;
              // Administrators see every deleted asset; other users see only assets whose security
              // policy grants both DELETE_ASSET_PERM and ASSET_VIEW_PERM to one of their groups.
              if(session.isSystemAdministrator()){
              // A CLIP counts as deleted only when exactly one linked PV row is in NORMAL state;
              // every other subtype always satisfies the 1 = condition.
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
                              // Criteria are matched by enum name; a null criteria or an empty
                              // criteria value adds no filter, and the query then returns every
                              // deleted asset visible to the user.
                              if(assetDeleteCriteria.getCriteria()!=null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_NAME.name())){
                                  if(assetDeleteCriteria.getCriteriaValue()!=null && !assetDeleteCriteria.getCriteriaValue().isEmpty()){
                                    assetName=true;
                                    // Matching is a substring match: the value is wrapped in % on
                                    // both sides when bound below.
                                    stringquery.append(" AND assets.name like :assetName ");
                                  }
                              } else if (assetDeleteCriteria.getCriteria()!=null && assetDeleteCriteria.getCriteria().name().equals(AssetDeleteCriteria.DELETE_CRITIERIA_TYPE.ASSET_IDS.name())){
                                   if(assetDeleteCriteria.getCriteriaValue()!=null && !assetDeleteCriteria.getCriteriaValue().isEmpty()){
                                       assetIds=true;
                                       stringquery.append(" AND assets.UOI_ID in  (:assetIds) ");
                                   }
                              }
                              // The ORDER BY has to be appended after all WHERE conditions and
                              // before the query is created, since the SQL text is fixed once
                              // createSQLQuery is called.
                              prepareOrderByClause(assetDeleteCriteria, stringquery);
                              SQLQuery query = hibersession.createSQLQuery(stringquery.toString());
                              if(assetName){
                                  query.setParameter("assetName", "%" + assetDeleteCriteria.getCriteriaValue() + "%");
                              }
                              if(assetIds){
                                  query.setParameterList("assetIds",assetDeleteCriteria.getAssetIdList());
                              }
                              // Paging is 1-based: pageIndex 1 with pageSize 20 skips 0 rows,
                              // pageIndex 3 skips 40; a pageIndex of 0 gives a negative first
                              // result.
                              query.setFirstResult((pageIndex - 1) * pageSize);
                              query.setMaxResults(pageSize);
                              assetList = query.list();
              }
            else{
                    // DISTINCT removes the duplicate rows that appear when the user reaches an
                    // asset through several groups or policies that all grant delete and view
                    // permission.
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
                 query.setParameter("userId", session.getUserId().asString());
                 // Same 1-based paging as the administrator branch: pageIndex 2, pageSize 25
                 // starts at row 25 and returns at most 25 rows.
                 query.setFirstResult((pageIndex - 1) * pageSize);
                 query.setMaxResults(pageSize);
                 assetList = query.list();
             }

               // Sized from the row count but never filled; only delAssetsList is returned.
               AssetEntity assetentity[]= new AssetEntity[assetList.size()];
               for(Object[] result:assetList){
                  Asset asset=new Asset();
                  // Columns are read by position and must follow the select list order: UOI_ID,
                  // name, CONTENT_TYPE, DELETION_STATE_DT, FNAME_LNAME, CONTENT_STATE,
                  // CONTENT_LOCK_STATE_DT, THUMB_NAIL_OBJ_ID, DATA_TYPE.
                  asset.setAssetId(new AssetIdentifier(result[0].toString()));
                  asset.setName(result[1].toString());
                  asset.setContentType((String)result[2]);
                  asset.setDeletionStateLastUpdateDate((Date)result[3]);
                  // toString on name, id and user name assumes those columns are never null; a
                  // null value throws NullPointerException, which the HibernateException handler
                  // does not catch.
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

}
