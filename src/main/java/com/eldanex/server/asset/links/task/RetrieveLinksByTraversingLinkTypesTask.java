/*
 * Retrieves the links reachable from one asset by following links of the given types, up to a
 * limit on iterations. The task holds the asset either as an id or as a loaded entity. setAsset
 * derives the id from the entity, and setAssetId clears the entity, so the two fields stay
 * consistent. executeTask first makes sure the entity can be loaded, then asks
 * LinkEntityStorageManager to traverse from _assetId. It returns the Link of each entity found, or
 * an empty array.
 */
package com.eldanex.server.asset.links.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.links.entity.LinkEntity;
import com.eldanex.server.links.entity.LinkEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveLinksByTraversingLinkTypesTask extends TeamsTask<Link[]>
{
    private static final Log log = LogFactory.getLog(RetrieveLinksByTraversingLinkTypesTask.class);

    /**
     * Iteration limit passed to the storage traversal; null is allowed, -1 means unlimited, and
     * only positive values or -1 pass validation otherwise.
     */
    private Integer _maxNumberOfLinkIterations;
    private TeamsIdentifier[] _idsOfLinkTypesToTraverse;
    private AssetIdentifier _assetId;
    private AssetEntity _asset;

    public RetrieveLinksByTraversingLinkTypesTask(AssetIdentifier id,
                                                  TeamsIdentifier[] idsOfLinkTypesToTraverse,
                                                  Integer maxNumberOfLinkIterations)
    {
        setAssetId(id);
        setIdsOfLinkTypesToTraverse(idsOfLinkTypesToTraverse);
        setMaxNumberOfLinkIterations(maxNumberOfLinkIterations);
    }

    /**
     * The int parameter is autoboxed, so this constructor never leaves the limit null.
     */
    public RetrieveLinksByTraversingLinkTypesTask(AssetEntity asset,
                                                  TeamsIdentifier[] idsOfLinkTypesToTraverse,
                                                  int maxNumberOfLinkIterations)
    {
        setAsset(asset);
        setIdsOfLinkTypesToTraverse(idsOfLinkTypesToTraverse);
        setMaxNumberOfLinkIterations(maxNumberOfLinkIterations);
    }

    protected TaskResult<Link[]> executeTask(TaskRequest request, SecuritySession session)
    throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        Link[] links;
        boolean debug = log.isDebugEnabled();

        if (debug)
        {
            log.debug("Processing asset " + _assetId);
        }

        // Loads the entity only when the task was built from an id; a failure throws here, before
        // any traversal runs.
        retrieveAsset(request, session);

        //---
        // traverse links
        //---
        LinkEntity[] linkEntities =
                LinkEntityStorageManager.getInstance().retrieveLinksFromSourceByTraversingLinkTypes(
                        _assetId, _idsOfLinkTypesToTraverse, _maxNumberOfLinkIterations, request.getStorageContext(), session);

        // Null and empty storage results both become an empty array, so callers of this task never
        // receive a null link array.
        if (linkEntities != null && linkEntities.length != 0)
        {
            log.debug("Processing links...");

            links = new Link[linkEntities.length];

            // Each entity contributes its Link in storage order, one to one.
            for (int i = 0; i < links.length; i++)
            {
                links[i] = linkEntities[i].getLink();

                if (debug)
                {
                    log.debug("Added link " + links[i]);
                }
            }
        }
        else
        {
            links = new Link[0];
            log.debug("No links returned.");
        }

        log.trace("<<executeTask()");

        TaskResult<Link[]> result = new TaskResult<Link[]>();
        result.setResultObject(links);

        return result;
    }

    private void retrieveAsset(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveAsset()");

        // An entity supplied through setAsset is used as is, with no reload.
        if (_asset == null)
        {
            RetrieveAssetTask task = new RetrieveAssetTask(_assetId);

            TaskResult result = task.execute(request, session);

            if (result.isResultSuccessful())
            {
                setAsset((AssetEntity) result.getResultObject());
            }
            else
            {
                BaseTeamsException bte = new BaseTeamsException("ComponentMsg131126",
                        "Unable to retrieve asset with id " + _assetId);

                // The failing id is attached to the exception, so callers can tell which unit
                // failed.
                bte.setIdsOfFailedUnits(_assetId.asAssetIdArray());

                throw bte;
            }
        }

        log.trace("<<retrieveAsset()");
    }

    /**
     * The asset must not be null, because its id is read at once to keep _assetId in step with it.
     */
    public void setAsset(AssetEntity asset)
    {
        _asset = asset;
        _assetId = _asset.getAsset().getAssetId();
    }

    public void setAssetId(AssetIdentifier assetId)
    {
        _assetId = assetId;
        // Clearing the entity forces retrieveAsset to load the asset for the new id instead of
        // keeping one for a different asset.
        _asset = null;
    }

    public void setIdsOfLinkTypesToTraverse(TeamsIdentifier[] linkTypesToTraverse)
    {
        _idsOfLinkTypesToTraverse = linkTypesToTraverse;
    }

    public void setMaxNumberOfLinkIterations(Integer numberOfLinkIterations)
    {
        _maxNumberOfLinkIterations = numberOfLinkIterations;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Rejects 0 and anything below -1; for example, 0 and -2 fail, while -1, 1, 5 and null
        // pass.
        if (_maxNumberOfLinkIterations != null &&
            (_maxNumberOfLinkIterations.intValue() == 0 ||
                _maxNumberOfLinkIterations.intValue() < -1))
        {
            throw new BaseTeamsException("message.error.common.invalid-request",
                    "Max number of link iterations must not be zero or less than -1 (unlimited iterations)");
        }
    }
}
