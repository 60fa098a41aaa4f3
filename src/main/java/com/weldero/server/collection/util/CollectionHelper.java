/*
 * Static helpers for collection tasks: they check assets before they join a collection, expand a
 * saved search into asset ids, turn a collection's share permissions into asset-level permissions,
 * manage subscription links, and publish workflow events about collection changes. The permission
 * maps resolve each collection's allowed permissions through buildCollectionAllowedPermissions and
 * then attach them to every asset that collection holds. The permission-event methods first call
 * updateUserNotificationList, which may empty the caller's registered-consumer list in place. That
 * list then decides, user by user, whether the event carries the collection's microsite URL or the
 * standard collection URL. No state is kept between calls; every lookup runs a task with the given
 * request and session or goes through a storage manager singleton.
 */
package com.weldero.server.collection.util;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.InstallationTypeEnum;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.export.interfaces.AssetURLGenerator;
import com.eldanex.links.Link;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.links.LinkTypeConstants;
import com.eldanex.search.Search;
import com.eldanex.search.SearchPagedResult;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.version.entity.InstallationTypeStorageManager;
import com.eldanex.server.links.entity.LinkEntity;
import com.eldanex.server.links.entity.LinkEntityStorageManager;
import com.eldanex.server.search.task.RetrieveSavedSearchTask;
import com.eldanex.server.search.task.RunPagedAssetSearchTask;
import com.eldanex.server.security.task.RetrieveUserGroupUsersTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.uoi.entity.UoiEntity;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.server.user.task.RetrieveUsersByUserTypeTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.weldero.collection.CollectionAugmentedPermissions;
import com.weldero.collection.CollectionConstants;
import com.weldero.collection.CollectionOperationResult;
import com.weldero.collection.CollectionType;
import com.weldero.collection.CollectionURLGeneratorImpl;
import com.weldero.collection.security.AccessType;
import com.weldero.collection.security.CollectionAccessControlDescriptor;
import com.weldero.collection.security.CollectionAccessLevel;
import com.weldero.collection.security.CollectionShareAccessInfo;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.task.RetrieveAccessTypesTask;
import com.weldero.server.collection.task.RetrieveCollectionsByIdTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * All members are static, so callers use the helpers without creating an instance.
 */
public final class CollectionHelper {
	private static final Log log = LogFactory.getLog(CollectionHelper.class);
	
	/**
	 * Level of detail for collection retrieval; retrieveCollectionOwners passes the FULL prompt
	 * string to the storage manager when it loads a collection by id.
	 */
	public enum LevelOfDetail {
		FULL("full"),
		SLIM("slim");
		
		private String prompt;
		
		LevelOfDetail(String prompt) {
			this.prompt = prompt;
		}
		public String getPrompt() {
			return prompt;
		}				
	};

	/**
	 * Kinds of permission change; sendCollectionPermissionChangedEvent compares its permType
	 * argument with these prompts, ignoring case, to choose the event id and message.
	 */
	public enum PermissionType {
		GRANTED("Granted"),
		REVOKED("Revoked"),
		CHANGED("Changed");
		
		private String prompt;
		
		PermissionType(String prompt) {
			this.prompt = prompt;
		}
		
		public String getPrompt() {
			return prompt;
		}
	}
	
	/**
	 * Promotion direction; sendCollectionPromotionChangedEvent compares its permType argument with
	 * the PROMOTED prompt, ignoring case, and treats any other value as a demotion.
	 */
	public enum PromotionType {
		PROMOTED("Promoted"),
		DEMOTED("Demoted");
		
		private String prompt;
		
		PromotionType(String prompt) {
			this.prompt = prompt;
		}
		
		public String getPrompt() {
			return prompt;
		}
	}
	
	/**
	 * Pairs each microsite action with its display text, returned by getPrompt.
	 */
	public enum MicrositeActionType {
		CREATE("Create"),
		DELETE("Delete");
		
		private String prompt;
		
		MicrositeActionType(String prompt) {
			this.prompt = prompt;
		}
		
		public String getPrompt() {
			return prompt;
		}
	}
	

	/**
	 * Loads all requested assets in one task call and records one error per asset that may not be
	 * added to a collection. The result is empty, not null, when every asset passes or when
	 * assetIds is null. The checks run in a fixed order and only the first match is recorded, so a
	 * deleted container is reported as a container only.
	 */
	public static CollectionOperationResult validateAssetList(TaskRequest request, List<AssetIdentifier> assetIds, 
			SecuritySession session) throws BaseTeamsException {
		CollectionOperationResult collectionResult = new CollectionOperationResult();
		
		// A null list skips the asset lookup entirely and yields an empty, error-free result.
		if (assetIds == null)
			return collectionResult;
		log.debug("Loading assets...");
		RetrieveAssetsTask task = new RetrieveAssetsTask(assetIds);
		TaskResult<AssetEntity []> result = task.execute(request, session);
		AssetEntity[] assetEntityList = result.getResultObject();
		log.debug("Assets loaded....");
			
		// Walks the returned array by index and relies on it matching assetIds position for
		// position, because a missing entity is reported under assetIds.get(i).
		for (int i = 0; i < assetEntityList.length; i++) {			
			AssetEntity assetEntity = assetEntityList[i];
			// A null slot means the asset could not be loaded, so the requested id is used, since
			// there is no entity to read it from.
			if (assetEntity == null) {
				collectionResult.appendError(assetIds.get(i), CollectionConstants.ERROR.ASSET_NOT_FOUND);
			} else if (UoiEntity.DATATYPE.CONTAINER.toString().equalsIgnoreCase(assetEntity.getDataType())) {
				collectionResult.appendError((AssetIdentifier)assetEntity.getEntityId(), CollectionConstants.ERROR.CONTAINER_NOT_ALLOWED);
			} else if (assetEntity.getContentState().equals("DELETED")) {
				collectionResult.appendError((AssetIdentifier)assetEntity.getEntityId(), CollectionConstants.ERROR.DELETED_ASSET);
			} else if (assetEntity.getAsset().getMetadataModelId().equalsId(new TeamsIdentifier("ELDANEX.MODEL.PARTICIPANT"))) {
				collectionResult.appendError((AssetIdentifier)assetEntity.getEntityId(), CollectionConstants.ERROR.USER_NOT_ALLOWED);
			} else if (assetEntity.getAsset().getContentType().equalsIgnoreCase("SHORTCUT")) {
				collectionResult.appendError((AssetIdentifier)assetEntity.getEntityId(), CollectionConstants.ERROR.PROPERTY_TEMPLATE_NOT_ALLOWED);
			}
		}
				
		return collectionResult;
	}
	
