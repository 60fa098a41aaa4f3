/*
 * Removes assets from one or more collections and records per-collection and per-asset outcomes in
 * one CollectionOperationResult. executeTask loads the requested collections and skips any whose
 * id was not requested or whose user lacks both curate and manage permission. It then takes one of
 * two paths. A search-backed collection is rewritten as a static collection holding its current
 * search hits minus the assets being removed. A static collection has the assets deleted from
 * storage, its thumbnail cleared if that asset went, and subscription links and removal events
 * handled by sendAssetRemovedFromCollectionEvent.
 */
package com.weldero.server.collection.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.AttestedContext;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionConstants;
import com.weldero.collection.CollectionError;
import com.weldero.collection.CollectionOperationResult;
import com.weldero.collection.CollectionSource;
import com.weldero.server.collection.entity.CollectionAssetEntity;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.util.CollectionHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes assets from collection .
 */
public class RemoveAssetsFromCollectionTask extends TeamsTask<CollectionOperationResult>{
	private static final Log log = LogFactory.getLog( RemoveAssetsFromCollectionTask.class );
	
	/**
	 * Requested collection ids; entries are removed from this same list when a collection is
	 * skipped, so with the list constructors the caller's list is the one changed.
	 */
	List<TeamsIdentifier> _collectionIds;
	/**
	 * Null when the asset-id constructor is used; when set, it replaces _assetIds during
	 * executeTask.
	 */
	SelectionContext _selectionContext;
    /**
     * Assets to remove; overwritten by the resolved selection for each collection that uses a
     * selection context.
     */
    List<AssetIdentifier> _assetIds;


    /**
     * Wraps the single id in a new one-element list, so removals during executeTask touch only
     * this task's own list.
     */
    public RemoveAssetsFromCollectionTask( TeamsIdentifier collectionId, SelectionContext context ) {
    	_collectionIds = new ArrayList<TeamsIdentifier>(1);
        _collectionIds.add(collectionId  );
        _selectionContext = context;
        _assetIds = null;
    }
 
    public RemoveAssetsFromCollectionTask( List<TeamsIdentifier> collectionIds, SelectionContext context ) {
    	_collectionIds = collectionIds;
        _selectionContext = context;
        _assetIds = null;
    }
    
    /**
     * Leaves _selectionContext null, so the given asset ids are used as they are for every
     * collection.
     */
    public RemoveAssetsFromCollectionTask( List<TeamsIdentifier> collectionIds, List<AssetIdentifier> assetIds) {
    	_collectionIds = collectionIds;
    	_assetIds = assetIds;
    }

	
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
       
