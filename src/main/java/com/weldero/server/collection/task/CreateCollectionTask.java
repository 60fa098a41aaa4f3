/*
 * Creates a collection from a caller-supplied Collection and returns the stored copy. The name is
 * sanitized and the defaults are filled in first. The selection context then decides whether the
 * source is NONE, SEARCH or ASSET, and the collection is saved through CollectionStorageManager to
 * obtain its new ID. Work that needs that ID comes after the save: share-access rows for SHARED
 * collections and adding the selected assets for ASSET collections. Last,
 * prepareUsersPermissionList fills usertoPermListMap, and sendCollectionPermissionsChangeEvent
 * reads that map, so the two must run in that order.
 */
package com.weldero.server.collection.task;

import com.eldanex.asset.selection.SearchSelectionContext;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.internal.FilenameSanitizer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.services.AssetSearchServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.task.RetrieveUserGroupUsersTask;
import com.eldanex.user.TeamsUser;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionSource;
import com.weldero.collection.CollectionType;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * This task is responsible for performing the following actions: 1) Create the
 * collection. 2) Create the shared access info for each users/groups if the
 * collection is of type SHARED and send a permission changed event for the
 * users it is shared with.
 * </p>
 * 
 */

public class CreateCollectionTask extends TeamsTask<Collection>
{
    private final static Log log = LogFactory
            .getLog(CreateCollectionTask.class);
    private Collection _collection;
    private SelectionContext _selectionContext;
    /**
     * Maps a user ID string to the highest numeric permission found for that user across direct
     * and group shares. It is filled once per task instance and read when the granted event is
     * sent.
     */
    private Map<String, Integer> usertoPermListMap = new HashMap<String, Integer>();
    
    /**
     * Constructor for CreateCollectionTask.
     * 
     * @param collection
     * @param context
     */
    public CreateCollectionTask(Collection collection, SelectionContext context)
    {
        _collection = collection;
        _selectionContext = context;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("Collection",
                _collection);
    }

    @Override
    protected TaskResult<Collection> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // The sanitized name replaces the supplied one. A name that sanitizes to null or "" stops
        // creation before anything is stored.
        String sanitizedCollectionName = FilenameSanitizer.getInstance()
                .sanitize(_collection.getName());
        if (sanitizedCollectionName == null
                || StringUtils.isEmpty(sanitizedCollectionName))
        {
            log.error("Invalid name for collection: " + _collection.getName());
            throw new BaseTeamsException(
                    "message.error.collection.invalid-collection-parameter",
                    "Invalid name for collection");
        }
        else
            _collection.setName(sanitizedCollectionName);

        // Creation stamps the date and sets the session user as owner; any update user or update
        // date passed in by the caller is cleared.
        Date now = new Date();
        _collection.setCreatedDate(now);
        _collection.setUpdateUserId(null);
        _collection.setUpdateDate(null);
        _collection.setOwnerUserId(session.getUserId());

		// see if a collection type was provided, use the provided type, otherwise
		// make this private.
		if (_collection.getCollectionType() == null)
		{
			_collection.setCollectionType(CollectionType.PRIVATE); // default is private
		}

		// rating stays disabled unless it was explicitly enabled
		if (_collection.getRatingEnabled() == null
				|| Boolean.FALSE.equals(_collection.getRatingEnabled()))
			_collection.setRatingEnabled(Boolean.FALSE);

        CollectionSource assetSource = null;
        TeamsNumberIdentifier savedSearchId = null;
        // The source is chosen as follows: a null context gives NONE; a SearchSelectionContext
        // with a saved search ID gives SEARCH; any other context, including a search context
        // without an ID, gives ASSET.
        if(_selectionContext == null){
        	assetSource = CollectionSource.NONE;
        }
        else if(_selectionContext instanceof SearchSelectionContext){
    	    // Get search ID from selection context first
    	    savedSearchId = ((SearchSelectionContext)_selectionContext).getSavedSearchId();
    	    if (savedSearchId != null)
    	    {
    	    	assetSource = CollectionSource.SEARCH;
    	    } else {
    	    	assetSource = CollectionSource.ASSET;
    	    }
       } else {
    	   assetSource = CollectionSource.ASSET;
       }

