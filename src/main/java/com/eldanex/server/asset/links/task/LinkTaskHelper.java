/*
 * Static helpers for link tasks. They find the assets at the far end of reciprocal links, lock any
 * that the user does not already hold, and later unlock them. They also check that link sources
 * were among the assets given, group links into workflow events, and reject assets whose content
 * state is "DELETED". The reciprocal flow runs in a fixed order: retrieveReciprocalTargetAssets
 * loads the assets, validateAndLockReciprocalTargetAssets locks them and returns only the ones it
 * locked, and that same array is then passed to unlockReciprocalTargetAssets. No state is shared
 * apart from the logger.
 */
package com.eldanex.server.asset.links.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.links.Link;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.util.TaskResultUtil;
import com.eldanex.server.links.entity.LinkTypeEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final public class LinkTaskHelper {
	private final static Log log = LogFactory.getLog(LinkTaskHelper.class);


	/**
	 * Returns only the assets this call locked, or null when every asset was already locked by the
	 * user. Passing that result to unlockReciprocalTargetAssets releases just those. The method
	 * stops at the first asset held by another user, before any lock is taken.
	 */
	protected static AssetEntity[] validateAndLockReciprocalTargetAssets(
			AssetEntity[] targetAssets, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>validateAndLockReciprocalTargetAssets()");
		
		AssetEntity [] ret = null;
		
		// Keyed by asset id, so repeated entries for one asset are locked once. For example,
		// targets A (unlocked), A again and B (held by the user) give the map {A} and a lock array
		// of length 1.
		final HashMap assetForLockMap = new HashMap(targetAssets.length);
		final boolean debug = log.isDebugEnabled();
		//Ensure all assets are either:
		//		-Not locked at all
		//		-Locked by this user
		for (int i = 0; i < targetAssets.length; i++) {
			if (debug) {
				log.debug("Evaluating asset " + targetAssets[i].getEntityId());
			}
			
			// Checking "locked by this user" first means that a true isLocked() below can only be
			// a lock held by someone else.
			if (!AssetEntityUtil.isAssetLockedByUser(targetAssets[i], session)) {
				log.debug("Asset is not locked by user.");
				
				if (targetAssets[i].getAsset().isLocked()) {
					final StringBuilder msg = new StringBuilder("Asset ")
							.append(targetAssets[i].getEntityId())
							.append(" is locked by another user (")
							.append(targetAssets[i].getAsset().getAssetStateUserId())
								.append("). This asset participates in a reciprocal link ")
							.append("and must be locked or lockable by the current user.");
					
					log.debug(msg.toString());

					throw new BaseTeamsException("ComponentMsg131139", msg.toString());	
				} else {
					assetForLockMap.put(targetAssets[i].getAsset().getAssetId(), 
							targetAssets[i]);
					
				}
			} else {
				log.debug("Asset is already locked by user.");
			}
		}
		
		// An empty map means nothing needs locking, and ret stays null.
		if (!assetForLockMap.isEmpty()) {
			final AssetEntity [] lockAssets = (AssetEntity[])
					assetForLockMap.values().toArray(new AssetEntity[assetForLockMap.size()]); 
		
			final LockAssetsTask lockTask = new LockAssetsTask(lockAssets);
			
			// The lock task runs under the caller's request and session. If it fails, the
			// exception carries the task result's message and no array is returned.
			final TaskResult result = lockTask.execute(request, session);
			if (result.isResultSuccessful()) {
				//Set the list of assets we locked so that we can unlock them
				//when we are done.
				ret = lockAssets;
			} else {
				throw new BaseTeamsException("ComponentMsg131139", 
						TaskResultUtil.getExceptionMessageFromTaskResult(
							"Unable to lock one or more assets that participate in reciprocal links. These assets must be locked or lockable by the current user",
							result));
			}
		}
		
		
		log.debug("<<validateAndLockReciprocalTargetAssets()");
		
		return ret;
	}
	
	/**
	 * Takes the array returned by validateAndLockReciprocalTargetAssets and throws
	 * BaseTeamsException if the unlock task reports failure.
	 */
	protected static void unlockReciprocalTargetAssets(
			AssetEntity [] assets, TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
		log.debug(">>unlockReciprocalTargetAssets()");
		
	
		final UnlockAssetsTask unlockTask = new UnlockAssetsTask(assets);
		final TaskResult result = unlockTask.execute(request, session);
	
		if (!result.isResultSuccessful()) {
			String msg = TaskResultUtil.getExceptionMessageFromTaskResult(
					"Unable to unlock one or more assets that participate in reciprocal links.", 
					result);
			
			throw new BaseTeamsException("ComponentMsg131140", msg);
		}
		
		log.debug("<<unlockReciprocalTargetAssets()");
		
	}

	/**
	 * Collects the source id of each reciprocal link, keeps only the ids missing from the caller's
	 * asset map, and loads them in one retrieve task. It returns null when the set is empty or
	 * every source was already supplied. For example, if the caller supplied A and the reciprocal
	 * links are B->A, C->A and B->A of another type, the result is the set {B, C} and two assets
	 * are retrieved.
	 */
	protected  static AssetEntity[] retrieveReciprocalTargetAssets(
			AssetIdMap sourceAssetMap, Set recipLinkIdSet,
			TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug(">>retrieveReciprocalTargetAssets()");
		
		AssetEntity [] ret = null;
		
		
		final HashSet assetIdSet = new HashSet();
		
		final Iterator linkIds = recipLinkIdSet.iterator();
		while (linkIds.hasNext()) {
			final LinkIdentifier linkId = (LinkIdentifier) linkIds.next();
			
			// Rebuilt from the string form, so the lookup and the retrieve task receive an
			// AssetIdentifier.
			final AssetIdentifier assetId =
					new AssetIdentifier(linkId.getSourceId().asString());
			
			if (!sourceAssetMap.containsAssetId(assetId)) {
				// The HashSet drops repeated sources, so each asset is retrieved once.
				assetIdSet.add(assetId);
			}
		}
		
		if (!assetIdSet.isEmpty()) {
			log.debug("Loading target assets...");
			
			final AssetIdentifier [] ids = (AssetIdentifier[])
					assetIdSet.toArray(new AssetIdentifier[assetIdSet.size()]);
			
			log.debug("Retrieving assets...");
			
			final RetrieveAssetsTask retrTask = new RetrieveAssetsTask(ids);
			final TaskResult result = retrTask.execute(request, session);
			
			if (result.isResultSuccessful()) {
				// The result object is cast to AssetEntity[]; its order is not tied to the order
				// of ids.
				ret = (AssetEntity[]) result.getResultObject();
			} else {

				throw new BaseTeamsException(
						"ComponentMsg131141",
						"Unable load one or more assets that were the destinations of links");
				
			}
		}
		
		log.debug("<<retrieveReciprocalTargetAssets()");
		
		return ret;
	}
	/**
	 * Converts the links to their ids and applies the id-based check.
	 */
	protected static void validateAssetsAreSourcesOfLinks(Link[] links, AssetIdentifier[] assetIds)
			throws BaseTeamsException {
		LinkIdentifier[] ids = new LinkIdentifier[links.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = links[i].getLinkId();
		}
		
		validateAssetsAreSourcesOfLinks(ids, assetIds);
	}

	/**
	 * Every link's source id must equal one of the given asset ids. Empty link ids pass, and the
	 * first missing source throws.
	 */
	protected static void validateAssetsAreSourcesOfLinks(LinkIdentifier[] linkIds,
			AssetIdentifier[] assetIds) throws BaseTeamsException {
		log.debug(">>validateAssetsAreSourcesOfLinks()");
	
		// A hash set keeps each source lookup constant-time instead of scanning the array per
		// link.
		final HashSet assetIdSet = new HashSet(Arrays.asList(assetIds));
		for (int i = 0; i < linkIds.length; i++) {
			if (!assetIdSet.contains(linkIds[i].getSourceId())) {
				StringBuilder buf = new StringBuilder("The asset ")
					.append(linkIds[i].getSourceId().asString())
					.append(" that is the source asset of a link was not specified for this task.")
					.append(" All source assets for links must be specified.");
				
				throw new BaseTeamsException(
						"ComponentMsg65546", 
						buf.toString());
			}
		}
		
		log.debug("<<validateAssetsAreSourcesOfLinks()");
	}
	
	public static void verifyAssetSecurity(AssetIdentifier[] userSpecifiedAssetIds,
			Set linkIdSet, TaskRequest request, SecuritySession session) {
		log.trace(">>verifyAssetSecurity()");
		//TODO: No security checks are performed here yet.
		
		log.trace("<<verifyAssetSecurity()");
	}
	
	/**
	 * Builds one event per distinct pair of source and link type. For example, links A-t1->B,
	 * A-t1->C and A-t2->B give two events. The first holds Source=A, then Destination and
	 * Destination Name for B and for C. The event's object id and name are the link type's. Events
	 * come out in HashMap iteration order, not input order.
	 */
	protected static Collection<Event> buildLinkWorflowEvents(Collection<LinkIdentifier> linkIds, TeamsIdMap linkTypeMap, 
			AssetIdMap assetMap, TeamsIdentifier workflowFunctionId, int eventComponentId, SecuritySession session) {
		log.trace(">>buildLinkWorflowEvents()");

		// One event is built per source asset and link type.
		
		// First, group up the links by source and link type
		final HashMap<TeamsIdentifier, Map<TeamsIdentifier, Collection<TeamsIdentifier>>> sourceLinkMap = new HashMap<TeamsIdentifier, Map<TeamsIdentifier, Collection<TeamsIdentifier>>>();
		for (LinkIdentifier linkId : linkIds) {
			
			// Look up source
			final TeamsIdentifier sourceId = linkId.getSourceId();
			Map<TeamsIdentifier, Collection<TeamsIdentifier>> linkTypeToDestLinksMap = sourceLinkMap.get(sourceId);
			if (linkTypeToDestLinksMap == null) {
				linkTypeToDestLinksMap = new HashMap<TeamsIdentifier, Collection<TeamsIdentifier>>();
				sourceLinkMap.put(sourceId, linkTypeToDestLinksMap);
			}
			
			// Look up Link type
			Collection<TeamsIdentifier> destLinkCol = linkTypeToDestLinksMap.get(linkId.getLinkTypeId());
			// A list rather than a set, so the destinations keep their input order and any
			// repeats.
			if (destLinkCol == null) {
				destLinkCol = new ArrayList<TeamsIdentifier>();
				linkTypeToDestLinksMap.put(linkId.getLinkTypeId(), destLinkCol);
			}
			
			// Finally add the destination into the collection
			destLinkCol.add(linkId.getDestinationId());
		}
		
		// Now iterate over the hash map and create an event for each set
		final ArrayList<Event> eventList = new ArrayList<Event>();
		for (TeamsIdentifier sourceId : sourceLinkMap.keySet()) {
			final Map<TeamsIdentifier, Collection<TeamsIdentifier>> linkTypeToDestLinksMap = sourceLinkMap.get(sourceId);
			
			for (TeamsIdentifier linkTypeId : linkTypeToDestLinksMap.keySet()) {
				final Collection<TeamsIdentifier> destLinkIds = linkTypeToDestLinksMap.get(linkTypeId);
				
				// Setup the event's name value fields
				final ArrayList<NameValue> nameValueList = new ArrayList<NameValue>(destLinkIds.size() * 2 + 1);
			
				nameValueList.add(new NameValue("Source", sourceId.asString()));
				for (TeamsIdentifier destLinkId : destLinkIds) {
				
					nameValueList.add(new NameValue("Destination", destLinkId.asString()));
					
					// Add the asset name
					final AssetEntity asset = (AssetEntity)assetMap.getAssociatedObjectForTeamsId(destLinkId);
					String destName = null;
					// A destination missing from the asset map still produces an entry, with an
					// empty name, instead of stopping the event.
					if (asset == null) {
						log.warn("Unable to find source asset with id " + destLinkId);
						destName = "";
					} else {
						destName = asset.getAsset().getName();
					}
					
					nameValueList.add(new NameValue("Destination Name", destName));
				}
			
				// Resolve the link type name
				final LinkTypeEntity typeEntity = (LinkTypeEntity) linkTypeMap.getAssociatedObjectForTeamsId(linkTypeId); 
				String linkTypeName = null;
				// An unknown link type likewise leaves the object name empty instead of failing.
				if (typeEntity == null) {
					log.warn("Unable to find link type for link type id " + linkTypeId);
					linkTypeName = "";
				} else {
					linkTypeName = typeEntity.getLinkType().getName();
				}
				
				final NameValue[] nameValues = nameValueList.toArray(new NameValue[nameValueList.size()]);
				// Create the event
				final Event event = new Event(
						EventConstants.EventContextType.WORKFLOW,
						eventComponentId,
						workflowFunctionId, 
						nameValues);			
				
				// Finally, setup the event's ID and IDType
				// The ID and TYPE are getting set to the Link Type
				event.setObjectType("LINK");
				// The object id is the link type id, not a link or asset id.
				event.setObjectId(linkTypeId.asString());
				event.setObjectName(linkTypeName);
		
				if (log.isDebugEnabled()) {
					log.debug("Built event " + event);
				}
				
				eventList.add(event);
			}
		}
		
		
		log.trace("<<buildLinkWorflowEvents()");
		
		return eventList;
	}

	/**
	 * Copies the array while checking each asset's content state. A null state passes, and the
	 * first state equal to "DELETED" throws. The returned array is new but holds the same entity
	 * references.
	 */
	public static AssetEntity[] validateLinkAssetsNotDeleted(AssetEntity[] assets) throws BaseTeamsException {
		AssetEntity[] assetTemp = new AssetEntity[assets.length];
		int i = 0;
		for (AssetEntity asset : assets) {
			// The null check comes first, so equals is never called on a null state.
			if (asset.getContentState()!=null && asset.getContentState().equals("DELETED")) {
				throw new BaseTeamsException("The source asset<" + asset.getId() + 
						"> is marked as deleted. Cannot create link", "The source asset<" + asset.getId() + 
						"> is marked as deleted. Cannot create link");
			} 
			assetTemp[i] = asset;
			i++;
		}
		return assetTemp;
	}

	public static void validateLinkDestAssetsNotDeleted(final TaskRequest request, Link[] links, final SecuritySession session) throws BaseTeamsException {
		AssetEntity[] destAssets = null;
		// Null links and links without a destination id are skipped, so only real destinations are
		// loaded.
		List<AssetIdentifier> destAssetIds = new ArrayList<AssetIdentifier>();
		for (Link link : links) {
			if (link != null && link.getLinkDestinationId() != null) {
				destAssetIds.add(new AssetIdentifier(link.getLinkDestinationId().asString()));
			}
		}
		if (destAssetIds != null && destAssetIds.size() > 0) {
			log.debug("Loading destination assets...");
			// All destinations are loaded in one retrieve task under the caller's request and
			// session.
			TaskResult<AssetEntity[]> result = new RetrieveAssetsTask(destAssetIds).execute(request, session);
			destAssets = result.getResultObject();
			log.debug("Assets loaded....");
		}
		// When no ids were collected, or the task yields no array, no asset is checked and the
		// method returns normally.
		if (destAssets != null) {
			for (AssetEntity destAsset : destAssets) {
				// Stops at the first destination whose state equals "DELETED"; the ones after it
				// are not checked.
				if (destAsset.getContentState()!=null && destAsset.getContentState().equals("DELETED")) {
						throw new BaseTeamsException("The destination asset<" + destAsset.getId() + 
							"> is marked as deleted. Cannot create link", "The destination asset <" + destAsset.getId() + 
							"> is marked as deleted. Cannot create link");
				}
			}
		}
	} 
		

}