	/**
	 * Expands a dynamic collection into asset ids: it loads the saved search by its numeric id,
	 * runs it as a paged asset search, and returns the asset id list from the result.
	 */
	public static List<AssetIdentifier> retrieveAssetIdsFromDynamicCollection(TaskRequest request ,
			Long savedSearchId, SecuritySession session) throws BaseTeamsException {

		log.trace(">>retrieveAssetIdsFromDynamicCollection");
		
		List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
		
		// The saved search id is wrapped as a number identifier because the retrieval task is
		// keyed by that type.
		Search search = new RetrieveSavedSearchTask(new TeamsNumberIdentifier(savedSearchId)).execute(request, session).getResultObject();
		
		log.trace("Performing saved search for the search id:" + savedSearchId);
		
		SearchPagedResult searchResult =new RunPagedAssetSearchTask(search, 0L, 0L, false).execute(request, session).getResultObject();
		
		// The result's list replaces the empty list created above, so whatever getAssetIdList
		// returns is handed back unchanged.
		assetIds = searchResult.getAssetIdList();
		log.trace("<<retrieveAssetIdsFromDynamicCollection");
		return assetIds;
	}
		
	/**
	 * Builds a map from asset id string to the permissions that collection sharing grants on that
	 * asset. Collections that give no augmented permissions (private ones or ones the session user
	 * owns) add nothing. When an asset sits in several collections, the first collection creates
	 * the entry, and a later one replaces the permissions only if it grants export. For example,
	 * asset A in C1 (view only) and C2 (view and download) ends up with C2's permissions whichever
	 * order C1 and C2 arrive in.
	 */
	public static Map<String,CollectionAugmentedPermissions> buildAssetIdCollectionAllowedPermissionMap(List<TeamsIdentifier> collectionIdList,
		SecuritySession securitySession, StorageContext context) throws BaseTeamsException {
		Map<String,CollectionAugmentedPermissions> augmentedAssetPermissionMap = new HashMap<String, CollectionAugmentedPermissions>();
		
		for(TeamsIdentifier collectionId : collectionIdList) {
			AccessControlDescriptor augmentedPermissions = buildCollectionAllowedPermissions(collectionId, securitySession, 
				context);
			// Null means the user owns the collection or it is private, so its assets need no
			// augmented permissions.
			if (augmentedPermissions != null) {			
				// Fetches every asset id of the collection with no paging or filter values
				// applied.
				List<AssetIdentifier> assetIds = CollectionStorageManager.getInstance().getCollectionAssetIdsWithFilters(collectionId,
					0, 0, null, null, false, context);
				if (assetIds != null) {
					for(AssetIdentifier assetId: assetIds) {
						// The key is the id's string form, so an asset that appears in several
						// collections maps to a single entry.
						CollectionAugmentedPermissions augmentedAssetPermissions = augmentedAssetPermissionMap.get(assetId.asString());
						if (augmentedAssetPermissions == null) {
							augmentedAssetPermissions = new CollectionAugmentedPermissions(collectionId, augmentedPermissions);
							augmentedAssetPermissionMap.put(assetId.asString(), augmentedAssetPermissions);						
						} else if (augmentedPermissions.hasPermission("text.securityPolicy.permission.ExportPermission")) {
							augmentedAssetPermissions.setAugmentedPermissions(augmentedPermissions);
						}
					}
				}
			}
		}

		return augmentedAssetPermissionMap;				
	}
	
	/**
	 * Same as buildAssetIdCollectionAllowedPermissionMap, but assets that are not in
	 * validAssetIdSet are skipped, so the map holds only assets the caller already accepted. The
	 * merge rule is the same: the first collection creates the entry and a later collection with
	 * export replaces its permissions.
	 */
	public static Map<String,CollectionAugmentedPermissions> buildFilteredAssetIdCollectionAllowedPermissionMap(List<TeamsIdentifier> collectionIdList,
		Set<AssetIdentifier> validAssetIdSet, SecuritySession securitySession, StorageContext context) throws BaseTeamsException {
		Map<String,CollectionAugmentedPermissions> augmentedAssetPermissionMap = new HashMap<String, CollectionAugmentedPermissions>();
		for(TeamsIdentifier collectionId : collectionIdList) {
			AccessControlDescriptor augmentedPermissions = buildCollectionAllowedPermissions(collectionId, securitySession, 
				context);
			if (augmentedPermissions != null) {
				List<AssetIdentifier> assetIds = CollectionStorageManager.getInstance().getCollectionAssetIdsWithFilters(collectionId,
					0, 0, null, null, false, context);
				if (assetIds != null) {
					for(AssetIdentifier assetId: assetIds) {
						// Membership uses the AssetIdentifier objects themselves, while the map
						// keys use their string form.
						if (validAssetIdSet.contains(assetId)){
							CollectionAugmentedPermissions augmentedAssetPermissions = augmentedAssetPermissionMap.get(assetId.asString());
							if (augmentedAssetPermissions == null) {
								augmentedAssetPermissions = new CollectionAugmentedPermissions(collectionId, augmentedPermissions);
								augmentedAssetPermissionMap.put(assetId.asString(), augmentedAssetPermissions);						
							} else if (augmentedPermissions.hasPermission("text.securityPolicy.permission.ExportPermission")) {
								augmentedAssetPermissions.setAugmentedPermissions(augmentedPermissions);
							}
						}
					}
				}
			}
		}

		return augmentedAssetPermissionMap;				
	}
	