        CollectionEntity collectionEntity = new CollectionEntity();
        _collection.setCollectionSource(assetSource);
        _collection.setFollowLatest(true); //default value.
        
        if (assetSource == CollectionSource.SEARCH) {
            // validate that the saved search id is valid
            log.trace("Performing saved search for the search id:"+savedSearchId);
            // The saved search is loaded only to prove the ID resolves for this session. A null
            // result aborts creation, otherwise the ID is stored as the entity's numeric source
            // ID.
            Search search = AssetSearchServices.getInstance().retrieveSavedSearch(savedSearchId, session);
            if (search == null)
                throw new BaseTeamsException(
                        "Invalid Saved Search ID",
                        "Invalid Saved Search ID");
            collectionEntity.setCollectionSourceId(savedSearchId.asLong());
        } else if (assetSource == CollectionSource.ASSET) {
        } 
        
        
        // The entity wraps _collection itself, so later reads through
        // collectionEntity.getCollection() see the same object and its share list.
        collectionEntity.setCollection(_collection);
        // Create the collection entry in the database and get the newly
        // generated ID
          CollectionEntity newCollectionEntity = CollectionStorageManager
                .getInstance().createCollection(
                        collectionEntity,
                        request.getStorageContext());
        // newCollection carries the ID generated by the store, which the share rows, the asset
        // task and the event all need.
        Collection newCollection = newCollectionEntity.getCollection();
        
        // if shared, create the access info entries based on the
        // sharedAccessInfoList passed in
        List<CollectionShareAccessInfo> sharedAccessInfoList = 
                                            _collection.getCollectionShareAccessInfo();
        // Share rows are written only for SHARED collections that arrived with a non-null share
        // list. A PRIVATE collection with a list gets no rows here.
        if ((sharedAccessInfoList != null) && (CollectionType.SHARED == _collection.getCollectionType()))
        {
            List<CollectionShareAccessInfoEntity> entityList = 
                                new ArrayList<CollectionShareAccessInfoEntity>(sharedAccessInfoList.size());
            for (CollectionShareAccessInfo shareAccessInfo : sharedAccessInfoList)
            {
                CollectionShareAccessInfoEntity entity = 
                                new CollectionShareAccessInfoEntity();
                // These setters change the caller's share objects in place. The same list, now
                // stamped with the new collection ID and the session user as sharer, is attached
                // to the returned collection.
                shareAccessInfo.setCollectionId(newCollection.getId());
                shareAccessInfo.setSharedBy(session.getUserId());
                // Update the available fields on the entity
                entity.setCollectionShareAccessInfo(shareAccessInfo);
                entityList.add(entity);
            }
            
            // All share entities are saved in a single call after the loop has built them.
            CollectionAccessStorageManager.getInstance().saveSharedAccessInfoCollection(
                    entityList, request.getStorageContext());
            
            newCollection.setCollectionShareAccessInfo(sharedAccessInfoList);
        }
        // if asset based, add the selected assets
        if (assetSource == CollectionSource.ASSET)
        {
            // Assets are added only after creation, because the task needs the new collection ID.
            // The task receives the original selection context, which may be a search context
            // without a saved search ID.
            AddAssetsCollectionTask task = new AddAssetsCollectionTask(
                    newCollection.getId(), _selectionContext);
            task.execute(request, session);
        }
        
        // The event path runs whenever _collection has a non-empty share list. This check reads
        // the list directly and does not look at the collection type.
        if(collectionEntity.getCollection().getCollectionShareAccessInfo()!=null && !collectionEntity.getCollection().getCollectionShareAccessInfo().isEmpty()){
	        prepareUsersPermissionList(collectionEntity,request,session);
	        
	        sendCollectionPermissionsChangeEvent(collectionEntity,request,session);
        }
        
        TaskResult<Collection> result = new TaskResult<Collection>();
        result.setResultObject(newCollection);

