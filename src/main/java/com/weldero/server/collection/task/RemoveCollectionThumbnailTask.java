/*
 * Clears a collection's thumbnail original id and saves the collection, working from either a
 * collection id or a Collection object. executeTask loads the collection when only the id was
 * given and checks AssetCuratePermission unless the request suppresses permission checks. It then
 * nulls the thumbnail and saves, unless setSkipSaveCollection(true) was called, in which case only
 * the in-memory Collection changes.
 */
package com.weldero.server.collection.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.Collection;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes collection thumbnail by resetting the thumbnail original id
 *
 */
public class RemoveCollectionThumbnailTask extends TeamsTask<Void> {
	
	private static final Log log = LogFactory.getLog(RemoveCollectionThumbnailTask.class); 
	private TeamsIdentifier _collectionId = null;
	private Collection _collection = null;
	/**
	 * When true, nothing is written to storage and the change stays on the Collection held by this
	 * task.
	 */
	private Boolean _skipSaveCollection = false;

	public RemoveCollectionThumbnailTask(TeamsIdentifier collectionId) {
		_collectionId = collectionId;
	}

	/**
	 * With this constructor the stored entity is loaded only for the save below, unless
	 * skip-save is set.
	 */
	public RemoveCollectionThumbnailTask(Collection collection) {
		_collection = collection;
	}

	public void setSkipSaveCollection(boolean skipSave) {
		_skipSaveCollection = skipSave;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// At least one of the two must be set; the id is only required when no Collection object
		// was given.
		if(_collectionId == null && _collection == null)
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "Invalid request: collection object or collection id must be non null");
		
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>executeTask");
		
	    CollectionEntity entity = null;
	    if (_collection == null) {
	          entity = CollectionStorageManager.getInstance().retrieveCollectionById(_collectionId, session , request.getStorageContext());
	    
	        if(entity != null)
	            _collection = entity.getCollection();
	    }
	    
	    // Fires only when the id lookup found nothing, since with the object constructor
	    // _collection is already set.
	    if(_collection == null)
	        throw new BaseTeamsException("message.error.collection.invalid-collection-parameter", "No collection found with id [" + _collectionId.asString() +"]");
	    
	    
		// A request with permission checking suppressed bypasses the AssetCuratePermission test
		// entirely.
		if(!request.isPermissionsCheckingSuppressed() && 
	           !_collection.getAccessControlDescriptor().hasPermission("text.collection.permission.AssetCuratePermission")){
	            throw new BaseTeamsException("message.error.collection.access.denied", "collection failed the permissions check");
		}
		
		
		// unset the thumbnail
		_collection.setThumbnailOriginalId(null);
		
		if (!_skipSaveCollection) {
		    if (entity == null) {
		        // With the object constructor no entity is loaded yet, so it is fetched by the
		        // object's id and the null is set on that entity's collection, because that entity
		        // is what updateCollection saves.
		        entity = CollectionStorageManager.getInstance().retrieveCollectionById(_collection.getId(), session, request.getStorageContext());
		        entity.getCollection().setThumbnailOriginalId(null);
		    }
		    CollectionStorageManager.getInstance().updateCollection(entity, request.getStorageContext());
		}
		
		log.trace("<<<executeTask");
		// Carries no result object; success is signalled by returning without an exception.
		return new TaskResult<Void>();
	}
}
