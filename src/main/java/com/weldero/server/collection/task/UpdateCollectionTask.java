/*
 * Updates a stored collection from the supplied Collection and keeps its sharing, promotions,
 * microsite and notification events in step. executeTask loads the full stored entity, checks the
 * manage permission, and handles a change from SHARED to PRIVATE by dropping share rows,
 * promotions and any microsite. It then copies the editable fields through updateCollection. For a
 * SHARED collection that carries share info, it rewrites the share rows, works out which users
 * were granted, changed or revoked, and publishes or unpublishes the microsite. The permission
 * maps and consumer list are instance state filled by prepareUsersPermissionList and read by
 * sendCollectionPermissionsChangeEvent, so prepare must run before send.
 */
package com.weldero.server.collection.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.internal.FilenameSanitizer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.task.RetrieveUserGroupUsersTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionType;
import com.weldero.collection.security.AccessType;
import com.weldero.collection.security.CollectionAccessLevel;
import com.weldero.collection.security.CollectionShareAccessInfo;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.entity.security.CollectionAccessStorageManager;
import com.weldero.server.collection.entity.security.CollectionShareAccessInfoEntity;
import com.weldero.server.collection.util.CollectionHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A single instance holds per-run diff state in its fields, and nothing here resets them, so each
 * execution is expected to use a fresh instance.
 */
public class UpdateCollectionTask extends TeamsTask<Collection> {
    private static final Log log = LogFactory.getLog( UpdateCollectionTask.class );
    private Collection _collection = null;
    private String _brandId = null;
    /**
     * Compared case-insensitively with the CREATE and DELETE prompts of
     * CollectionHelper.MicrositeActionType; when null, neither action-driven microsite branch can
     * fire.
     */
    private String _micrositeAction = null;
    /**
     * After prepareUsersPermissionList, holds the old permission of users who had access before
     * but are absent from the new sharing, so these are the revoked users; it stays null when the
     * stored collection had no share entries.
     */
    private Map<String, Integer> xstngUserToPermMap = null;
    /**
     * Users present both before and after whose highest access id differs, mapped to their new id;
     * null until the stored collection has share entries.
     */
    private Map<String, Integer> modifiedUserToPermMap = null;
    /**
     * Users with no previous entry, mapped to their new access id; created eagerly and only ever
     * added to, so both prepare calls in one run feed it.
     */
    private Map<String,Integer> newestUserToPermMap = new HashMap<String,Integer>();
    /**
     * Shared user ids, and the owner, that appear in CollectionHelper's registered-consumer list;
     * appended by every retrieveUsertoSharePermMap call, for old and new collections alike.
     */
    private List<String> registeredConsumerUsersList = new ArrayList<String>();
    /**
     * Set to the current microsite only when a registered consumer is among the revoked users;
     * passed with the REVOKED and consolidated events, and null otherwise.
     */
    private String oldMicrositeUrl;


    /**
     * With this constructor brand and microsite action are null, so a microsite is published only
     * when registered consumers are found.
     */
    public UpdateCollectionTask( Collection collection ) {
        _collection = collection;
    }

    public UpdateCollectionTask( Collection collection, String brandId, String micrositeAction ) {
        _collection = collection;
        _micrositeAction = micrositeAction;
        _brandId = brandId;
    }

    @Override
    protected void validateRequestAndParameters( TaskRequest request, SecuritySession session ) throws BaseTeamsException {
        // Only the collection object is checked here; its id is used unchecked by executeTask.
        super.assertParameterNotNull( "Collection", _collection );
    }