    	// Only the collection list is checked here; the asset list is checked per static
    	// collection in executeTask, after a selection context may have filled it.
    	super.assertParameterNotNull("Collection Ids", _collectionIds);
    }
    
	@Override
	protected TaskResult<CollectionOperationResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask - RemoveAssetsFromCollectionTask");
		
		CollectionOperationResult operationResult = new CollectionOperationResult();
		CollectionOperationResult validateResult = null;
		
		// Retrieve collections and ensure user has permission to remove from collection
		List<CollectionEntity>  collectionEntities =  CollectionStorageManager.getInstance().retrieveCollections(_collectionIds,  session, request.getStorageContext());
		// The current user's id, used later for subscription checks and link removal in the event
		// step.
		TeamsIdentifier sourceId = CollectionHelper.getUoidForCurrentLoggedInUser(request, session);
		// For each valid collection
		for (CollectionEntity collEntity : collectionEntities) {
			// A new list for each collection, filled with either the hits to keep (search path) or
			// the assets to delete (static path).
			List<CollectionAssetEntity> assetEntityList = new ArrayList<>();
			
			// Is the collection valid ?
			if (! _collectionIds.contains(collEntity.getEntityId())){
				// Such a collection is not added to the valid collection ids at the end of the
				// loop, because continue skips that step.
				operationResult.appendCollectionError(collEntity.getEntityId(), CollectionConstants.ERROR.COLLECTION_NOT_FOUND);
				_collectionIds.remove(collEntity.getEntityId());
	        	continue;
	        }
  
			// Does user have permission to remove assets from the collection

		    if (!collEntity.getCollection().getAccessControlDescriptor().hasPermission("text.collection.permission.AssetCuratePermission")
		    		&& !collEntity.getCollection().getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.CollectionManagePermission")) {
		    	// Either AssetCuratePermission or CollectionManagePermission is enough; only a
		    	// collection lacking both gets OPERATION_NOT_ALLOWED and is skipped.
		    	operationResult.appendCollectionError(collEntity.getEntityId(), CollectionConstants.ERROR.OPERATION_NOT_ALLOWED);
		    	_collectionIds.remove(collEntity.getEntityId());
		    	continue;
		    }
		    
		    // A search-backed collection is turned into a static one: the current search hits are
		    // read, the source becomes ASSET with source id 0 and is saved, and then the hits that
		    // are not being removed are added as its assets.
		    if (collEntity.getCollection().getCollectionSource() == CollectionSource.SEARCH) {
		    	// The source of Collection is associated with Saved Search, we need to switching this to static collection.
		    	log.debug("Current Collection associated Saved Search, Switching to static collection: " + collEntity.getEntityId());
		    	
			    // The hits come from the saved search referenced by the collection's source id,
			    // before that id is reset to 0 below.
			    List<AssetIdentifier> searchResults = CollectionHelper.retrieveAssetIdsFromDynamicCollection(request, collEntity.getCollectionSourceId(), session);
			    
			    // Each validation error copies all its reasons onto that asset in the operation
			    // result, and the asset is dropped from the hits so it is not stored in the new
			    // static collection.
			    validateResult = CollectionHelper.validateAssetList(request, searchResults, session);
	            if (validateResult.getErrorList() != null) {
	            	List<CollectionError> errorList = validateResult.getErrorList();
	            	for (CollectionError err : errorList) {
	            		AssetIdentifier id =  err.getAssetId();
	            		List<CollectionConstants.ERROR> reasons =err.getReasons();
	            		for (CollectionConstants.ERROR reason : reasons) {
	            			operationResult.appendError(id, reason);
	            		}
	            		searchResults.remove(id);
	            	}
	            	
	            }
	            
	            // A selection context gives the assets being removed, as for a static collection
	            // below.
	            if (_selectionContext != null) {
	                // The selected TeamsIdentifiers are turned into AssetIdentifiers through their
	                // string form; a null selection leaves an empty list, so no hits are excluded.
	                List<TeamsIdentifier> selectedIds = new SelectionContextTask(_selectionContext).execute(request, session).getResultObject();
	                _assetIds = new ArrayList<AssetIdentifier>();
	                if (selectedIds != null) {
	                    for (TeamsIdentifier assetId : selectedIds)
	                        _assetIds.add(new AssetIdentifier(assetId.asString()));
	                }
	            }
	            // With no hits left, assetEntityList stays empty and the collection still becomes
	            // static, now with no assets.
	            if ( searchResults != null && searchResults.size() > 0) {
	            	// Build asset entities for the search results, skipping the assets being removed.
	    			for (AssetIdentifier extngAssetId : searchResults) {
	                       CollectionAssetEntity assetEntity = new CollectionAssetEntity();
	                       // Membership uses AssetIdentifier equality; for example hits A, B, C
	                       // with B being removed give entities for A and C only.
	                       if (_assetIds != null && _assetIds.contains(extngAssetId)){
	                    	   continue;
	                       }
	                       assetEntity.setAssetId(extngAssetId);
	                       assetEntity.setCollectionId(collEntity.getEntityId());
	                       assetEntityList.add(assetEntity);
	                }
	            } else {
					log.debug("No valid assets exist to add to static collection : " + collEntity.getEntityId());
				}
	            Collection collection = collEntity.getCollection();
	            collection.setCollectionSource(CollectionSource.ASSET);
	            // The source switch is saved before the assets are added, so a failed add below
	            // still leaves the collection static.
	            collEntity.setCollectionSourceId(0L);
	            CollectionStorageManager.getInstance().updateCollection(collEntity, request.getStorageContext());
	            
	            try {
           		// On this path nothing is deleted from storage: the kept hits are added, each
           		// reported valid on success, or each marked DATABASE_ERROR on any exception. No
           		// thumbnail or event step runs here.
           		CollectionStorageManager.getInstance().addAssetsToCollection(assetEntityList, request.getStorageContext());
           		for (CollectionAssetEntity entity : assetEntityList) {
           			operationResult.addValidAssetId(entity.getAssetId());
           		}
           	} catch (Exception e) {
           		for (CollectionAssetEntity entity : assetEntityList) {
           			operationResult.appendError(entity.getAssetId(), CollectionConstants.ERROR.DATABASE_ERROR);
           		}
           	}
	            
		    } else { 
		    	// For a static collection, if a selection context is supplied then this can be
			    // used to derive the assets
			    
		    	if (_selectionContext != null) {
		
			        // An attested context already carries its own permission basis, so augmented
			        // permissions are not built for it.
			        AttestedContext attestedContext = _selectionContext.getAttestedContext();
			
			        AccessControlDescriptor _augmentedAssetPermissions = null;
			
			
			                //only build augmented permissions if they aren't
			         // already set
			        if (attestedContext == null 
			        		&& !collEntity.getCollection().getOwnerUserId().equals(session.getUserId())) {
			            _augmentedAssetPermissions = CollectionHelper.buildCollectionAllowedPermissions(collEntity.getCollection().getAccessControlDescriptor());
			        }
			        request.setAugmentedAssetPermissions(_augmentedAssetPermissions);
	
			
			        SelectionContextTask selectionTask = new SelectionContextTask(_selectionContext);
			        // The selection runs with the request carrying the augmented permissions just
			        // set.
			        TaskResult<List<TeamsIdentifier>> selectionResult = selectionTask.execute(request, session);
			        List<TeamsIdentifier> assetIdsList = selectionResult.getResultObject();
			        // An empty or null selection leaves _assetIds unchanged, which may be the
			        // constructor's list, a list from an earlier collection in the loop, or null.
			        if (assetIdsList != null && assetIdsList.size() > 0) {
			            _assetIds = new ArrayList<AssetIdentifier>();
			            for(TeamsIdentifier assetId : assetIdsList)
			                _assetIds.add(new AssetIdentifier(assetId.asString()));
			        } else {
			            // Output a warning in the log and continue
			            log.warn("The selection context doesn't return any assets to add to the collection: " + _collectionIds);
			        }
			    }
			     
			    // Checked here rather than in validateRequestAndParameters because a selection
			    // context can supply the list only now.
			    super.assertParameterNotNull("Asset ID'S list", _assetIds);
			    
			    // Collects the ids passed to the event step; it is filled only after the storage
			    // removal succeeds.
			    List<TeamsIdentifier> removedAssetIdList = new ArrayList<TeamsIdentifier>(); 
			    TeamsIdentifier _collectionId = collEntity.getCollection().getId();
		        for (AssetIdentifier id : _assetIds){
                      CollectionAssetEntity assetEntity = new CollectionAssetEntity();
                      assetEntity.setCollectionId(_collectionId);
                      assetEntity.setAssetId(id);
                      assetEntityList.add(assetEntity);
                }
		        
		        try {
	                // On success every entity is reported valid and collected for the event, in
	                // the order of _assetIds.
	                CollectionStorageManager.getInstance().removeAssetsFromCollection(assetEntityList, request.getStorageContext());
	                for (CollectionAssetEntity entity : assetEntityList) {
	                        operationResult.addValidAssetId(entity.getAssetId());
	                        removedAssetIdList.add(entity.getAssetId());
	                }
	                //check if we are removing the thumbnail
	                // asset from the collection, remove the thumbnail
                    if (_assetIds.contains(collEntity.getCollection().getThumbnailOriginalId())) {
                        // The thumbnail is cleared when its original asset id is among the removed
                        // ids; this task is built with the collection id, so it loads the
                        // collection and saves it.
                        RemoveCollectionThumbnailTask task = new RemoveCollectionThumbnailTask(_collectionId);
                        task.execute(request, session);
                    }
                    
                    // The catch below also covers the thumbnail and event steps, so a failure
                    // there records DATABASE_ERROR for every asset after they were already listed
                    // as valid.
                    sendAssetRemovedFromCollectionEvent(sourceId, collEntity, removedAssetIdList, request, session);
	            } catch (Exception e) {
	                    for (CollectionAssetEntity entity : assetEntityList) {
	                            operationResult.appendError(entity.getAssetId(), CollectionConstants.ERROR.DATABASE_ERROR);
	                    }
	            }
		        
		    }
		    // Reached by both paths even when an asset step failed; only the not-found and
		    // permission checks keep a collection out of this list.
		    operationResult.addValidCollectionId(collEntity.getEntityId()); 
		}	    
		log.trace("<<<ExecuteTask - RemoveAssetsFromCollectionTask");

		TaskResult<CollectionOperationResult> result = new TaskResult<CollectionOperationResult>();
		result.setResultObject( operationResult );
		
		return result;
	}

	/**
	 * Checks whether the current user subscribes to the collection; if so, for each removed asset
	 * it drops the user's link when no other subscribed collection still holds that asset. It then
	 * sends the removal event unless events are suppressed, and does nothing beyond the
	 * subscription check when the list is null or empty.
	 */
	private void sendAssetRemovedFromCollectionEvent(TeamsIdentifier sourceIdentifier, CollectionEntity collectionEntity, List<TeamsIdentifier> assetIds, TaskRequest request, SecuritySession session ) throws BaseTeamsException
	{
	    CheckSubscriptionStatusTask checkSubscriptionTask = new CheckSubscriptionStatusTask(sourceIdentifier,collectionEntity.getCollection().getId());
		// The subscription check runs before the empty-list test, and the Boolean is unboxed in
		// the test below.
		Boolean isCollectionSubscribed = checkSubscriptionTask.execute(request, session).getResultObject();
			
		if(assetIds != null && assetIds.size() > 0) {
			if (isCollectionSubscribed) {
				for(TeamsIdentifier assetId : assetIds) {
					List<TeamsIdentifier> collListofAsset = CollectionStorageManager.getInstance().getAssetSubscribedCollectionIds(new AssetIdentifier(assetId.asString()), 0, 0, null, sourceIdentifier.toString(), request.getStorageContext(), session);
					// Dropping the collection being changed means an empty list shows no other
					// subscribed collection holds the asset; for example an asset in subscribed
					// collections X and Y, removed from X, leaves [Y], so the link is kept.
					collListofAsset.remove(collectionEntity.getCollection().getId());
					if (collListofAsset.size() == 0) {
						CollectionHelper.validateAndRemoveLink(sourceIdentifier, assetId, request.getStorageContext(), session);
					}
				}
			}

			// Suppressing events skips only the notification; link removal above has already
			// happened.
			if (!isEventGenerationSuppressed()) {
				CollectionHelper.sendRemovedAssetsFromCollectionEvent( assetIds, collectionEntity, session);
			}
		}
	}
}
