/*
 * Points a collection's thumbnail at an asset, then saves the collection unless saving was
 * switched off. The collection is either loaded by id or taken as a given object; in both cases
 * the curate permission is checked before anything changes. For shared collections, or ones the
 * user does not own, permissions derived from the collection are placed on the request before the
 * asset is read. The thumbnail is set only when the asset has thumbnail content, and the Boolean
 * result reports whether that happened. The entity loaded by id in executeTask is reused for the
 * save, so no second load is needed on that path.
 */
package com.weldero.server.collection.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionType;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.util.CollectionHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetCollectionThumbnailTask extends TeamsTask<Boolean> {
	//	Class level logger
	private static final Log log = LogFactory.getLog(SetCollectionThumbnailTask.class);

	//	Store passed parameters
	private TeamsIdentifier	 _collectionId = null;	
	/**
	 * Set by the object constructor, or filled in executeTask from the loaded entity when the task
	 * was built from an id.
	 */
	private Collection _collection = null;
	private AssetIdentifier _assetId = null;
	/**
	 * Holds the asset id once it has been accepted as the thumbnail source.
	 */
	private TeamsIdentifier	_originalId = null;

	/**
	 * When true, the thumbnail is changed only on the in-memory collection, and saving is left to
	 * the caller.
	 */
	private Boolean _skipSaveCollection = false;

	//********************************************************************
	//	Constructor - take parameters required to execute the request
	//
	public SetCollectionThumbnailTask(TeamsIdentifier colectionId, AssetIdentifier assetId) {
		_collectionId = colectionId;
		_assetId = assetId;
	}
	
	public SetCollectionThumbnailTask(Collection colection, AssetIdentifier assetId) {
		_collection = colection;
		_assetId = assetId;
	}

	/**
	 * Must be called before the task runs; the flag is read only at the end of executeTask.
	 */
	public void setSkipSaveCollection(boolean skipSave) {
		_skipSaveCollection = skipSave;
	}
	//********************************************************************
	//	Validate request and parameters - throw the first encountered
	//	exception with descriptive message.
	//
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// The asset id is required whichever constructor was used.
		if(_assetId == null) {
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
					"Invalid request: asset id must be non null");
		}
		// Either source is enough. If both are set, the object wins, because executeTask loads by
		// id only when no object is present.
		if(_collectionId == null
				&& _collection == null) {
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
					"Invalid request: collection object or collection id must be non null");
		}
	}
	
	
	//********************************************************************
	//	Execute the task
	//
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>executeTask");
		CollectionEntity entity=null;
		// Only the id constructor takes this path, and entity is then kept for the save at the
		// end.
		if(_collection == null){   
		entity = CollectionStorageManager.getInstance().retrieveCollectionById(_collectionId, session, request.getStorageContext());
		if(entity!=null) {
			_collection = entity.getCollection();		
		}
		}
		
		// Reached only on the id path when nothing was stored under that id.
		if(_collection == null) {
			throw new BaseTeamsException("message.error.collection.invalid-collection-parameter",
					"No collection found with id [" + _collectionId.asString() + "]");
		}
		
		// Without the curate permission the task fails before the asset is read or anything is
		// saved.
		if(!_collection.getAccessControlDescriptor().hasPermission("text.collection.permission.AssetCuratePermission")){
			throw new BaseTeamsException("message.error.collection.access.denied","collection failed the permissions check");
		}
		
		// If shared collection, then augmenting the permission with effective permission for the user 
		if(_collection.getCollectionType() != CollectionType.PRIVATE || !_collection.getOwnerUserId().equals(session.getUserId())) {
			// Applies when the collection is not private or belongs to another user, and is stored
			// on the request that the asset lookup below runs with.
			AccessControlDescriptor augmentedAssetPermissions = CollectionHelper.buildCollectionAllowedPermissions(_collection.getAccessControlDescriptor());
			request.setAugmentedAssetPermissions(augmentedAssetPermissions);
		}
		
		TaskResult<Boolean> finalResult =new TaskResult<Boolean>();
		Boolean isSuccess=false;
	// Validation has already rejected a null asset id, so this block always runs.
	if (_assetId != null) {
		TaskResult<AssetEntity> assetResult = new RetrieveAssetTask(_assetId, true).execute(request, session);
		AssetEntity assetEntity = assetResult.getResultObject();
			// An asset without thumbnail content leaves the collection unchanged and the result
			// false, but the save below still runs.
			if(assetEntity.getAsset().getThumbnailContentId() != null) {
				_originalId = assetEntity.getAsset().getAssetId();
				_collection.setThumbnailOriginalId(_originalId);
				isSuccess=true;
			}
		
	}
	// When built from a collection object, the stored collection is loaded for the save and given
	// the new thumbnail.
	if(!_skipSaveCollection) {
		// Entity is null only when the task was built from a collection object, so the stored copy
		// is loaded here.
		if(entity == null) {
			entity = CollectionStorageManager.getInstance().retrieveCollectionById(_collection.getId(), session, request.getStorageContext());
			// Only the thumbnail id is copied onto the stored copy; other unsaved changes on the
			// given object are not written.
			entity.getCollection().setThumbnailOriginalId(_collection.getThumbnailOriginalId());
		}
		CollectionStorageManager.getInstance().updateCollection(entity, request.getStorageContext());
	}
	
		log.trace("<<<executeTask");
		// True only when the asset had thumbnail content and was set as the source.
		finalResult.setResultObject(isSuccess);
		
		return finalResult;
	}
	
}