    /**
     * The SHARED-to-PRIVATE branch runs before the field update and the SHARED branch after it,
     * because the SHARED branch needs the saved type and the diff needs the old share list still
     * in memory.
     */
    @Override
    protected TaskResult<Collection> executeTask( TaskRequest request, SecuritySession session ) throws BaseTeamsException {
        log.trace( ">>>ExecuteTask. UpdateCollectionTask" );
        // Defaults to "false"; microsite work happens only when this reads "true" in any case and
        // a host URL is present.
        String isDHEnabled = SystemSettingTaskHelper.getSystemSetting("DIGITALHUB",
                "CONFIG","DIGITALHUB_ENABLED","false");
        // Prefers the internal server URL setting and falls back to the public one; a blank result
        // disables every publish and unpublish call below.
        String digitalHubHostName = SystemSettingTaskHelper.getSystemSetting("DIGITALHUB",
                "CONFIG","INTERNAL_DIGITALHUB_SERVER_URL",
                SystemSettingTaskHelper.getSystemSetting("DIGITALHUB", "CONFIG", "DIGITALHUB_SERVER_URL"));

        // FULL detail is loaded so the old share list and microsite are available; this same
        // entity is later changed and saved by updateCollection.
        CollectionEntity existingCollectionEntity = CollectionStorageManager.getInstance().retrieveCollectionById( _collection.getId(),
            CollectionHelper.LevelOfDetail.FULL.getPrompt(), session, request.getStorageContext() );
        // The owner is taken from storage so that retrieveUsertoSharePermMap, run on the request
        // object, tests the real owner against the registered-consumer list.
        _collection.setOwnerUserId(existingCollectionEntity.getCollection().getOwnerUserId());

        // Without the manage permission the task stops with COLLECTION_ACCESS_FAILED before
        // anything is written.
        if ( ( null != existingCollectionEntity &&
            ( !existingCollectionEntity.getCollection().getAccessControlDescriptor().hasPermission(
                "text.securityPolicy.permission.CollectionManagePermission" ) ) ) ) {
                	
            throw new BaseTeamsException( ErrorCode.COLLECTION.COLLECTION_ACCESS_FAILED,
                	
                "Collection can't be updated due to no update permissions" );
        } else if (
            ( existingCollectionEntity.getCollection().getCollectionType() == CollectionType.SHARED ) &&
                ( _collection.getCollectionType() == CollectionType.PRIVATE ) ) {
            // The share rows are deleted in storage, but the loaded entity still holds the old
            // list in memory, so the diff below compares old sharing with the private request.
            // With an empty new list every old user stays in xstngUserToPermMap and is reported as
            // revoked.
            CollectionStorageManager.getInstance().deleteCollectionShareAccessInfo( _collection.getId(), request.getStorageContext() );
            prepareUsersPermissionList(existingCollectionEntity.getCollection(), _collection, request, session);
            // True when any registered consumer was gathered from either collection, including an
            // owner who is one, even without any shares.
            Boolean isCreateMicrosite =false;
            if(registeredConsumerUsersList.size()>0){
            	isCreateMicrosite =true;
            }
            // Publishing wins when the action is CREATE with no microsite yet, or when a
            // registered consumer exists; DELETE unpublishes only an existing microsite.
            if(isDHEnabled.equalsIgnoreCase("true") && StringUtils.isNotBlank(digitalHubHostName)) {
            	if((_micrositeAction != null && _micrositeAction.equalsIgnoreCase(CollectionHelper.MicrositeActionType.CREATE.getPrompt())
               		&& existingCollectionEntity.getCollection().getMicrosite() == null)||
               		isCreateMicrosite){
            		   
                    // The publish runs as an internal sub-task with its own events suppressed, so
                    // the permission events below are the only ones this update emits.
                    PublishCollectionTask publishTask = new PublishCollectionTask(_collection.getId(),_brandId, Boolean.TRUE);
                    publishTask.setInternal(Boolean.TRUE);
                    publishTask.setEventGenerationSuppressed(Boolean.TRUE);
                    publishTask.execute(request, session);
            	}
                else if((_micrositeAction != null && _micrositeAction.equalsIgnoreCase(CollectionHelper.MicrositeActionType.DELETE.getPrompt()) 
            		&& existingCollectionEntity.getCollection().getMicrosite() != null)){
            		
                	UnpublishCollectionTask unpublishTask = new UnpublishCollectionTask(_collection.getId());
                	unpublishTask.execute(request, session);
            	}
            }
        
            // In this branch oldMicrositeUrl has not been set, so the revoked event carries a null
            // microsite.
            sendCollectionPermissionsChangeEvent(existingCollectionEntity, existingCollectionEntity.getCollection().
                    getCollectionShareAccessInfo(), _collection.getCollectionShareAccessInfo(),
                _collection.getId().asString(), _collection.getName(), request, session);

            // A private collection keeps no promotions, so all of them are removed.
            CollectionStorageManager.getInstance().deleteCollectionPromotions(_collection.getId(), request.getStorageContext() );
            // Re-read from storage because the publish or unpublish above may have changed the
            // microsite, and the loaded entity is stale for that field.
            String microsite = CollectionStorageManager.getInstance().retrieveCollectionById( _collection.getId(),
                CollectionHelper.LevelOfDetail.FULL.getPrompt(), session, request.getStorageContext() ).getCollection().getMicrosite();
            if(isDHEnabled.equalsIgnoreCase("true") && StringUtils.isNotBlank(digitalHubHostName) && StringUtils.isNotBlank(microsite)){
            	UnpublishCollectionTask unpublishTask = new UnpublishCollectionTask(_collection.getId());
            	// The sub-task is told to skip updating the collection, and the in-memory
            	// microsite is cleared instead, so the save in updateCollection writes the cleared
            	// value.
            	unpublishTask.setSkipUpdateCollection(true);
            	unpublishTask.execute(request, session);
            	existingCollectionEntity.getCollection().setMicrosite(null);
            }
        }
        // Runs on every path that passed the permission check; it saves the loaded entity, which
        // also carries any microsite cleared above.
        CollectionEntity updatedCollectionEntity = updateCollection( existingCollectionEntity, request, session );

        if ( _collection.getCollectionType() == CollectionType.SHARED ) {
            // A SHARED request without share info keeps the stored share rows untouched and
            // returns the entity saved by updateCollection.
            if ( _collection.getCollectionShareAccessInfo() != null ) {
                 // Share rows are rewritten first; this also stamps collection id and sharer on
                 // the request's entries that prepare and the events then read.
                 updateCollectionShareAccessInfo( existingCollectionEntity, request, session );
                 prepareUsersPermissionList(existingCollectionEntity.getCollection(), _collection, request, session);

                Boolean isCreateMicrosite =false;
                // Registered consumers who were revoked are dropped from a copy of the list, and a
                // microsite is created only if some remain. Example: old shares A and B, new only
                // A, both consumers; the revoked map is {B}, removing B still leaves A, so
                // isCreateMicrosite is true and oldMicrositeUrl holds the current microsite.
                if(registeredConsumerUsersList.size()>0 && (xstngUserToPermMap != null && xstngUserToPermMap.size() > 0)){
                	List<String> finalRegisteredConsumerUsersList = new ArrayList<String>();
                	finalRegisteredConsumerUsersList.addAll(registeredConsumerUsersList);
                	for(String key : xstngUserToPermMap.keySet()){
                		String userId = key;
                		if(finalRegisteredConsumerUsersList.contains(userId)){
                			finalRegisteredConsumerUsersList.remove(userId);
                			oldMicrositeUrl = existingCollectionEntity.getCollection().getMicrosite();
                		}
                	}
                	if(finalRegisteredConsumerUsersList.size() > 0){
                		isCreateMicrosite= true;
                	}
                }
            	else if (registeredConsumerUsersList.size()>0){
            		isCreateMicrosite= true;
            	}
                if(isDHEnabled.equalsIgnoreCase("true") && !StringUtils.isBlank(digitalHubHostName)) {
                	if((_micrositeAction != null && _micrositeAction.equalsIgnoreCase(
                			CollectionHelper.MicrositeActionType.CREATE.getPrompt()) &&
                    	existingCollectionEntity.getCollection().getMicrosite() == null) || isCreateMicrosite) {

                         PublishCollectionTask publishTask = new PublishCollectionTask(_collection.getId(),_brandId, Boolean.TRUE);
                         publishTask.setInternal(Boolean.TRUE);
                         publishTask.setEventGenerationSuppressed(Boolean.TRUE);
                         publishTask.execute(request, session);
                	}
                	else if((_micrositeAction != null && _micrositeAction.equalsIgnoreCase(
                			CollectionHelper.MicrositeActionType.DELETE.getPrompt()) && 
                		  existingCollectionEntity.getCollection().getMicrosite() != null)) {
                         UnpublishCollectionTask unpublishTask = new UnpublishCollectionTask(_collection.getId());
                         unpublishTask.execute(request, session);
                	}
                }

                sendCollectionPermissionsChangeEvent(existingCollectionEntity, existingCollectionEntity.getCollection().
                        getCollectionShareAccessInfo(),_collection.getCollectionShareAccessInfo(),
                    _collection.getId().asString(), _collection.getName(), request, session);

                // Reloaded at SLIM detail so the result reflects the new share rows and any
                // microsite change made by the sub-tasks.
                updatedCollectionEntity = CollectionStorageManager.getInstance().retrieveCollectionById( _collection.getId(),
                		CollectionHelper.LevelOfDetail.SLIM.getPrompt(), session, request.getStorageContext() );
            }
        }
        TaskResult<Collection> result = new TaskResult<Collection>();
        // On paths that skip the reload, this is the same entity instance that updateCollection
        // saved.
        result.setResultObject( updatedCollectionEntity.getCollection() );
        log.debug( "Updated collection with Id: " + _collection.getId() );
        log.trace( "<<<ExecuteTask. UpdateCollectionTask"  );
        return result;
    }


