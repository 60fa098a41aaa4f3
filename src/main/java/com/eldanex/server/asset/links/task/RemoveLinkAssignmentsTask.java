package com.eldanex.server.asset.links.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventPublisher;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.links.entity.LinkEntity;
import com.eldanex.server.links.entity.LinkEntityStorageManager;
import com.eldanex.server.links.entity.LinkTypeEntity;
import com.eldanex.server.links.entity.LinkTypeEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public final class RemoveLinkAssignmentsTask extends AssetTask { 
	private final static Log log = 
			LogFactory.getLog(RemoveLinkAssignmentsTask.class);
	
	private LinkIdentifier [] _linkIds;
	
	public RemoveLinkAssignmentsTask(
			AssetIdentifier [] ids, LinkIdentifier [] linkIds) {
		super(ids);
		
		setLinkIds(linkIds);
	}
	
	public RemoveLinkAssignmentsTask(
			AssetEntity [] assets, LinkIdentifier [] linkIds) {
		super(assets);
		
		setLinkIds(linkIds);
	}
	
	
	private HashSet<LinkIdentifier>	buildReciprocalLinkIdSet(
			HashSet<LinkIdentifier> linkIdSet, 
					TeamsIdMap linkTypeMap)
								throws BaseTeamsException {
		log.debug(">>buildReciprocalLinksSet()");
		
		final boolean debug = log.isDebugEnabled(); 
		
		final HashSet<LinkIdentifier> recipLinkIdSet = new HashSet<LinkIdentifier>(linkIdSet.size());
		
		//For each link id, check to see if there is a reciprocal link type defined.
		//If so, add it only if it is not already in the given link set.
		
		final Iterator linkIds = linkIdSet.iterator();
		while (linkIds.hasNext()) {
			final LinkIdentifier linkId = (LinkIdentifier) linkIds.next();
			
			final LinkTypeEntity type = (LinkTypeEntity)
					linkTypeMap.getAssociatedObjectForTeamsId(linkId.getLinkTypeId());
			if (type == null) {
				log.error("No link type found for id: " + linkId.getLinkTypeId()
						+ " validate this link type has not been removed.");
				throw new BaseTeamsException(
						"ComponentMsg131123", 
						"Invalid link type id: " + linkId.getLinkTypeId(), 
						linkId.getLinkTypeId()
				);
			} else {
				
				//Build the reciprocal link id.
				final TeamsIdentifier recipTypeId = 
						type.getLinkType().getReciprocalLinkTypeId();
				
				if (recipTypeId == null || recipTypeId.asString().isEmpty()) {
					//No reciprocal link type - nothing to do.
				} else {
					final LinkIdentifier recipLinkId = 
							new LinkIdentifier(
									linkId.getDestinationId(), 
									linkId.getSourceId(), 
									recipTypeId);
					
					if (debug) {
						log.debug("Evaluating reciprocal link " + recipLinkId);
					}
					
					//Check to see if the recip link already exists.
					if (!linkIdSet.contains(recipLinkId)) {
						log.debug("Adding reciprocal link");
						recipLinkIdSet.add(recipLinkId);
					} else {
						log.debug("Reciprocal link already exists - not adding");
					}
				}
			}
		}
		
		log.debug("<<buildReciprocalLinksSet()");
		return recipLinkIdSet;
	}
	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>executeTask()");
		
		final StorageContext context =  request.getStorageContext();

		//Load the assets and get the asset ids.
		super.loadAssetsAndSetAssetIds(request, session);
		final AssetEntity [] assets = super.getAssets();

		//Make sure all assets are already locked.
		super.validateAssetsAreLocked(assets, session);	
		
		//Make sure we actually requested all the assets in the links.
		LinkTaskHelper.validateAssetsAreSourcesOfLinks(this._linkIds, super.getAssetIds());
		
		//Expand all wildcarded link ids
		final List<LinkIdentifier> expandedLinkIdList =	expandWildcardedLinkTypes(_linkIds, context, session);

		//If we made it here, then lets copy the links into a Set in order to
		//remove dups.
		final HashSet linkIdSet = new HashSet(expandedLinkIdList);
		
		final AssetIdMap callerSpecifiedAssetMap = AssetEntityUtil.buildAssetIdToAssetEntityMap(assets);
		final TeamsIdMap linkTypeMap = LinkTypeEntityStorageManager
				.getInstance().retrieveLinkTypeIdToLinkTypeEntityMap(context);
		
		
		//Create the reciprocal asset links.
		final HashSet recipLinkIdSet = buildReciprocalLinkIdSet(linkIdSet, linkTypeMap);
		
		//Now that we have the reciprocal links, add them to the asset links list.
		AssetEntity [] recipTargetAssets = null;
		AssetEntity [] assetsWeLocked = null;
		try {
		if (recipLinkIdSet != null && !recipLinkIdSet.isEmpty()) {
			//Perform the asset locks on any reciprocal assets that this client does 
			//not own.
			recipTargetAssets = LinkTaskHelper.retrieveReciprocalTargetAssets(
					callerSpecifiedAssetMap, recipLinkIdSet, request, session);
			
			if (recipTargetAssets != null && recipTargetAssets.length > 0) {
				assetsWeLocked = LinkTaskHelper.validateAndLockReciprocalTargetAssets(recipTargetAssets, request, session);
			}
			
			//Add the reciprocal links to the link id set for deletion.
			linkIdSet.addAll(recipLinkIdSet);			
		}
		
		LinkTaskHelper.verifyAssetSecurity(super.getAssetIds(), linkIdSet, request, session);
		
		removeLinksById(linkIdSet, request.getStorageContext());
		
		//Send the link removed workflow events.
		sendLinkEvents(linkIdSet, linkTypeMap, 
				AssetEntityUtil.buildAssetIdToAssetEntityMapByCombiningArrays(
						assets, recipTargetAssets), session);
		} finally {
		
		//If we have assets that we locked, then unlock them. An exception
		//is thrown if the unlock fails.
		if (assetsWeLocked != null && assetsWeLocked.length > 0) {
			log.debug("Performing unlock on assets we locked.");
			
			LinkTaskHelper.unlockReciprocalTargetAssets(assetsWeLocked, 
					request, session);
		}
		}
		
		log.debug("<<executeTask()");
		return new TaskResult();
	}	
	
	private void sendLinkEvents(HashSet linkIdSet, TeamsIdMap linkTypeMap, 
			AssetIdMap assetMap, SecuritySession session) throws BaseTeamsException {
		log.trace(">>sendLinkEvents()");

		Collection<Event> eventList = LinkTaskHelper.buildLinkWorflowEvents(linkIdSet, linkTypeMap, 
				assetMap, WorkflowEvents.REMOVE_LINK_WF, 3, session);
		
		EventPublisher.sendTeamsEvents(eventList.toArray(new Event[eventList.size()]),true,session);

		log.trace("<<sendLinkEvents()");
	}
	
	private void removeLinksById(Set linkIdSet, StorageContext context) 
			throws	BaseTeamsException
										 {
		log.debug(">>removeLinks()");
				
		final LinkIdentifier [] linkIds = (LinkIdentifier[])
				linkIdSet.toArray(new LinkIdentifier[linkIdSet.size()]);
		
		LinkEntityStorageManager.getInstance().
				deleteLinkEntitiesById(linkIds, context);
		
		log.debug("<<removeLinks()");
	}
	
	
	public void setLinkIds(LinkIdentifier [] linkIds) {
		_linkIds = linkIds;
	}
	
	@Override
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session)
						throws	BaseTeamsException {
		log.trace(">>validateRequestAndParameters()");
		
		if (_linkIds == null || _linkIds.length == 0) {
			throw new BaseTeamsException("message.error.default", "Link ids argument cannot be null or empty");
		}

		super.validateRequestAndParameters(request, session);
		
		log.trace("<<validateRequestAndParameters()");		
	}
	
	
	// A link type id of "*" stands for all links between the source and destination.
	private List<LinkIdentifier> expandWildcardedLinkTypes(LinkIdentifier[] linkIds, StorageContext context, SecuritySession session) throws BaseTeamsException {
		List<LinkIdentifier> linkIdList = new ArrayList<LinkIdentifier>();
		for (int i = 0; i < linkIds.length; i++) {
			if ("*".equals(linkIds[i].getLinkTypeId().asString())) {
				List<LinkEntity> linkEntityList = LinkEntityStorageManager.getInstance().retrieveAllLinksFromSourceAndDestination(linkIds[i].getSourceId(), 
						linkIds[i].getDestinationId(), context, session);
				if(linkEntityList!=null) {
					for(LinkEntity linkEntity: linkEntityList) {
						linkIdList.add(linkEntity.getLink().getLinkId());
					}
				}
			}else {
				linkIdList.add(linkIds[i]);
			}	
		}
		return linkIdList;
	}
	

}