	/**
	 * Returns null for private collections and for collections the session user owns. Otherwise it
	 * translates the collection's access descriptor into asset permissions, and that translation
	 * throws when the descriptor is missing.
	 */
	public static AccessControlDescriptor buildCollectionAllowedPermissions(CollectionEntity collectionEntity, 
		SecuritySession securitySession) throws BaseTeamsException {					
		// Augmented permissions only apply to non-private collections owned by someone else.
		if (collectionEntity.getCollection().getCollectionType() != CollectionType.PRIVATE 
			&& !collectionEntity.getCollection().getOwnerUserId().equals(securitySession.getUserId())) {			
			// Delegates to the descriptor overload, which may throw if the collection carries no
			// descriptor.
			return buildCollectionAllowedPermissions(collectionEntity.getCollection().getAccessControlDescriptor());			
		}
		return null;
	}
			
	/**
	 * Loads the collection by id with the caller's session and context, then applies the owner and
	 * private-type rule of the entity overload.
	 */
	public static AccessControlDescriptor buildCollectionAllowedPermissions(TeamsIdentifier collectionId, SecuritySession securitySession,
		StorageContext context) throws BaseTeamsException {
		CollectionEntity collectionEntity = CollectionStorageManager.getInstance().retrieveCollectionById(collectionId, securitySession, context);
		return buildCollectionAllowedPermissions(collectionEntity, securitySession);
	}
	
	/**
	 * Maps collection-level permissions onto asset-level ones: asset view grants asset view,
	 * summary view and preview view, and asset download grants export. A descriptor with neither
	 * permission still yields an empty, non-null descriptor, so callers treat that collection as
	 * shared and add its assets with no permissions set.
	 */
	public static AccessControlDescriptor buildCollectionAllowedPermissions(CollectionAccessControlDescriptor accessControlDescriptor) throws BaseTeamsException {
		
		AccessControlDescriptor _augmentedAssetPermissions = null;
		
		// A null descriptor is treated as a lack of access and turned into an exception rather
		// than a null return.
		if (accessControlDescriptor != null) {
			_augmentedAssetPermissions = new AccessControlDescriptor();		
		
			// Both checks are independent, so a download-only share grants export without granting
			// view.
			if (accessControlDescriptor.hasPermission("text.collection.permission.AssetViewPermission")) {				
				_augmentedAssetPermissions.setPermission("text.securityPolicy.permission.AssetViewPermission", Boolean.TRUE);
				_augmentedAssetPermissions.setPermission("text.securityPolicy.permission.SummaryViewPermission", Boolean.TRUE);
				_augmentedAssetPermissions.setPermission("text.securityPolicy.permission.PreviewViewPermission", Boolean.TRUE);
			}
			
			if (accessControlDescriptor.hasPermission("text.collection.permission.AssetDownloadPermission")) {
				_augmentedAssetPermissions.setPermission("text.securityPolicy.permission.ExportPermission", Boolean.TRUE);
			}
		} else {
			// This error path is what callers see when buildCollectionAllowedPermissions is
			// reached for a collection whose descriptor could not be read.
			log.error("User does not have permissions to access Collection");
			throw new BaseTeamsException("message.error.collection.unable-to-get-collection-assets", "User does not have permissions to access collection");
		}									
		
		return _augmentedAssetPermissions;
	}
			
	/**
	 * Looks up the session user through the user task and returns that user's participant object
	 * id as an identifier, which is the form used as a link source.
	 */
	public static TeamsIdentifier getUoidForCurrentLoggedInUser(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>getUoidForCurrentLoggedInUser");
		
		UserIdentifier[] userIdentifiers = new UserIdentifier[1];
		userIdentifiers[0] = session.getUserId();
		
		log.debug("Retrieving user object. User Id: " + session.getUserId().asString());
		RetrieveTeamsUsersTask retrieveTeamsUsersTask = new RetrieveTeamsUsersTask(userIdentifiers);
		TaskResult<TeamsUser[]> userResult = retrieveTeamsUsersTask.execute(request, session);
		TeamsUser[] teamsUsers = userResult.getResultObject();
		
		// An empty or null result is turned into an exception, so callers never receive a null
		// identifier from this method.
		if (teamsUsers == null || teamsUsers.length == 0)
			throw new BaseTeamsException("message.error.user.unable-to-retrieve-user", "Unable to retrieve User");
		// Only the first returned user is read, since exactly one id was requested.
		String sourceIdentifier = teamsUsers[0].getParticipant().getUoiId();
		TeamsIdentifier teamsSrcId = new TeamsIdentifier(sourceIdentifier);
		log.trace("<<getUoidForCurrentLoggedInUser");
		return teamsSrcId;
	}
	