    /**
     * Only name, type and rating are copied; changes to source, owner or created date are logged
     * and ignored. It stamps the session user and current time, saves through
     * CollectionStorageManager and returns the same entity it was given.
     */
    private CollectionEntity updateCollection( CollectionEntity existingCollectionEntity, TaskRequest request,
        SecuritySession session ) throws BaseTeamsException {
        log.trace( ">>updateCollection" );
        Collection existingCollection = existingCollectionEntity.getCollection();
        String actualCollectionName = _collection.getName();
      // Replacing the unwanted characters from collection name and update the same.
        String sanitizedCollectionName = FilenameSanitizer.getInstance().sanitize(_collection.getName());
        // If sanitizing leaves null or an empty name, the stored name is kept and an error is
        // logged; warnings use the unsanitized name.
        if (sanitizedCollectionName!= null && !StringUtils.isEmpty(sanitizedCollectionName)){
        	existingCollection.setName(sanitizedCollectionName);
        }else {
        	log.error("Invalid name for collection: " + _collection.getName()+
    		         "Therefore, preserving the exisitng name for the collection");
        }
        // A null type or rating in the request means the stored value is left as it is.
        if ( _collection.getCollectionType() != null ) {
            existingCollection.setCollectionType( _collection.getCollectionType() );
        }
        if ( _collection.getRatingEnabled() != null ) {
            existingCollection.setRatingEnabled( _collection.getRatingEnabled() );
        }
        if ( _collection.getCollectionSource() != null &&
            (!_collection.getCollectionSource().equals( existingCollection.getCollectionSource() ) )) {
            log.warn( "Collection source can't be changed for collection: " + actualCollectionName );
        }
        if ( _collection.getOwnerUserId() != null &&
            !_collection.getOwnerUserId().equalsId( existingCollection.getOwnerUserId() )) {
            log.warn( "Owner can't be changed for collection: " + actualCollectionName );
        }
        // Dates are compared by millisecond value, so equal instants held in different Date
        // objects raise no warning.
        if ( _collection.getCreatedDate() != null &&
            (_collection.getCreatedDate().getTime() != existingCollection.getCreatedDate().getTime()) ) {
            log.warn( "Created date can't be changed for collection: " + actualCollectionName );
        }
  
        existingCollection.setUpdateUserId( session.getUserId() );
        existingCollection.setUpdateDate( new Date() );

        CollectionStorageManager.getInstance().updateCollection( existingCollectionEntity, request.getStorageContext() );
        log.trace( "<<updateCollection" );
        return existingCollectionEntity;
    }

