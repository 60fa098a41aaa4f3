package com.eldanex.server.asset.links.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.links.entity.LinkEntity;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to replace currently assigned links with the links specified in the task request.  Links are
 * replaced on the provided array of source assets.  If all current links should be removed, pass in
 * true for replaceAllLinks.
 */
public final class ReplaceLinkAssignmentsTask extends AssetTask
{
    private static final Log log = LogFactory.getLog(ReplaceLinkAssignmentsTask.class);

    private Link[] _links;
    private boolean _replaceAllLinks;

    public ReplaceLinkAssignmentsTask(AssetIdentifier[] ids, Link[] links, boolean replaceAllLinks)
    {
        super(ids);

        setLinks(links);
        setReplaceAllLinks(replaceAllLinks);
    }

    public ReplaceLinkAssignmentsTask(AssetEntity[] assets, Link[] links, boolean replaceAllLinks)
    {
        super(assets);

        setLinks(links);
        setReplaceAllLinks(replaceAllLinks);
    }

    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        super.loadAssetsAndSetAssetIds(request, session);

        AssetEntity[] assets = super.getAssets();

        //---
        // ensure assets are locked
        //---
        super.validateAssetsAreLocked(assets, session);
        
        TaskResult result = new TaskResult();

        //---
        // verify assets are only sources of links
        //---
        LinkTaskHelper.validateAssetsAreSourcesOfLinks(_links, super.getAssetIds());

        // With replaceAllLinks, every existing link is dropped regardless of type before the new
        // ones are added.
        if (_replaceAllLinks)
        {
            log.debug("Replacing all links...");

            //---
            // remove all existing link assignments
            //---
            result = new RemoveAllLinkAssignmentsTask(super.getAssets(), null).execute(request, session);

            if (!result.isResultSuccessful())
            {
                log.warn("Removing all links was not successful.");
                return result;
            }
        }
        else
        {
            //---
            // remove any existing links that use link types matching new links,
            // but are not having their link ids reused.
            //---
            removeExistingLinksWithSameLinkTypes(assets, _links, request, session);
        }
        
        //---
        // add the new links
        //---
        if (_links != null && _links.length > 0)
        {
            result = new AddOrUpdateLinkAssignmentsTask(super.getAssets(), _links)
                .execute(request, session);
        }
        else
        {
            log.warn("No links set for adding. All links were removed. To remove all links use " +
                     "the appropriate task instead.");
        }
        
        log.trace("<<executeTask()");

        // Returns either the add/update result or the remove-all result; the partial removal path
        // throws instead of returning a result.
        return result;
    }

    private void removeExistingLinksWithSameLinkTypes(AssetEntity[] assets, Link[] newLinks, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>removeExistingLinksWithSameLinkTypes()");
        
        //---
        // determine set of link type ids having links added/replaced
        //---
        HashSet linkTypeIdSet = new HashSet();
        // Sized to the number of new links with load factor 1, so the set never rehashes while
        // filling.
        HashSet linkIdSet = new HashSet(newLinks.length, 1);

        for (int i = 0; i < newLinks.length; i++)
        {
            linkTypeIdSet.add(newLinks[i].getLinkTypeId());
            linkIdSet.add(newLinks[i].getLinkId());
        }

        TeamsIdentifier[] linkTypeIds = (TeamsIdentifier[]) linkTypeIdSet.toArray(new TeamsIdentifier[linkTypeIdSet.size()]);

        // Only links of the affected types are loaded, so links of other types are never
        // considered for removal.
        TaskResult result = new RetrieveLinksTask(assets, linkTypeIds, RetrieveLinksTask.RETRIEVE_LINK_DESTINATIONS).execute(request, session);

        if (!result.isResultSuccessful())
        {
            // Failures here throw rather than return a result, unlike the remove-all branch, which
            // returns its failed result.
            throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131116",
                    "Unable to load links", result.getResultDetails());
        }

        log.debug("Links retrieved.");

        LinkEntity[] linkEntities = (LinkEntity[]) result.getResultObject();

        // If null, there are no existing links.  Nothing to do.
        if ((linkEntities != null) && (linkEntities.length > 0))
        {
            //---
            // find existing link ids that are not being reused.  those are the links that will be
            // replaced.
            //---
            ArrayList removalList = new ArrayList(linkEntities.length);

            boolean debug = log.isDebugEnabled();

            for (int i = 0; i < linkEntities.length; i++)
            {
                LinkIdentifier linkId = linkEntities[i].getLink().getLinkId();

                if (debug)
                {
                    log.debug("Evaluating link " + linkId);
                }
                
                // An existing link whose id is also in the new links is kept; for example,
                // existing ids A and B with new id B remove only A.
                if (!linkIdSet.contains(linkId))
                {
                    removalList.add(linkEntities[i].getLink().getLinkId());
                    log.debug("Link will be removed.");
                }
                else
                {
                    log.debug("Link will be updated.");
                }
            }

            if (!removalList.isEmpty())
            {
                log.debug("Found links to remove");
                
                //---
                // delete those existing links
                //---
                LinkIdentifier[] linkIdsToDelete =
                        (LinkIdentifier[]) removalList.toArray(new LinkIdentifier[removalList.size()]);

                TaskResult deleteResult = new RemoveLinkAssignmentsTask(assets, linkIdsToDelete).execute(request, session);

                if (!deleteResult.isResultSuccessful())
                {
                    throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131123",
                            "Unable to remove links", deleteResult.getResultDetails());
                }

                log.debug("Links removed.");
            }
        }
        else
        {
            log.debug("No existing links found.");
        }
        
        log.trace("<<removeExistingLinksWithSameLinkTypes()");
    }

    public void setLinks(Link[] links)
    {
        _links = links;
    }

    public void setReplaceAllLinks(boolean replaceAllLinks)
    {
        _replaceAllLinks = replaceAllLinks;
    }

    /**
     *  Validates that links are given unless all links are to be replaced.
     *
     * @param request - task request
     * @param session - security session
     *
     * @throws BaseTeamsException - thrown on all validation errors
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>validateRequestAndParameters()");

        super.validateRequestAndParameters(request, session);
        
        //---
        // added links can be null or empty only if all links are to be replaced, since a replace
        // operation followed by the add operation is implied. if all links are not to be replaced,
        // then we have an invalid request.
        //---        
        if (!_replaceAllLinks && (_links == null || _links.length == 0))
        {
            throw new BaseTeamsException("message.error.default", "Cannot replace links with empty links. Call the remove links task");
        }

        log.trace("<<validateRequestAndParameters()");
    }
}