	/**
	 * Publishes one workflow event naming the collection and listing each added asset once.
	 * Duplicate ids are dropped by their string form while the order of first appearance is kept;
	 * for example, the input A, B, A produces two Asset Id entries, A then B.
	 */
	public static void sendAddedAssetsToCollectionEvent(List<TeamsIdentifier> childList, CollectionEntity collectionEntity, SecuritySession session) 
		throws BaseTeamsException {
		// The event id selects the add-assets workflow; the numeric argument is passed through as
		// given.
		Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 8, WorkflowEvents.ADD_ASSETS_COLLECTION_EVENT_ID);
		teamsEvent.setObjectData(collectionEntity.getEntityId().asString(), collectionEntity.getCollection().getName(), "COLLECTION");
		List<NameValue>dataList = new ArrayList<>(childList.size());
		// The set is sized like the input list so that tracking duplicates does not need
		// rehashing.
		Set<String>uniqueIds = new HashSet<>(childList.size());
		for(TeamsIdentifier identifier : childList) {
			if(uniqueIds != null && uniqueIds.contains(identifier.asString())) {
				continue;
			}
			dataList.add(new NameValue("Asset Id", identifier.asString()));
			uniqueIds.add(identifier.asString());
		}
		
		teamsEvent.setData(dataList);
		teamsEvent.setMessage("Assets are added sucessfully to collection");
		// The boolean argument and session are passed through to the publisher unchanged.
		EventPublisher.sendTeamsEvent(teamsEvent,true,session);
	}
	
	/**
	 * Publishes the removal event with one Asset Id entry per input id, in input order. Unlike the
	 * add event, duplicates are not filtered.
	 */
	public static void sendRemovedAssetsFromCollectionEvent(List<TeamsIdentifier> childList, CollectionEntity collectionEntity, SecuritySession session) 
		throws BaseTeamsException {
		Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 8, WorkflowEvents.REMOVE_ASSETS_COLLECTION_EVENT_ID);
		// The object id here comes from the collection's own id rather than from the entity id
		// used by the add event.
		teamsEvent.setObjectData(collectionEntity.getCollection().getId().asString(), collectionEntity.getCollection().getName(), "COLLECTION");
		List<NameValue>dataList = new ArrayList<NameValue>(childList.size());
		for(TeamsIdentifier identifier : childList) {
			dataList.add(new NameValue("Asset Id", identifier.asString()));
		}
		
		teamsEvent.setData(dataList);
		teamsEvent.setMessage("Assets are removed sucessfully from collection");
		EventPublisher.sendTeamsEvent(teamsEvent,true,session);
	}
	
	/**
	 * Creates a subscription link from source to destination unless one of the subscribed type
	 * already exists, so subscribing again adds no second link.
	 */
	public static void validateAndCreateLink(TeamsIdentifier sourceIdentifier, TeamsIdentifier destinationIdentifier, 
		StorageContext context, SecuritySession session) throws BaseTeamsException {
		
		boolean alreadySubscribed = false;
		// check if a link of the same type is alredy exist. If exists do not create a link otherwise create it
		List<LinkEntity> linkEntities = LinkEntityStorageManager.getInstance().retrieveAllLinksFromSourceAndDestinationByLinkType(
			sourceIdentifier, destinationIdentifier, LinkTypeConstants.USER_COLLECTION_SUBSCRIBED_LINK_TYPE_ID, context, session);
		
		// A null or empty lookup result leaves alreadySubscribed false and leads straight to
		// creation.
		if (linkEntities != null && !linkEntities.isEmpty()) {
			for(LinkEntity entity :linkEntities) {
				Link link = entity.getLink();
				if (link != null) {
					// Each returned link is checked again on source, destination and type, so only
					// an exact match blocks creation; links with a null Link body are ignored.
					if(link.getLinkSourceId().equalsId(sourceIdentifier)
							&& link.getLinkDestinationId().equalsId(destinationIdentifier)
							&& link.getLinkTypeId().equalsId(LinkTypeConstants.USER_COLLECTION_SUBSCRIBED_LINK_TYPE_ID))
					{
						alreadySubscribed = true;
					}
				}
			}	
		}
		
		// The new link is created as a one-element array because the storage manager creates links
		// in batches.
		if (alreadySubscribed == false) {
			Link[] links = new Link[1];
			Link link = new Link(sourceIdentifier, destinationIdentifier, LinkTypeConstants.USER_COLLECTION_SUBSCRIBED_LINK_TYPE_ID);
			links[0] = link;
			log.debug("Creating new link with source id:" + sourceIdentifier + ", dest id:" + destinationIdentifier +
				"and link type:" + LinkTypeConstants.USER_COLLECTION_SUBSCRIBED_LINK_TYPE_ID.asString());
			LinkEntityStorageManager.getInstance().createNewLinks(links, context);
		}	
	}
	
	/**
	 * Deletes the subscription link between source and destination and throws when nothing was
	 * deleted, so unsubscribing from something never subscribed to is reported as an error.
	 */
	public static void validateAndRemoveLink(TeamsIdentifier sourceIdentifier, TeamsIdentifier destinationIdentifier,
		StorageContext context, SecuritySession session) throws BaseTeamsException {
		
		LinkIdentifier [] linkIdentifiers = new LinkIdentifier[1];
		linkIdentifiers[0]= new LinkIdentifier(sourceIdentifier, destinationIdentifier, LinkTypeConstants.USER_COLLECTION_SUBSCRIBED_LINK_TYPE_ID);
		if (log.isDebugEnabled()) {
			log.debug("Deleting the link with source id" + sourceIdentifier + ", destination id" + destinationIdentifier.asString() +
				"and link type" + LinkTypeConstants.USER_COLLECTION_SUBSCRIBED_LINK_TYPE_ID.asString());
		}
		// The delete is keyed by the source, destination and link type identifier, so only the
		// subscribed link type is removed.
		int rows_deleted = LinkEntityStorageManager.getInstance().deleteLinkEntitiesById(linkIdentifiers, context);
		if (rows_deleted == 0){
			BaseTeamsException bte = new BaseTeamsException("message.error.asset.unsubscribe.not.subscribed", "Cannot unsubscribe to asset which you are not subscribed to");
			// The destination id is attached as the failed unit so callers can report which item
			// could not be unsubscribed.
			bte.setIdsOfFailedUnits(destinationIdentifier.asTeamsIdArray());
			throw bte;
		}
	}
	
	/**
	 * Publishes one permission event for the users in usertoPermListMap, where each value is an
	 * access type id. For each user it adds three data entries in order: User Id, Access
	 * Permission (the access type's name) and Collection Access URL. For example, user u1 mapped
	 * to 2, listed as a registered consumer while a microsite URL exists, yields (User Id, u1),
	 * (Access Permission, name of access type 2), (Collection Access URL, microsite URL).
	 */
	public static void sendCollectionPermissionChangedEvent(Map<String, Integer> usertoPermListMap,
		List<String> registeredConsumerUsersList, String oldMicrositeUrl,
		String collId, String collName, String permType, TaskRequest request,
		SecuritySession session) throws BaseTeamsException {
		
		// This must run before the list is read below, because it may empty the caller's list and
		// so send every user to the standard collection URL.
		updateUserNotificationList(registeredConsumerUsersList);
		
		//To get permission Names
		RetrieveAccessTypesTask task = new RetrieveAccessTypesTask();
		// Maps access type ids to access types so that each user's numeric permission can be shown
		// by name.
		Map<TeamsNumberIdentifier, AccessType> accessIdtoNameMap = task.execute(request, session).getResultObject();		
		
		Collection<Event> teamsEventCollection = new ArrayList<Event>();		
		List<NameValue> dataList = new ArrayList<NameValue>();
	    Event teamsEvent;
	    // Case-insensitive match on the enum prompts; any permType other than granted or revoked
	    // falls through to the changed event.
	    if(permType.equalsIgnoreCase(PermissionType.GRANTED.getPrompt())) {
	    	teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 8, WorkflowEvents.COLLECTION_PERMISSIONS_GRANTED_EVENT_ID);
	    	teamsEvent.setMessage("Collection permissions granted.");
	    } else if(permType.equalsIgnoreCase(PermissionType.REVOKED.getPrompt())) {
	    	teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 8, WorkflowEvents.COLLECTION_PERMISSION_REVOKED_EVENT_ID);
	    	teamsEvent.setMessage("Collection permissions revoked.");
	    } else {
	    	teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 8, WorkflowEvents.COLLECTION_PERMISSION_CHANGED_EVENT_ID);
	    	teamsEvent.setMessage("Collection permissions changed.");
	    }	    
	    teamsEvent.setObjectData(collId, collName, "COLLECTION");
	    
		String collUrl = null;
		// The base URL is generated only when a collection id is given; the id itself is appended
		// to it per user below.
		if(collId != null) {
		    CollectionURLGeneratorImpl assetURLGenerator = new CollectionURLGeneratorImpl();		    	 
		    collUrl = assetURLGenerator.createURL();
		}
		
		String micrositeUrl = null;
		// The collection is loaded only when some registered consumer needs a microsite link,
		// which saves the lookup in the usual case.
		if(registeredConsumerUsersList != null && registeredConsumerUsersList.size() > 0) {
			RetrieveCollectionsByIdTask retrieveCollectionsByIdTask = new RetrieveCollectionsByIdTask(new TeamsIdentifier(collId));
            TaskResult<List<com.weldero.collection.Collection>> collectionResult = retrieveCollectionsByIdTask.execute(request, session);
            // Only the first collection in the result is read.
            if (collectionResult.getResultObject()!=null && collectionResult.getResultObject().get(0)!= null) {
            	micrositeUrl = collectionResult.getResultObject().get(0).getMicrosite();
            }
            // The microsite URL passed in by the caller is used only when the stored collection no
            // longer has one, so its previous address can still be sent.
            if(micrositeUrl == null && oldMicrositeUrl != null)
            	micrositeUrl = oldMicrositeUrl;
		}
		
		for(String key: usertoPermListMap.keySet()) {
			String userId = key;			
			// The map value is converted through its string form into a long identifier to match
			// the key type of the access type map.
			TeamsNumberIdentifier value = new TeamsNumberIdentifier(Long.parseLong(usertoPermListMap.get(key).toString()));
			// Assumes every permission value in the map exists among the retrieved access types.
			String perm = accessIdtoNameMap.get(value).getName();							

		    NameValue userIdEntry = new NameValue("User Id", userId);
		    NameValue permissionEntry = new NameValue("Access Permission", perm);
		    dataList.add(userIdEntry);
		    dataList.add(permissionEntry);
		    
		    NameValue accessUrlEntry = null;
		    // Registered consumers get the microsite URL when one is known; all other users, and
		    // consumers without a microsite, get the base URL followed by the collection id.
		    if(registeredConsumerUsersList != null && registeredConsumerUsersList.contains(userId) && micrositeUrl != null)
				accessUrlEntry = new NameValue("Collection Access URL", micrositeUrl);
			else
				accessUrlEntry = new NameValue("Collection Access URL", collUrl + collId);
		    dataList.add(accessUrlEntry);   
		}
		
		teamsEvent.setData(dataList);
		teamsEventCollection.add(teamsEvent);
		// The single event is wrapped in an array because the publisher call used here takes a
		// batch.
		Event[] teamsEventArray = new Event[teamsEventCollection.size()];
	    teamsEventArray = teamsEventCollection.toArray(teamsEventArray);
		EventPublisher.sendTeamsEvents(teamsEventArray, true,session);
	}
	
	/**
	 * Publishes one consolidated permission-update event. It holds optional comma-joined login
	 * lists for granted, changed and revoked users, then a Collection Access URL and User Id pair
	 * for each user who can manage the collection. Null or empty user sets add no entry of their
	 * own. Login names come from HashSets, so their order within a list is unspecified.
	 */
	public static void sendConsolidatedPermissonUpdatedEvent(CollectionEntity existingCollectionEntity, Set<String> grantedUsers,
	        Set<String> modifiedUsers, Set<String> revokedUsers, List<String> registeredConsumerUsersList, String oldMicrositeUrl,
	        String collId,String collName, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		log.trace("<<sendConsolidatedPermissonUpdatedEvent");
			
		// As in sendCollectionPermissionChangedEvent, this may clear the caller's
		// registered-consumer list before it is used to choose URLs.
		updateUserNotificationList(registeredConsumerUsersList);

		Collection<Event> teamsEventCollection = new ArrayList<Event>();
		Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 8, WorkflowEvents.COLLECTION_PERMISSION_UPDATED_EVENT_ID);
		teamsEvent.setMessage("Collection permissions updated.");
		teamsEvent.setObjectData(collId, collName, "COLLECTION");
		List<NameValue> dataList = new ArrayList<NameValue>();

		if (grantedUsers != null && grantedUsers.size() != 0) {
			
			Set<String> grantUserLoginNames = retrieveUsers(grantedUsers, request, session);
			// Ids are resolved to login names first; ids that return no user add nothing to the
			// joined string.
			NameValue grantedLoginsEntry = new NameValue("Granted Logins", String.join(",", grantUserLoginNames));
			dataList.add(grantedLoginsEntry);
		}

		if (modifiedUsers != null && modifiedUsers.size() != 0) {
			
			Set<String> modifiedLoginNames = retrieveUsers(modifiedUsers, request, session);
			NameValue changedLoginsEntry = new NameValue("Changed Logins", String.join(",", modifiedLoginNames));
			dataList.add(changedLoginsEntry);
		}

		if (revokedUsers != null && revokedUsers.size() != 0) {
			
			Set<String> revokedLoginNames = retrieveUsers(revokedUsers, request, session);
			NameValue revokedLoginsEntry = new NameValue("Revoked Logins", String.join(",", revokedLoginNames));
			dataList.add(revokedLoginsEntry);
		}

		// Same URL rule as the single permission event: a base URL plus the collection id, or the
		// microsite URL for registered consumers.
		String collUrl = null;
		if (collId != null) {
			CollectionURLGeneratorImpl assetURLGenerator = new CollectionURLGeneratorImpl();
			collUrl = assetURLGenerator.createURL();
		}

		String micrositeUrl = null;
		if (registeredConsumerUsersList != null && registeredConsumerUsersList.size() > 0) {
			RetrieveCollectionsByIdTask retrieveCollectionsByIdTask = new RetrieveCollectionsByIdTask(new TeamsIdentifier(collId));
			TaskResult<List<com.weldero.collection.Collection>> collectionResult = retrieveCollectionsByIdTask.execute(request, session);
			if ((collectionResult.getResultObject() != null) && (collectionResult.getResultObject().get(0) != null)) {
				micrositeUrl = collectionResult.getResultObject().get(0).getMicrosite();
			}
			// Fall back to the old microsite URL when the collection has none
			if (micrositeUrl == null && oldMicrositeUrl!=null) {
				micrositeUrl = oldMicrositeUrl;
			}
		}
		Set<String> collectionOwners ;
		// Reuses the caller's entity when one is given and otherwise loads the collection by id
		// with full detail.
		if(existingCollectionEntity != null) {
			collectionOwners = retrieveCollectionOwners(existingCollectionEntity, session, request);
		}else {
			collectionOwners = retrieveCollectionOwners(new TeamsIdentifier(collId), session, request);
		}

		// Recipients are the collection's managers, not the changed users; for each one the URL
		// entry is added before the User Id entry, which is the reverse of the order used in
		// sendCollectionPermissionChangedEvent.
		for (String key: collectionOwners) {
			NameValue accessUrlEntry = null;
			if (registeredConsumerUsersList != null && registeredConsumerUsersList.contains(key) && micrositeUrl != null)
				accessUrlEntry = new NameValue("Collection Access URL", micrositeUrl);
			else
				accessUrlEntry = new NameValue("Collection Access URL", collUrl + collId);
			dataList.add(accessUrlEntry);
			NameValue userIdEntry = new NameValue("User Id", key);
			dataList.add(userIdEntry);

		}

		teamsEvent.setData(dataList);
		teamsEventCollection.add(teamsEvent);
		Event[] teamsEventArray = new Event[teamsEventCollection.size()];
		teamsEventArray = teamsEventCollection.toArray(teamsEventArray);
		EventPublisher.sendTeamsEvents(teamsEventArray, true, session);
		log.trace(">>sendConsolidatedPermissonUpdatedEvent");
	}
	
	/**
	 * Returns the owner and manager user ids of an already loaded collection.
	 */
	private static Set<String> retrieveCollectionOwners(CollectionEntity collectionEntity, SecuritySession session, TaskRequest request) throws BaseTeamsException {
		
		log.trace("<<retrieveCollectionOwners");
		
		Set<String> collectionOwners = null;
		collectionOwners = retrieveOwnersFromCollectionEnity(collectionEntity, request, session);
		
		log.trace(">>retrieveCollectionOwners");
		
		return collectionOwners;
	}
	
	/**
	 * Loads the collection by id at FULL detail through the request's storage context, then
	 * collects its owner and managers.
	 */
	private static Set<String> retrieveCollectionOwners(TeamsIdentifier collectionId, SecuritySession session, TaskRequest request) throws BaseTeamsException {
		
		log.trace("<<retrieveCollectionOwners");
		
		Set<String> collectionOwners = null;
		CollectionEntity collectionEntity = CollectionStorageManager.getInstance().retrieveCollectionById(collectionId, LevelOfDetail.FULL.getPrompt(), session, request.getStorageContext());
		collectionOwners = retrieveOwnersFromCollectionEnity(collectionEntity, request, session);
		
		log.trace(">>retrieveCollectionOwners");
		
		return collectionOwners;
	}

	
	/**
	 * Collects, as strings, the owner id plus every user given manage permission through sharing.
	 * Group shares are expanded into their member users. The set removes users who are both owner
	 * and manager or who belong to several groups.
	 */
	private static Set<String> retrieveOwnersFromCollectionEnity(CollectionEntity collectionEntity, TaskRequest request, SecuritySession session) throws BaseTeamsException {

		com.weldero.collection.Collection collection = collectionEntity.getCollection();
		Set<String> collectionOwners = new HashSet<>();
		//Add collection owner to users list
		collectionOwners.add(collection.getOwnerUserId().toString());
		
		// Access types are loaded here to tell which share entries carry manage permission.
		RetrieveAccessTypesTask accessTypeTask = new RetrieveAccessTypesTask();
		Map<TeamsNumberIdentifier, AccessType> accessTypeMap = accessTypeTask
				.execute(request, session).getResultObject();
		
		// Fetch the other users who can manage the collection from the share details
		// and add them to the collectionOwners list
		if (collection.getCollectionShareAccessInfo() != null && !collection.getCollectionShareAccessInfo().isEmpty()) {
			for (CollectionShareAccessInfo accessInfo : collection.getCollectionShareAccessInfo()) {
				// Assumes each share's access id is present among the retrieved access types.
				AccessType accessType = accessTypeMap.get(accessInfo.getAccessId());
				if (accessType.getManagePermission()) {
					// In case of user group
					if (accessInfo.getAccessLevel().equals(CollectionAccessLevel.USERGROUP)) {
						// Group members are fetched one group at a time, so a collection shared
						// with many groups runs one task per group.
						RetrieveUserGroupUsersTask usersTask = new RetrieveUserGroupUsersTask(accessInfo.getUserGroupId());
						TaskResult<List<TeamsUser>> usersResult = usersTask.execute(request, session);
						List<TeamsUser> usersList = usersResult.getResultObject();
						List<TeamsIdentifier> userIdList = CollectionHelper.getUserIdList(usersList);
						// getUserIdList converts the TeamsUser results to identifiers before they
						// are added as strings.
						for(TeamsIdentifier userId:userIdList){
							collectionOwners.add(userId.toString());
						}
					} else {
						// In case of user
						collectionOwners.add(accessInfo.getUserId().toString());
					}
				}
			}
		}
		return collectionOwners;
	}
	
	/**
	 * Resolves user id strings to login names with a single user task call. A null or empty result
	 * gives an empty set, and users who share a login name collapse into one entry.
	 */
	private static Set<String> retrieveUsers(Set<String> userIds, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		log.trace("<<retrieveUsers");
		
		Set<String> loginNames = new HashSet<String>();

		// The array is sized exactly to the input set and filled in the set's iteration order.
		UserIdentifier[] userIdentifiers = new UserIdentifier[userIds.size()];
		int x = 0;
		for (String userId : userIds) {
			userIdentifiers[x++] = new UserIdentifier(userId);
		}
		RetrieveTeamsUsersTask task = new RetrieveTeamsUsersTask(userIdentifiers);
		TeamsUser[] userArray = task.execute(request, session).getResultObject();
		if (userArray != null && userArray.length > 0) {
			for (TeamsUser user : userArray) {
				loginNames.add(user.getLoginName());
			}
		}
		
		log.trace(">>retrieveUsers");

		return loginNames;
	}
	
	/**
	 * Returns the ids of all registered-consumer users as strings, but only when the installation
	 * type is INSTALL. For any other type the list stays empty, so no user is offered a microsite
	 * URL.
	 */
	public static List<String> getRegisteredConsumerUserIds(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		List<String> registeredConsumerUsersList = new ArrayList<String>();
		
		InstallationTypeEnum installType = InstallationTypeStorageManager.getInstance().retrieveInstallationType(request.getStorageContext());
		// Compares enum names ignoring case instead of comparing the constants directly.
		if (installType.name().equalsIgnoreCase(InstallationTypeEnum.INSTALL.name())) {
			RetrieveUsersByUserTypeTask registeredConUsersTask = new RetrieveUsersByUserTypeTask(UserCriteria.UserTypeIdEnum.REGISTERED_CONSUMER.getId());
            TaskResult<List<TeamsUser>> registeredConUsersResult = registeredConUsersTask.execute(request, session);

            List<TeamsUser> allRegisterdConUsersList = registeredConUsersResult.getResultObject(); 
            for(TeamsUser user : allRegisterdConUsersList){
            	registeredConsumerUsersList.add(user.getUserId().toString());
            }
		}
		return registeredConsumerUsersList;
	}
	
	/**
	 * Accepts a raw list that may hold id strings or TeamsUser objects and returns identifiers in
	 * list order. Elements of any other type, and nulls, are skipped without error.
	 */
	public static List<TeamsIdentifier> getUserIdList(List userList) {
		List<TeamsIdentifier> userIdList = new ArrayList<TeamsIdentifier>();

		for (Object listObj : userList) {
			if (listObj instanceof String) {
				userIdList.add(new TeamsIdentifier((String) listObj));
			} else if (listObj instanceof TeamsUser) {
				TeamsUser user = (TeamsUser) listObj;
				userIdList.add(user.getUserId());
			}
		}
		return userIdList;
	}
	
	/**
	 * Publishes one promotion or demotion event for a collection with one User Id entry per user
	 * in the list, in list order.
	 */
	public static void sendCollectionPromotionChangedEvent(List<UserIdentifier> promotedUserList,
			String collId, String collName, String permType, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		List<NameValue> dataList = new ArrayList<NameValue>();
	    Event teamsEvent;
	    // Only the PROMOTED prompt is checked, ignoring case; every other value, including
	    // null-safe mismatches such as an empty string, produces the demotion event.
	    if(permType.equalsIgnoreCase(PromotionType.PROMOTED.getPrompt())) {
	    	teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 8, WorkflowEvents.COLLECTION_PROMOTED_USERS_EVENT_ID);
	    	teamsEvent.setMessage("Collection promoted to user(s).");
	    } else {
	    	teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 8, WorkflowEvents.COLLECTION_DEMOTED_USERS_EVENT_ID);
	    	teamsEvent.setMessage("Collection demoted for user(s).");
			
	    }	    
	    teamsEvent.setObjectData(collId, collName, "COLLECTION");
	    
		for(UserIdentifier userId: promotedUserList) {
		    NameValue data = new NameValue("User Id", userId.asString());
		    dataList.add(data);
		}
		
		teamsEvent.setData(dataList);
		EventPublisher.sendTeamsEvent(teamsEvent, true,session);
	}
	
	/**
	 * Changes the asset in place by appending the collection id as a query parameter to each
	 * non-blank content URL: master, thumbnail, preview, 3D preview and PDF preview. For example,
	 * a master URL ending in ?id=5 becomes ?id=5&collection_id=C7 for collection C7. Each call
	 * appends again, and nothing happens when either argument is null.
	 */
	public static void appendCollectionIdToUrls(TeamsIdentifier collectionId, Asset asset ){
		if(collectionId !=null && asset !=null) {
					
			// Missing content parts and blank URLs are skipped one by one, so an asset with only a
			// thumbnail still has its thumbnail URL updated.
			if(asset.getMasterContentInfo()!=null) {
				ContentInfo masterContent = asset.getMasterContentInfo();
				if(masterContent != null && StringUtils.isNotBlank(masterContent.getUrl()))
				{
				  String url = masterContent.getUrl();
				  // The parameter is always joined with an ampersand, whatever the existing URL
				  // contains.
				  url += "&collection_id=" + collectionId.asString();
				  masterContent.setUrl(url);
				}
			}
			// All rendition URLs hang off one rendition content object, so all four are skipped
			// when it is absent.
			if(asset.getRenditionContent()!=null) {
				ContentInfo _thumbnailContent = asset.getRenditionContent().getThumbnailContent();			
				if(_thumbnailContent != null && StringUtils.isNotBlank(_thumbnailContent.getUrl()))
				{
					String url = _thumbnailContent.getUrl();
					url += "&collection_id=" + collectionId.asString();
					_thumbnailContent.setUrl(url);
				}
				ContentInfo _previewContent = asset.getRenditionContent().getPreviewContent();				
				if(_previewContent != null && StringUtils.isNotBlank(_previewContent.getUrl()))
				{
					String url = _previewContent.getUrl();
					url += "&collection_id=" + collectionId.asString();
					_previewContent.setUrl(url);
				}
				ContentInfo _preview3DContent = asset.getRenditionContent().getPreview3DContent();				
				if(_preview3DContent != null && StringUtils.isNotBlank(_preview3DContent.getUrl()))
				{
					String url = _preview3DContent.getUrl();
					url += "&collection_id=" + collectionId.asString();
					_preview3DContent.setUrl(url);
				}
				ContentInfo _previewPdfContent = asset.getRenditionContent().getPdfPreviewContent();				
				if(_previewPdfContent != null && StringUtils.isNotBlank(_previewPdfContent.getUrl()))
				{
					String url = _previewPdfContent.getUrl();
					url += "&collection_id=" + collectionId.asString();
					_previewPdfContent.setUrl(url);
				}
			}
		}
	}
	
	/**
	 * Reads the enabled flag from system settings, defaulting to false, and clears the given list
	 * when the flag is off. Callers pass their own list, so the change is visible to them
	 * afterwards; a null list is left alone.
	 */
	public static void updateUserNotificationList(List<String> registeredConsumerUsersList) {
		//fetch the systemSetting value
		Boolean isDHEnabled = Boolean.valueOf(SystemSettingTaskHelper.getSystemSetting(
				"DIGITALHUB", "CONFIG", 
				"DIGITALHUB_ENABLED", "false"));
		/* When DigitalHub is disabled, registered consumers are notified like all other users */
		if(!isDHEnabled && registeredConsumerUsersList !=null) {
			// Emptying the list makes the later contains checks fail, so every user falls back to
			// the standard collection URL.
			registeredConsumerUsersList.clear();
		}
	}
}
