/*
 * Removes every link of the given link types from a set of source assets by chaining two tasks.
 * executeTask resolves the assets, runs RetrieveLinksTask restricted to _linkTypeIds, collects the
 * identifier of each returned link, and passes those identifiers with the same assets to
 * RemoveLinkAssignmentsTask. A failing result from either task is returned to the caller unchanged
 * and stops the sequence.
 */
package com.eldanex.server.asset.links.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.links.entity.LinkEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes the links (if any) from the provided source asset AssetEntities that match the provided link
 * type identifiers.
 */
public class RemoveLinksByLinkTypeTask extends AssetTask
{
    private static final Log log = LogFactory.getLog(RemoveLinksByLinkTypeTask.class);

    /**
     * Link types whose links are removed; the setter keeps the array as given and validation
     * rejects only null.
     */
    private TeamsIdentifier[] _linkTypeIds;

    /**
     * Both constructors feed the same execution path, because executeTask calls
     * loadAssetsAndSetAssetIds before it reads getAssets.
     */
    public RemoveLinksByLinkTypeTask(AssetEntity[] assets, TeamsIdentifier[] linkTypeIds)
    {
        super(assets);
        setLinkTypeIds(linkTypeIds);
    }

    public RemoveLinksByLinkTypeTask(AssetIdentifier[] ids, TeamsIdentifier[] linkTypeIds)
    {
        super(ids);
        setLinkTypeIds(linkTypeIds);
    }

    public void setLinkTypeIds(TeamsIdentifier[] linkTypeIds)
    {
        _linkTypeIds = linkTypeIds;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        super.validateRequestAndParameters(request, session);

        // Only null is rejected, so an empty array passes validation and the retrieval step is
        // left to decide what it returns.
        super.assertParameterNotNull("linkTypeIds", _linkTypeIds);
    }

    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        //---
        // remove existing links first
        //---
        super.loadAssetsAndSetAssetIds(request, session);

        // The retrieval is scoped by the same link type ids, so only links of those types become
        // candidates for removal.
        TaskResult retrieveLinksRes = new RetrieveLinksTask(super.getAssets(), _linkTypeIds, RetrieveLinksTask.RETRIEVE_LINK_DESTINATIONS).execute(request, session);

        // Returning the retrieval result itself keeps its failure details for the caller, and no
        // removal is attempted.
        if (!retrieveLinksRes.isResultSuccessful())
        {
            log.warn("Link retrieval failed");
            return retrieveLinksRes;
        }
        
        LinkEntity[] links = (LinkEntity[]) retrieveLinksRes.getResultObject();

        // A null or empty result means the assets hold no links of these types, so the removal
        // task is never created.
        if (links != null && links.length != 0)
        {
            LinkIdentifier[] linkIds = new LinkIdentifier[links.length];

            // Each entity maps to its link id in order; for example, three retrieved entities give
            // a three-element id array for RemoveLinkAssignmentsTask.
            for (int i = 0; i < linkIds.length; i++)
            {
                linkIds[i] = links[i].getLink().getLinkId();
            }

            TaskResult removeResult =
                    new RemoveLinkAssignmentsTask(super.getAssets(), linkIds).execute(request, session);

            // A failed removal returns that task's result as is, so the caller sees which
            // assignments could not be removed.
            if (!removeResult.isResultSuccessful())
            {
                log.warn("Unable to remove links");
                return removeResult;
            }
        }
        else
        {
            log.debug("No existing links found - nothing to remove");
        }

        log.trace("<<executeTask()");

        // The success path returns a new TaskResult rather than removeResult, so callers get the
        // same kind of result whether or not anything was removed.
        return new TaskResult();
    }
}
