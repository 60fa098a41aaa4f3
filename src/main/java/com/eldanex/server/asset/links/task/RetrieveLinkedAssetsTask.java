/*
 * Turns one source asset's outgoing links into loaded destination assets. executeTask runs
 * RetrieveLinksFromSourceAssetsTask for the single source id, filtered by _linkTypeIds. It gathers
 * the distinct destination ids and loads them through RetrieveAssetsAndDataTask using the caller's
 * data load request. A failure in either task returns that task's result unchanged, and no links
 * gives a null asset array.
 */
package com.eldanex.server.asset.links.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveLinkedAssetsTask extends TeamsTask<AssetEntity[]>
{
    private static final Log log = LogFactory.getLog(RetrieveLinkedAssetsTask.class);

    private AssetIdentifier _sourceAssetId;
    private TeamsIdentifier[] _linkTypeIds;
    /**
     * Describes what asset data to load and is passed unchanged to RetrieveAssetsAndDataTask.
     */
    private AssetDataLoadRequest _assetRetrievalRequest;

    public RetrieveLinkedAssetsTask(AssetIdentifier sourceAssetId,
                                    TeamsIdentifier[] linkTypeIds,
                                    AssetDataLoadRequest retrievalRequest)
    {
        _sourceAssetId = sourceAssetId;
        _linkTypeIds = linkTypeIds;
        _assetRetrievalRequest = retrievalRequest;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // Only the source id is required; the link type ids and load request may be null and are
        // passed on as given.
        super.assertParameterNotNull("sourceAssetId", _sourceAssetId);
    }

    protected TaskResult<AssetEntity[]> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        //---
        // get the links
        //---
        RetrieveLinksFromSourceAssetsTask linksTask =
                new RetrieveLinksFromSourceAssetsTask(_sourceAssetId.asAssetIdArray(), _linkTypeIds);

        TaskResult linkResult = linksTask.execute(request, session);

        if (!linkResult.isResultSuccessful())
        {
            log.warn("Link retrieval failed");
            return linkResult;
        }
        
        Link[] links = (Link[]) linkResult.getResultObject();

        AssetEntity[] assets = null;

        // Only null skips asset loading; a non-null empty array still calls the asset task with
        // zero ids.
        if (links != null)
        {
            log.debug("Linked assets found.");
            
            //---
            // get assets using the link destination ids
            //---
            Set<AssetIdentifier> assetIdSet = new HashSet<AssetIdentifier>(links.length, 1);

            for (int i = 0; i < links.length; i++)
            {
                // Destination ids are rebuilt as AssetIdentifiers from their string form, because
                // the link exposes them in a more general identifier type.
                assetIdSet.add(new AssetIdentifier(links[i].getLinkDestinationId().asString()));
            }

            // The id array follows HashSet iteration order, so the loaded assets are not aligned
            // with the order of the links.
            AssetIdentifier[] linkedAssetIds =
                    assetIdSet.toArray(new AssetIdentifier[assetIdSet.size()]);

            TaskResult assetResult =
                    new RetrieveAssetsAndDataTask(linkedAssetIds, _assetRetrievalRequest)
                            .execute(request, session);

            if (!assetResult.isResultSuccessful())
            {
                log.warn("Asset retrieval failed.");
                return assetResult;
            }

            log.debug("Assets loaded.");
            
            assets = (AssetEntity[]) assetResult.getResultObject();
        }
        else
        {
            // With no links, the result object is null rather than an empty array, so callers must
            // check for null.
            assets = null;
        }

        TaskResult<AssetEntity[]> result = new TaskResult<AssetEntity[]>();
        result.setResultObject(assets);
        
        log.trace("<<executeTask()");

        return result;
    }
}