    /**
     * Replaces every stored share row with the request's entries. It keeps the original sharer for
     * users and groups that were already shared and removes the promoted user groups no longer
     * shared.
     */
    private void updateCollectionShareAccessInfo( CollectionEntity existingCollectionEntity, TaskRequest request,
        SecuritySession session ) throws BaseTeamsException {
        log.trace( ">>updateCollectionShareAccessInfo" );
        StorageContext context = request.getStorageContext();

        List<CollectionShareAccessInfoEntity> updatedCollectionShareAccessInfoEntity =
            new ArrayList<CollectionShareAccessInfoEntity>();

        HashMap<UserIdentifier, CollectionShareAccessInfo> usersAccessMap =
            new HashMap<UserIdentifier, CollectionShareAccessInfo>();
        HashMap<TeamsNumberIdentifier, CollectionShareAccessInfo> userGroupsAccessMap
            = new HashMap<TeamsNumberIdentifier, CollectionShareAccessInfo>();

        List<CollectionShareAccessInfo> existingShareAccessInfoList =
            existingCollectionEntity.getCollection().getCollectionShareAccessInfo();
        Set<TeamsNumberIdentifier> removedUserGroupsFromCollectionShareAccess
            = new HashSet<TeamsNumberIdentifier>();

        // Old entries are indexed by user id and by group id so their sharer can be carried over;
        // any level other than USER is treated as a group entry.
        if(existingShareAccessInfoList != null){
            for ( CollectionShareAccessInfo existingPermission : existingShareAccessInfoList ) {
                if ( existingPermission.getAccessLevel() == CollectionAccessLevel.USER ) {
                    usersAccessMap.put( existingPermission.getUserId(), existingPermission );
                } else{
                    // Every old group starts as removed, and each group named in the new list is
                    // taken back out below, so what is left are the dropped groups.
                    removedUserGroupsFromCollectionShareAccess.add( existingPermission.getUserGroupId() );
                    userGroupsAccessMap.put( existingPermission.getUserGroupId(), existingPermission );
                }
            }
        }
        
        ValidateCollectionAllowedSharedPermissionsTask allowedPermissionTask =  new ValidateCollectionAllowedSharedPermissionsTask(existingCollectionEntity);  
        // The allowed map is keyed by access id; one request entry with an id that is not a key
        // aborts before any share row is deleted.
        Map<TeamsNumberIdentifier, AccessType>  allowedAccessTypes = (Map) allowedPermissionTask.execute(request, session).getResultObject();

        for ( CollectionShareAccessInfo accessPermission : _collection.getCollectionShareAccessInfo() ) {
        	// Reject access types that the collection owner is not allowed to share
        	 if(!allowedAccessTypes.containsKey(accessPermission.getAccessId())){
        		 throw new BaseTeamsException( ErrorCode.COLLECTION.COLLECTION_NOT_ALLOWED_SHARE_TYPE,
                         "Collection can't be shared as the collection owner does not have download permission on few of the assets." );
        	 }
            CollectionShareAccessInfoEntity entity = new CollectionShareAccessInfoEntity();
            // The request's own share objects are changed in place, so later readers of
            // _collection see the collection id and sharer.
            accessPermission.setCollectionId( _collection.getId() );
            if ( accessPermission.getUserGroupId() != null ) {
                removedUserGroupsFromCollectionShareAccess.remove( accessPermission.getUserGroupId() );
            }
            // Example: user U shared earlier by X keeps X as sharer, while a newly added user gets
            // the current session user; entries of any other level always get the session user.
            if ( accessPermission.getAccessLevel() == CollectionAccessLevel.USER ) {
                if ( usersAccessMap.containsKey( accessPermission.getUserId() ) ) {
                    accessPermission.setSharedBy( usersAccessMap.get( accessPermission.getUserId() ).getSharedBy() );
                }else{
                    accessPermission.setSharedBy( session.getUserId() );
                }
            } else if ( accessPermission.getAccessLevel() == CollectionAccessLevel.USERGROUP ) {
                if ( userGroupsAccessMap.containsKey( accessPermission.getUserGroupId() ) ) {
                    accessPermission.setSharedBy( userGroupsAccessMap.get( accessPermission.getUserGroupId() ).getSharedBy() );
                } else{
                    accessPermission.setSharedBy( session.getUserId() );
                }
            } else{
                accessPermission.setSharedBy( session.getUserId() );
            }
            entity.setCollectionShareAccessInfo( accessPermission );
            updatedCollectionShareAccessInfoEntity.add( entity );
        }
        //delete old entries before inserting the new ones
        CollectionStorageManager.getInstance().deleteCollectionShareAccessInfo( _collection.getId(), context );
        //insert updated entries
        CollectionAccessStorageManager.getInstance().saveSharedAccessInfoCollection( updatedCollectionShareAccessInfoEntity,
            request.getStorageContext() );
        if ( removedUserGroupsFromCollectionShareAccess.size() > 0 ) {
        	int size = removedUserGroupsFromCollectionShareAccess.size();
            TeamsNumberIdentifier[] removedUserGroupsFromCollectionShareAccessList = new TeamsNumberIdentifier[ size ];
            // toArray returns Object[], so the ids are copied into a typed array for the storage
            // call; all elements are group identifiers added above.
            System.arraycopy( removedUserGroupsFromCollectionShareAccess.toArray(), 0, removedUserGroupsFromCollectionShareAccessList, 0, size );
            CollectionStorageManager.getInstance().deleteCollectionPromotedUserGroups( removedUserGroupsFromCollectionShareAccessList,
            	_collection.getId(), request.getStorageContext() );
        }

        log.trace( "<<updateCollectionShareAccessInfo" );
    }

