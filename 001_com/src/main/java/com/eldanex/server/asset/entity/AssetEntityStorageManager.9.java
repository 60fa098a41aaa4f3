package com.eldanex.server.asset.entity;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetDeleteCriteria;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.DuplicateCheckRequestCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.storage.StorageContext;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public final class AssetEntityStorageManager implements TeamsStorageManager, NamedAssetQueries
{
    private static final Log log = LogFactory.getLog(AssetEntityStorageManager.class);



    /**
     * Looks up which of the given ids are deleted assets via a named query. The id list goes
     * through the batchable helper so a long list can be split across several IN clauses. Returns
     * null, not an empty list, when the helper yields null.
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
                    // Each raw row is a single id column, so its string form builds the
                    // identifier.
                    assetIdList.add( new AssetIdentifier(assetId.toString()));
                }
            }
            log.debug("Query complete.");

        }
        catch (HibernateException e)
        {
            // Only Hibernate failures are wrapped; the cause is kept for the caller.
            throw new BaseTeamsException("message.error.common.database.error",
                                         "database error, unable to retrieve deleted asset ids", e);
        }
        log.debug("<<retrieveDeletedAssetIdsInList()");

        return assetIdList;
    }

    /**
     * Appends an ORDER BY clause for the delete listing. The column aliases assets and p must
     * match the query this is appended to. With no sort field set, nothing is appended.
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
            // Sorts by the deleting user's display name from the joined p alias, not by an asset
            // column.
            stringquery.append(" order by p.FNAME_LNAME");
        }
        
        // The direction is appended whether or not a sort field matched, so a set order with no
        // sort field leaves a bare asc or desc in the query.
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
     * Finds existing assets whose names match the request, either system-wide or within one
     * folder. Returns null when nothing matches. Any boundary other than SYSTEM or FOLDER leaves
     * the query text empty.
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
           // Duplicates in a folder are found through the link matrix, and distinct drops an asset
           // reached by more than one link row.
           sb.append("select distinct ae from com.eldanex.server.container.entity.ContainerEntity ae, ");
           sb.append("com.eldanex.server.container.entity.LinkMatrixEntity lm "); 
           if (criteria.getFolderId() instanceof RootIdentifier)
           {
               sb.append("where lm.id.treeIdString = :treeId");
               // The parameter name carries the detached flag, so the same name must be rebuilt
               // when the value is bound below.
               sb.append(" and lm.id.detached = :detached_" + (((RootIdentifier)criteria.getFolderId()).isDetached() ? "Y" : "N"));
               sb.append(" ");
           }
           else
           {
               sb.append("where lm.node.parentId = :partentIdVal  ");
           }
           // The name list is left as a named list so the batchable helper can bind and split it.
           sb.append("and ae.id = lm.node.childId and ae.name in (:assetNameList)");
        }
       
        query  = session.createQuery(sb.toString());

       
        // Binding must follow the same root or non-root branch as the query text, or Hibernate
        // rejects unknown or unbound parameters.
        if (criteria.getBoundary().equals(DuplicateCheckRequestCriteria.BOUNDARY.FOLDER))
        {
           if (criteria.getFolderId() instanceof RootIdentifier)
           {
               query.setParameter("treeId", ((RootIdentifier)criteria.getFolderId()).getTreeId());
               query.setParameter("detached_" + (((RootIdentifier)criteria.getFolderId()).isDetached() ? "Y" : "N"),  ((RootIdentifier)criteria.getFolderId()).isDetached());
           }
           else
           {
               query.setParameter("partentIdVal",criteria.getFolderId().toString());
           }
        }

        List<AssetEntity> entityList = HibernateUtil.executeBatchableQueryWithParamList(query,"assetNameList",criteria.getAssetNameList());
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
}
