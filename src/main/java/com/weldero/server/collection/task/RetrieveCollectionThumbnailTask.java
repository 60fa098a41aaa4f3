/*
 * Resolves the thumbnail ContentInfo of a collection, given either its id or an already-loaded
 * Collection. With only an id, the collection is loaded through CollectionStorageManager, and a
 * missing collection raises an exception. A collection with no thumbnail original id yields a
 * successful result holding null. Otherwise a thumbnail-only rendition is requested as a URL from
 * RetrieveRenditionContentTask, and a BaseTeamsException from that lookup is logged and also
 * turned into a null result.
 */
package com.weldero.server.collection.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveRenditionContentTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.Collection;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve the thumbnail content of a collection
 */
public class RetrieveCollectionThumbnailTask extends TeamsTask<ContentInfo> {
	private static final Log log = LogFactory.getLog(RetrieveCollectionThumbnailTask.class);
	
	/**
	 * Each constructor sets exactly one of these two fields; validateRequestAndParameters rejects
	 * the task only when both are null.
	 */
	private TeamsIdentifier _collectionId = null;

	private Collection _collection = null;

	public RetrieveCollectionThumbnailTask(
			TeamsIdentifier collectionId) {
		this._collectionId = collectionId;
	}

	public RetrieveCollectionThumbnailTask(
      Collection  collection) {
          this._collection=collection;
	}
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
	 * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<ContentInfo> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask. RetrieveReviewThumbnailTask");

		TaskResult<ContentInfo> taskResult = new TaskResult<ContentInfo>();

		CollectionEntity entity = null;
    ContentInfo thumbnailContentInfo = null;
    TeamsIdentifier thumbnailOriginalAssetId = null;

		//Retrieve collection if it is not supplied.
		if (this._collection == null){
			//Retrieve collection entity
			entity = CollectionStorageManager.getInstance().retrieveCollectionById(_collectionId, session, request.getStorageContext());
			
			// The loaded collection is kept in _collection, so running executeTask again on the
			// same instance skips the storage lookup.
			if(entity != null) {
			  _collection = entity.getCollection();
			}
			
			// Both a missing entity and an entity without a collection end up here, with the
			// requested id in the message.
			if (_collection == null)
				throw new BaseTeamsException("message.error.collection.invalid-collection-parameter", "No collection found with id [" + _collectionId.asString() + "]");
		}
		
		thumbnailOriginalAssetId = _collection.getThumbnailOriginalId();

    // Having no thumbnail is not an error: the result is returned with a null object and no
    // rendition lookup is made.
    if (thumbnailOriginalAssetId == null) {
			taskResult.setResultObject(null);
			return taskResult;
		}
			
    if(_collection.getThumbnailOriginalId() != null) {
        // Only the thumbnail is requested, in URL form; the preview is explicitly turned off.
        RenditionLoadRequest req = new RenditionLoadRequest();

        req.setRequestedFormat(ContentData.ContentDataSource.URL);
        req.setLoadThumbnail(true);
        req.setLoadPreview(false);

        try{
            // The thumbnail id is turned into an AssetIdentifier through its string form, and the
            // untyped result is cast to RenditionContentInfo.
            TaskResult renditionResult = new RetrieveRenditionContentTask(new AssetIdentifier(_collection.getThumbnailOriginalId().toString()), req, null).execute(request, session);
            RenditionContentInfo rendInfo = (RenditionContentInfo) renditionResult.getResultObject();
            if(rendInfo != null) {
                  thumbnailContentInfo = rendInfo.getThumbnailContent();
            }
        } catch (BaseTeamsException bte) {
            // Only BaseTeamsException is caught; a failed lookup then looks to the caller just
            // like a collection without a thumbnail, and other runtime exceptions propagate.
            log.warn("Caught BaseTeamsException: " + bte);
            thumbnailContentInfo = null;
        }
    }
    
    log.trace("<<executeTask()");
    taskResult.setResultObject(thumbnailContentInfo);
    return taskResult;
	}
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters
	 * (com.eldanex.server.common.task.TaskRequest,
	 * com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// Only the case where both fields are null is rejected; an id that matches no collection
		// is caught later, in executeTask.
		if (_collectionId == null && _collection == null) {
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "Invalid request: collection object or collection id must be non null");
		}
	}

}