    /**
     * Splits users into granted, changed and revoked. Example: old {u1:2, u2:3, u4:1} and new
     * {u1:2, u2:4, u3:1} give revoked {u4:1}, changed {u2:4} and granted {u3:1}; u1 is unchanged
     * and appears in none.
     */
    private void prepareUsersPermissionList(Collection existingCollection,
        Collection newCollection, TaskRequest request, SecuritySession session) throws BaseTeamsException{

        List<CollectionShareAccessInfo> existingShareAccessInfoList = existingCollection.getCollectionShareAccessInfo();
        // The new map is built first; both this call and the one below also append consumer ids to
        // registeredConsumerUsersList.
        Map<String, Integer>  newUserToPermMap = retrieveUsertoSharePermMap(newCollection, request, session);

        // With no old share entries every new user counts as granted, and the revoked and changed
        // maps are not assigned here.
        if(existingShareAccessInfoList != null && existingShareAccessInfoList.size() >0){
            xstngUserToPermMap = retrieveUsertoSharePermMap(existingCollection, request, session);
            modifiedUserToPermMap = new HashMap<String, Integer>();
            for(String key : newUserToPermMap.keySet()){
                String userId = key;
                Integer accessId = newUserToPermMap.get(key);
                if(xstngUserToPermMap.containsKey(userId)){
                    if(accessId.equals(xstngUserToPermMap.get(userId))){
                        xstngUserToPermMap.remove(userId);
                    }else{
                        xstngUserToPermMap.remove(userId);
                        modifiedUserToPermMap.put(userId, accessId);
                    }
                }else{
                    newestUserToPermMap.put(userId, accessId);
                }
            }
        }else{
        	newestUserToPermMap.putAll(newUserToPermMap);
        }
    }
    
