package com.eldanex.server.asset.links.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventPublisher;
import com.eldanex.links.Link;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.asset.task.RetrieveAssetHistoryTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.links.entity.LinkEntity;
import com.eldanex.server.links.entity.LinkEntityStorageManager;
import com.eldanex.server.links.entity.LinkTypeEntity;
import com.eldanex.server.links.entity.LinkTypeEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * This task will, if a specified link to save already existing, update that
 * existing link otherwise add it as a new one. Those links existing for the
 * asset that aren't included in the specified set will be left alone.
 * 
 * During the process of updating or adding specified links, if 
 * the link type of a link being modified has a reciprocal link type
 * then the reciprocal of that link will also be modified.
 * 
 * Initiates the following workflow events:
 * <ul>
 * <li> WorkflowEvents.ADD_LINK_WF (when links added)
 * </ul>
 * 
 * This task also supports the updating of reciprocal link assignments, if
 * the end user has the privilege to perform the operation.
 */
public final class AddOrUpdateLinkAssignmentsTask extends
        AssetTask<LinkEntity[]>
{

    // //////////////////
    //
    // Member Vars.
    //
    // ///

    private static final Log log = LogFactory
            .getLog(AddOrUpdateLinkAssignmentsTask.class);
    
    private Link[] _links;
    private boolean _ignoreLocks = false;

    // //////////////////
    //
    // Constructor
    //
    // ///

    public AddOrUpdateLinkAssignmentsTask(AssetIdentifier[] assetIds,
            Link[] linksToSave)
    {
        super(assetIds);
        setLinks(linksToSave);
    }

    public AddOrUpdateLinkAssignmentsTask(AssetEntity[] assets,
            Link[] linksToSave)
    {
        super(assets);
        setLinks(linksToSave);
    }

    public AddOrUpdateLinkAssignmentsTask(List<AssetEntity> assets,
            Collection<Link> linksToSave)
    {
        super(assets);
        setLinks(linksToSave.toArray(new Link[linksToSave.size()]));
    }

    // //////////////////
    //
    // Task Methods
    //
    // ///

    /**
     * Takes our link ids and spits out a map of cloned Link
     * objects keyed to their associated link ids.
     */
    private HashMap buildLinkMap(Link[] links)
    {
        HashMap ret = new HashMap(links.length);

        boolean debug = log.isDebugEnabled();

        for (int linkIdx = 0; linkIdx < links.length; linkIdx++)
        {
            // Links are cloned so map entries later merged or changed do not alter the caller's
            // array; ids are keys, so duplicate ids keep the last one.
            Link link = links[linkIdx].clone();
            ret.put(link.getLinkId(), link);

            if (debug)
                log.debug("Added link " + link);
        }

        return ret;
    }

    private HashMap buildReciprocalLinkMap(HashMap linkMap,
            TeamsIdMap linkTypeMap) throws BaseTeamsException
    {
        log.trace(">>buildReciprocalLinkMap()");

        boolean debug = log.isDebugEnabled();
        HashMap recipLinkMap = new HashMap(linkMap.size());
        Iterator linkIds = linkMap.keySet().iterator();
        while (linkIds.hasNext())
        {
            // // Determine if we have any reciprocal links to eval.
            LinkIdentifier linkId = (LinkIdentifier) linkIds.next();
            LinkTypeEntity type = (LinkTypeEntity) linkTypeMap
                    .getAssociatedObjectForTeamsId(linkId.getLinkTypeId());
            // A missing type for a requested link is fatal, while a missing reciprocal type below
            // is only skipped; the asymmetry means the caller's own links must reference existing
            // types.
            if (type == null)
            {
                log.warn("No link type found with id: "
                        + linkId.getLinkTypeId()
                        + " validate this link type has not been removed.");
                throw new BaseTeamsException(
                        "ComponentMsg327685",
                        "No link type found with id: "
                                + linkId.getLinkTypeId()
                                + " validate this link type has not been removed.");
            }

            TeamsIdentifier recipTypeId = type.getLinkType()
                    .getReciprocalLinkTypeId();

            if (recipTypeId != null)
            {
                // // Evaluate the reciprocal link exists.
                LinkIdentifier recipLinkId = new LinkIdentifier(linkId
                        .getDestinationId(), linkId.getSourceId(), recipTypeId);
                if (debug)
                    log.debug("Evaluating reciprocal link " + recipLinkId);
                // The reciprocal is added only when the caller did not already specify it, so a
                // reciprocal the caller passed in keeps the caller's settings rather than these
                // defaults.
                if (!linkMap.containsKey(recipLinkId))
                {
                    log.debug("Adding reciprocal link");

                    // // 1st time we've seen this guy, so now add it.
                    Link recipLink = new Link(recipLinkId);
                    if (recipLink.getFollowLatestVersionOfDestination())
                    {
                        recipLink.getLinkDestinationId();
                    }
                    LinkTypeEntity recipType = (LinkTypeEntity) linkTypeMap
                            .getAssociatedObjectForTeamsId(recipTypeId);
                    if (recipType == null)
                    {
                        if (log.isWarnEnabled())
                            log
                                    .debug("No link type found for id: "
                                            + recipLinkId
                                            + " validate this link type has not been removed. Ignoring type");
                        // The reciprocal link is dropped and the loop goes on, so the requested
                        // link is still saved without its reciprocal.
                        continue;
                    }
                    // The reciprocal inherits follow-latest from its own link type, not from the
                    // forward link.
                    recipLink.setFollowLatestVersionOfDestination(recipType
                            .getLinkType().isFollowLatestVersionOfDestination());
                    recipLinkMap.put(recipLink.getLinkId(), recipLink);
                }
                else
                {
                    log.debug("Reciprocal link already exists - not adding");
                }
            }
        }

        log.trace("<<buildReciprocalLinkMap()");

        return recipLinkMap;
    }

    /**
     * Prevents deleted assets from being linked to.
     * 
     * Handles updating of reciprocal links
     */
    protected TaskResult<LinkEntity[]> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
    	log.trace(">>executeTask()");

        // //Get the storage context
        StorageContext context = request.getStorageContext();
        
        // //////////////////
        // Pre-launch validation
        // ///
        super.loadAssetsAndSetAssetIds(request, session);

        log.debug("Assets loaded.");

        AssetEntity[] assets = super.getAssets();
        // The asset list is reassigned to what validation returns, so later locking and mapping
        // work only on assets that passed.
        assets = LinkTaskHelper.validateLinkAssetsNotDeleted(assets);
        LinkTaskHelper.validateLinkDestAssetsNotDeleted(request, _links, session);

        if (!_ignoreLocks)
        {
            super.validateAssetsAreLocked(assets, session);

            log.debug("Assets are locked.");
        }
        else
        {
            log.debug("Ignoring lock checking");
        }

        TaskResult<LinkEntity[]> result = new TaskResult();

        // ////////////////////
        // Main processing.
        // /

        // // Ensure our assets are the sources of the links
        LinkTaskHelper.validateAssetsAreSourcesOfLinks(_links, super.getAssetIds());
        
        // Replace specified links with latest version of asset, if necessary
        this.updateLinksWithLatestVersionOfDestination(request, session);
        
        // // Get a map of all our links so we can reference specified links by
        // // id
        HashMap linkMap = this.buildLinkMap(_links);

        // // Spit out a map of all the assets that have been called out in 
        // // the caller's request - we'll need this to load the reciprocal targets
        AssetIdMap callerSpecifiedAssetMap = AssetEntityUtil.buildAssetIdToAssetEntityMap(assets);

        // // Get our link type map - we'll need it shortly
        TeamsIdMap linkTypeMap = LinkTypeEntityStorageManager.getInstance()
                .retrieveLinkTypeIdToLinkTypeEntityMap(context);

        // // Handle reciprocal link updates
        HashMap recipLinkMap = this.buildReciprocalLinkMap(linkMap, linkTypeMap);

        AssetEntity[] recipTargetAssets = null;
        AssetEntity[] assetsWeLocked = null;

        // Reciprocal targets are loaded and locked before the merge into linkMap, so the security
        // check and save below cover reciprocals too.
        if (recipLinkMap != null && !recipLinkMap.isEmpty())
        {
            // //Load these guys.
            recipTargetAssets = LinkTaskHelper.retrieveReciprocalTargetAssets(
                    callerSpecifiedAssetMap, recipLinkMap.keySet(),
                    request, session);
            
            AssetEntity[] recipTargetAssetsTemp = recipTargetAssets;
            
            // //Ensures they exist and locks if required to do so. Will be unlocked once the
            // // update has completed or failed
            if (!_ignoreLocks)
            {
                // Only assets this task locked are kept, and they are unlocked after the save
                // whether or not it succeeds.
                if (recipTargetAssets != null && recipTargetAssets.length > 0)
                    assetsWeLocked = LinkTaskHelper
                            .validateAndLockReciprocalTargetAssets(
                                    recipTargetAssets, request, session);
            }

            // // Ensure we'll add these newly discovered reciprocal links to our
            // list.
            linkMap.putAll(recipLinkMap);
        }



        try
        {
            // //Final security validation - ensure callers can access the assets
            LinkTaskHelper.verifyAssetSecurity(super.getAssetIds(),
                    linkMap.keySet(), request, session);

            // Perform the addor update
            LinkEntity[] links = this.addOrUpdateLinks(linkMap, linkTypeMap,
                    AssetEntityUtil.buildAssetIdToAssetEntityMapByCombiningArrays(assets, recipTargetAssets),
                    context, session);

            // // Set the result links
            result.setResultObject(links);
        }
        finally
        {
            // //Unlock any assets that were locked on our behalf.
            if (!_ignoreLocks && assetsWeLocked != null && assetsWeLocked.length > 0)
            {
                log.debug("Performing unlock on assets we locked.");

                LinkTaskHelper.unlockReciprocalTargetAssets(assetsWeLocked, request, session);
            }
        }

        log.trace("<<executeTask()");

        return result;
    }

    /**
     * Updates any links in the list which have the 'follow latest version' flag
     * set such that they are updated with the latest version of their destination
     * asset.
     */
    private void updateLinksWithLatestVersionOfDestination(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        int i = 0;
        for (Link link : _links)
        {
            if (link.getFollowLatestVersionOfDestination())
            {
                // Get asset history for the specified asset id
                AssetIdentifier destId = new AssetIdentifier(link.getLinkId()
                        .getDestinationId().asString());
                RetrieveAssetHistoryTask historyTask = new RetrieveAssetHistoryTask(
                        destId, false, false);
                TaskResult taskResult = historyTask.execute(request, session);
                BulkAssetResult assetVersionResult = (BulkAssetResult) taskResult
                        .getResultObject();

                List assetIds = assetVersionResult.getListOfSuccessfulAssetId();
                AssetIdentifier latestAssetId;
                if (assetIds == null || assetIds.size() == 0)
                {
                    // Set the destination value id to specified asset id
                    latestAssetId = destId;
                    log.warn("Unable to get asset history for asset id [" + destId + "].");
                }
                else
                {
                    // These Ids should be in descending order so choosing item 0
                    latestAssetId = (AssetIdentifier) assetIds.get(0);
                    if (log.isDebugEnabled())
                        log.debug("Found latest version asset id [" + latestAssetId
                        + "] for specified asset id [" + destId + "].");
                }

                // Point the link at the chosen destination version
                _links[i].getLinkId().setDestinationId(latestAssetId);
            }
            i++;
        }
    }

    private HashMap loadExistingAssignments(Set linkIdSet,
            StorageContext context, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>loadExistingAssignments()");

        // // Pluck our link types and sources so we can perform a properly constrained
        // // query.
        HashSet linkTypeIdSet = new HashSet();
        // Query is constrained by every source and every type separately, so it can return extra
        // links (a source paired with another source's type); only ids present in linkMap are used
        // below, so extras are ignored.
        HashSet linkSourceIdSet = new HashSet(linkIdSet.size());
        Iterator ids = linkIdSet.iterator();
        while (ids.hasNext())
        {
            LinkIdentifier linkId = (LinkIdentifier) ids.next();

            linkTypeIdSet.add(linkId.getLinkTypeId());
            linkSourceIdSet.add(linkId.getSourceId());
        }

        // Cleave down our set of link ids.
        TeamsIdentifier[] linkTypeIds = (TeamsIdentifier[]) linkTypeIdSet
                .toArray(new TeamsIdentifier[linkTypeIdSet.size()]);
        TeamsIdentifier[] linkSourceIds = (TeamsIdentifier[]) linkSourceIdSet
                .toArray(new TeamsIdentifier[linkSourceIdSet.size()]);

        // // Perform a constrained query
        LinkEntity[] links = LinkEntityStorageManager.getInstance()
                .retrieveLinksFromSources(linkSourceIds, linkTypeIds, context, session);

        // // Convert results into a map
        HashMap ret = new HashMap(links.length);
        for (int i = 0; i < links.length; i++)
            ret.put(links[i].getLink().getLinkId(), links[i]);

        log.trace("<<loadExistingAssignments()");

        return ret;
    }

    private LinkEntity[] addOrUpdateLinks(HashMap linkMap, TeamsIdMap linkTypeMap,
            AssetIdMap assetMap, StorageContext context, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>addOrUpdateLinks()");

        // // Now load existing links matching the ones we're trying to save
        HashMap existingAssignmentsMap = this.loadExistingAssignments(linkMap
                .keySet(), context, session);

        // // Iterate over our link set and bi-furcate into new links
        // // and links that already exist
        ArrayList updateList = new ArrayList(existingAssignmentsMap.size());
        ArrayList createList = new ArrayList(linkMap.size());

        boolean debug = log.isDebugEnabled();

        Iterator links = linkMap.values().iterator();
        while (links.hasNext())
        {
            Link link = (Link) links.next();

            if (debug)
                log.debug("Evaluating link " + link.getLinkId());

            // // Perform the update if the link exists
            if (existingAssignmentsMap.containsKey(link.getLinkId()))
            {
                LinkEntity linkEntity = (LinkEntity) existingAssignmentsMap
                        .get(link.getLinkId());

                // The existing entity keeps its storage identity while taking the new link's
                // attributes, which is what makes this an update rather than a second row.
                linkEntity.setLink(link);

                updateList.add(linkEntity);

                log.debug("Updating link.");

            }
            else
            {
                createList.add(link);

                log.debug("Adding new link.");
            }
        }

        // // Perform our add and update operations.
        ArrayList resultList = new ArrayList(linkMap.size());
        if (!createList.isEmpty())
        {
            Link[] newLinks = (Link[]) createList
                    .toArray(new Link[createList.size()]);

            LinkEntity[] newLinkEntities = LinkEntityStorageManager
                    .getInstance().createNewLinks(newLinks, context);

            log.debug("New links saved");

            // // Send the workflow notifications
            this.sendLinkCreationEvents(newLinks, linkTypeMap, assetMap, session);

            log.debug("Link creation events sent.");

            // Result holds created links first, then updated ones, not the caller's order.
            resultList.addAll(Arrays.asList(newLinkEntities));
        }
        if (!updateList.isEmpty())
        {
            LinkEntity[] existingLinks = (LinkEntity[]) updateList
                    .toArray(new LinkEntity[updateList.size()]);

            LinkEntityStorageManager.getInstance().updateLinkEntities(
                    existingLinks, context);

            log.debug("Links updated.");

            resultList.addAll(updateList);
        }

        log.trace("<<addOrUpdateLinks()");

        // // Recreate our result set and send the result links down
        return (LinkEntity[]) resultList
                .toArray(new LinkEntity[resultList.size()]);
    }
    
    /**
     * Send workflow events for link creations.
     * 
     * @param newLinks
     * @param session
     * @throws BaseTeamsException
     */
    private void sendLinkCreationEvents(Link[] newLinks, TeamsIdMap linkTypeMap,
            AssetIdMap assetMap, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>sendLinkCreationEvents()");

        ArrayList<LinkIdentifier> linkIdList = new ArrayList<LinkIdentifier>(newLinks.length);

        for (int i = 0; i < newLinks.length; i++)
        {
            linkIdList.add(newLinks[i].getLinkId());
        }

        Collection<Event> eventList = LinkTaskHelper.buildLinkWorflowEvents(
                linkIdList, linkTypeMap, assetMap,
                WorkflowEvents.ADD_LINK_WF, 4,
                session);

        EventPublisher.sendTeamsEvents(eventList.toArray(new Event[eventList
                .size()]), true, session);

        log.trace("<<sendLinkCreationEvents()");
    }

    // //////////////////
    //
    // Accessor/Mutator Methods
    //
    // ///

    /**
     * Refers specifically to the destination links, do not set reciprocal links
     * specifically.
     */
    public void setLinks(Link[] links)
    {
        // Assigned before checking, so a rejected array still replaces the previous field value.
        this._links = links;

        if (_links == null)
            throw new IllegalArgumentException(
                    "Links argument cannot be null or empty");

        if (_links.length == 0)
            throw new IllegalArgumentException(
                    "Links argument cannot be null or empty");
    }
    
    /**
     * @return Returns the ignoreLocks.
     */
    public boolean isIgnoreLocks()
    {
        return _ignoreLocks;
    }
    
    /**
     * True if the subtask will neither validate or lock the assets
     * to which reciprocal links were added or modified.
     * 
     * @param ignoreLocks The ignoreLocks to set.
     */
    public void setIgnoreLocks(boolean ignoreLocks)
    {
        this._ignoreLocks = ignoreLocks;
    }

}