        return result;
    }

    /**
     * Fills usertoPermListMap from each share entry and skips every user found in the registered
     * consumer user list. A USER entry contributes its own user. A USERGROUP entry contributes
     * every member returned by RetrieveUserGroupUsersTask.
     */
    private void prepareUsersPermissionList(CollectionEntity collectionEntity, TaskRequest request,
			SecuritySession session) throws BaseTeamsException {	
    	List<String> allRegisteredConsumerUsersList = new ArrayList <String>();
    	allRegisteredConsumerUsersList = CollectionHelper.getRegisteredConsumerUserIds(request, session);
    	
    	List<CollectionShareAccessInfo> collectionShareAccessInfoList =collectionEntity.getCollection().getCollectionShareAccessInfo();
    	
    	for(CollectionShareAccessInfo collectionShareAccessInfo : collectionShareAccessInfoList){
    		// The access ID string is parsed as an integer permission level, and a non-numeric
    		// value makes Integer.parseInt throw. Larger numbers win.
    		String shareAccessId  = collectionShareAccessInfo.getAccessId().asString();
    		if (collectionShareAccessInfo.getAccessLevel().equals(CollectionAccessLevel.USER)){
    			String userId = collectionShareAccessInfo.getUserId().asString();
 			  		if (!allRegisteredConsumerUsersList.contains(userId)){
 			  			// Example: a user shared directly with access ID "2" and again through a
 			  			// group with "5" ends with 5 in the map, in either order.
 			  			int currUserPerm = Integer.parseInt(shareAccessId);
 			  			//If the user is already contained in the usertoPermListMap, keep the
 			  			//highest permission obtained for that user
 			  			if(usertoPermListMap.containsKey(userId)){ 
 			  				int userPerminMap =Integer.parseInt((usertoPermListMap.get(userId)).toString());
 			  				if(currUserPerm > userPerminMap){
 			  					usertoPermListMap.put(userId,currUserPerm);
 			  				}else{ 
 			  					usertoPermListMap.put(userId,userPerminMap); } 
 			  			} else 
 			  				usertoPermListMap.put(collectionShareAccessInfo.getUserId().asString(),currUserPerm);
 			  		}
    		
    		} else if (collectionShareAccessInfo.getAccessLevel().equals(CollectionAccessLevel.USERGROUP)){    		
			  // The group's members are fetched with the caller's request and session, once per
			  // USERGROUP entry.
			  RetrieveUserGroupUsersTask usersTask = new RetrieveUserGroupUsersTask(collectionShareAccessInfo.getUserGroupId());
			  TaskResult<List<TeamsUser>> usersResult = usersTask.execute(request, session);
			  List<TeamsUser> usersList = usersResult.getResultObject();
			  List<TeamsIdentifier> userIdList = CollectionHelper.getUserIdList(usersList);
			  int userPermfromGrp=Integer.parseInt(shareAccessId);
			  		  
		      for(TeamsIdentifier userId:userIdList){
		    	  String strUserId = userId.toString();
		    	  if (!allRegisteredConsumerUsersList.contains(strUserId)){
		    	  			//If the user is already contained in the usertoPermListMap, keep the
		    	  			//highest permission obtained for that user
				   			   if(usertoPermListMap.containsKey(userId.asString())){   					
				   				   int userPerminMap =usertoPermListMap.get(strUserId).intValue();
				   				   if(userPermfromGrp > userPerminMap)
				   					   usertoPermListMap.put(strUserId,userPermfromGrp);
				   				   else
				   					   usertoPermListMap.put(strUserId,userPerminMap);
				   			   }else
				   				   usertoPermListMap.put(strUserId, userPermfromGrp);
		}}}	      	   
    	} 
	}
    
    
	 /**
	  * Sends one GRANTED permission event listing every user in usertoPermListMap with the
	  * collection's ID and name. Nothing is sent while event generation is suppressed.
	  */
	 private void sendCollectionPermissionsChangeEvent(CollectionEntity collectionEntity, TaskRequest request,
				SecuritySession session) throws BaseTeamsException{
		 if(!isEventGenerationSuppressed())
			 CollectionHelper.sendCollectionPermissionChangedEvent(usertoPermListMap,null,null,collectionEntity.getCollection().getId().asString(),collectionEntity.getCollection().getName(),
			                                                      CollectionHelper.PermissionType.GRANTED.getPrompt(),request, session); 
    
}
}