    /**
     * Sends one event per non-empty category, then a consolidated event, all skipped when this
     * task's event generation is suppressed.
     */
    private void sendCollectionPermissionsChangeEvent( CollectionEntity existingCollectionEntity,
            List<CollectionShareAccessInfo> existingShareAccessInfoList,
            List<CollectionShareAccessInfo> newShareAccessInfoList,
        String collectionId, String collectionName, TaskRequest request, SecuritySession session )
            throws BaseTeamsException {

        if ( !isEventGenerationSuppressed() ) {

            Set<String> grantedUsers = null;
            Set<String> revokedUsers = null;
            Set<String> modifiedUsers = null;
            // A category's key set goes to the consolidated event only if that category was sent;
            // otherwise null is passed for it.
            if(!newestUserToPermMap.isEmpty()){
                CollectionHelper.sendCollectionPermissionChangedEvent(newestUserToPermMap,registeredConsumerUsersList,
                		null, collectionId, collectionName, CollectionHelper.PermissionType.GRANTED.getPrompt(), 
                		request, session);
                grantedUsers = newestUserToPermMap.keySet();
            }	
        
            if(xstngUserToPermMap != null && !xstngUserToPermMap.isEmpty()){
                // Only the revoked event receives oldMicrositeUrl; granted and changed events get
                // null.
                CollectionHelper.sendCollectionPermissionChangedEvent(xstngUserToPermMap,registeredConsumerUsersList,
                		oldMicrositeUrl, collectionId, collectionName, CollectionHelper.PermissionType.REVOKED.getPrompt(),
                		request, session);
                revokedUsers = xstngUserToPermMap.keySet();
            }
            
            if(modifiedUserToPermMap != null && !modifiedUserToPermMap.isEmpty()){
                CollectionHelper.sendCollectionPermissionChangedEvent(modifiedUserToPermMap,registeredConsumerUsersList,
                		null, collectionId, collectionName, CollectionHelper.PermissionType.CHANGED.getPrompt(),
                		request, session);
                modifiedUsers = modifiedUserToPermMap.keySet();
            }
            
            // Sent even when all three sets are null, as long as events are not suppressed.
            CollectionHelper.sendConsolidatedPermissonUpdatedEvent(existingCollectionEntity,grantedUsers,modifiedUsers,
            		revokedUsers,registeredConsumerUsersList,
            		oldMicrositeUrl,collectionId, collectionName,request,session);
        }
    }

    /**
     * Maps each user id to the highest numeric access id reachable through a direct user entry or
     * through group membership. As a side effect it appends matching registered-consumer ids, and
     * the owner, to registeredConsumerUsersList.
     */
    private Map<String, Integer> retrieveUsertoSharePermMap(Collection collection, TaskRequest request,
        SecuritySession session) throws BaseTeamsException{

        List<CollectionShareAccessInfo> collectionShareAccessInfoList = collection.getCollectionShareAccessInfo();
        List<String> allRegisteredConsumerUsersList = new ArrayList<String>();

        // The consumer ids are fetched again on each call, so prepareUsersPermissionList fetches
        // them twice per run.
        allRegisteredConsumerUsersList = CollectionHelper.getRegisteredConsumerUserIds(request, session);
        Map<String, Integer> usertoPermListMap = new HashMap<String, Integer>();

        if ( collectionShareAccessInfoList != null && !collectionShareAccessInfoList.isEmpty() ) {
            for(CollectionShareAccessInfo collectionShareAccessInfo : collectionShareAccessInfoList ) {
                // Access ids are treated as integers; an id that is not numeric makes
                // Integer.parseInt throw NumberFormatException.
                String shareAccessId = collectionShareAccessInfo.getAccessId().asString();
                if(collectionShareAccessInfo.getAccessLevel().equals(CollectionAccessLevel.USER)) {
                    String userId = collectionShareAccessInfo.getUserId().asString();
                    if(allRegisteredConsumerUsersList.contains(userId)) {
                        registeredConsumerUsersList.add(userId);
                    }
                    int currUserPerm = Integer.parseInt(shareAccessId);

                    // Keeps the higher value; for example a direct grant of 2 and a group grant of
                    // 3 leave 3 for that user.
                    if(usertoPermListMap.containsKey(userId)) {
                        int userPerminMap = Integer.parseInt(usertoPermListMap.get(userId).toString());
                        if(currUserPerm > userPerminMap) {
                            usertoPermListMap.put(userId, currUserPerm);
                        }
                    } else {
                        usertoPermListMap.put(collectionShareAccessInfo.getUserId().asString(), currUserPerm);
                    }
                } else if(collectionShareAccessInfo.getAccessLevel().equals(CollectionAccessLevel.USERGROUP)) {

                    // Each group is expanded to its current members through a sub-task, so every
                    // member receives the group's access id.
                    RetrieveUserGroupUsersTask usersTask = new RetrieveUserGroupUsersTask( collectionShareAccessInfo.getUserGroupId());
                    TaskResult<List<TeamsUser>> usersResult = usersTask.execute( request, session );

                    List<TeamsUser> usersList = usersResult.getResultObject();
                    List<TeamsIdentifier> userIdList = CollectionHelper.getUserIdList(usersList);

                    int userPermfromGrp =  Integer.parseInt(shareAccessId);
                    for(TeamsIdentifier userId : userIdList){
                        String strUserId = userId.toString();
                        if(allRegisteredConsumerUsersList.contains(strUserId)) {
                            registeredConsumerUsersList.add(strUserId);
                        }
                        // The same highest-wins rule as for direct entries, so the order of
                        // entries does not change the result.
                        if(usertoPermListMap.containsKey(strUserId)) {
                            int userPerminMap = usertoPermListMap.get(strUserId);
                            if(userPermfromGrp > userPerminMap) {
                                usertoPermListMap.put(strUserId, userPermfromGrp);
                            }
                        } else {
                        	usertoPermListMap.put(strUserId, userPermfromGrp);
                        }
                    }
                }
            }
        }

        // An owner who is a registered consumer is added once per call even when not shared, which
        // by itself can make isCreateMicrosite true in executeTask.
        if (allRegisteredConsumerUsersList.contains(collection.getOwnerUserId().asString())
        		&& !registeredConsumerUsersList.contains(collection.getOwnerUserId().asString())) {
            registeredConsumerUsersList.add(collection.getOwnerUserId().asString());
        }

        return usertoPermListMap;
    }
}
