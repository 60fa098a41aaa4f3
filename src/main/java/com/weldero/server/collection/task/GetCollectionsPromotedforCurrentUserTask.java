package com.weldero.server.collection.task;

import com.eldanex.common.CollectionSummary;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionConstants;
import com.weldero.collection.CollectionList;
import com.weldero.collection.CollectionSortCriteria;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.entity.CollectionUserRatingEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that returns one page of the collections promoted for the session's user, sorted by the
 * given criteria, each filled with the user's rating and thumbnail where present.
 */
public class GetCollectionsPromotedforCurrentUserTask extends TeamsTask<CollectionList> {

	// static reference to logger
    private static final Log log = LogFactory.getLog(GetCollectionsPromotedforCurrentUserTask.class);
                      
	// parameters
    private int _startIndex;
	private int _count;
	/**
	 * May stay null; executeTask then replaces it with a single name-ascending criterion, so the
	 * default persists on this task instance.
	 */
	private List<CollectionSortCriteria> _sortCriteria;

	/**
	 * Task Constructor.
	 */
	public GetCollectionsPromotedforCurrentUserTask() {
	}

	/**
	 * Task Constructor.
	 * @param startIndex the start position of the list of collections.
	 * @param count the number of collections to fetch.
	 * @param sortCriteria the sort criteria by which to sort the collections.
	 */
	public GetCollectionsPromotedforCurrentUserTask(int startIndex, int count, List<CollectionSortCriteria> sortCriteria) {
		_startIndex = startIndex;
		_count = count;
		_sortCriteria = sortCriteria;
	}
	
	/**
	 * Task Constructor.
	 * @param startIndex the start position of the list of collections.
	 * @param count the number of collections to fetch.
	 */
	public GetCollectionsPromotedforCurrentUserTask(int startIndex, int count) {
		// Sort criteria stay null here, so executeTask applies the name-ascending default.
		_startIndex = startIndex;
		_count = count;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// no validation needed
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<CollectionList> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {                           
		log.trace(">>>ExecuteTask. GetCollectionsPromotedforCurrentUserTask");
		
		// If the sort criteria is null, set a default criteria to sort the results by the name of the collections, ascending
        if (_sortCriteria == null) {
            _sortCriteria = new ArrayList<CollectionSortCriteria>();
            CollectionSortCriteria sortCriteria = new CollectionSortCriteria();
            sortCriteria.setSortOrder(CollectionConstants.CollectionSortOrder.ASCENDING);
            sortCriteria.setSortParameter(CollectionConstants.CollectionSortField.NAME);
            _sortCriteria.add(sortCriteria);
        }
        
		// The ids arrive already paged and ordered by the storage query; that order is what the
		// result list keeps.
		List<TeamsIdentifier> collectionIds = CollectionStorageManager.getInstance().getCollectionsIdsPromotedforUser(session.getUserId(), 
    			_startIndex, _count, _sortCriteria, request.getStorageContext(), session);

		List<Collection> userCollectionList = null;
		if (collectionIds != null && collectionIds.size() > 0) {
			log.debug("Collections found for user");
			// Retrieved entities are not assumed to follow the order of collectionIds, hence the
			// id map below.
			List<CollectionEntity> userCollectionEntity = CollectionStorageManager.getInstance().retrieveCollections(collectionIds, session, request.getStorageContext());
			if (userCollectionEntity != null && userCollectionEntity.size() > 0) {
				userCollectionList = new ArrayList<Collection>(userCollectionEntity.size());
				Map<TeamsIdentifier, Collection> idToEntityMap = new HashMap<TeamsIdentifier, Collection>( userCollectionEntity.size() ); 
				
				for (CollectionEntity entity : userCollectionEntity) {
                    // One rating lookup per collection; a missing rating leaves the collection's
                    // rating unchanged.
                    CollectionUserRatingEntity collUserRatingEntity = CollectionStorageManager.getInstance().retrieveCollectionUserRatingByUserId(entity.getCollection().getId(), session.getUserId(), request.getStorageContext());
                    if (collUserRatingEntity != null)
                        entity.getCollection().setUserRating(collUserRatingEntity.getCollectionUserRating().getRating());
                    
                    if (entity.getCollection().getThumbnailOriginalId() != null) {
                        // Runs the thumbnail task's executeTask directly, so only collections with
                        // an original thumbnail id pay for content retrieval.
                        RetrieveCollectionThumbnailTask task = new RetrieveCollectionThumbnailTask(entity.getCollection());
                        ContentInfo thumbnailContentInfo = task.executeTask(request, session).getResultObject();
                        if (thumbnailContentInfo != null)
                            entity.getCollection().setThumbnailInfo(thumbnailContentInfo);
                    }

				    idToEntityMap.put(entity.getCollection().getId(), entity.getCollection());
				}


				// Rebuilds the list in the order of collectionIds; an id with no retrieved entity
				// adds a null element.
				for ( TeamsIdentifier id : collectionIds ) {
					userCollectionList.add( idToEntityMap.get(id) );
				}
			}
		} else {
			log.warn("No collections found for user");
		}		

		//Create collection Summary
        CollectionSummary summary = new CollectionSummary(); 
        // Offset and limit are always recorded, even when no collections were found.
        summary.setOffset(_startIndex);
        summary.setLimit(_count);
		// Actual and total counts are set only when at least one collection came back; otherwise
		// the summary carries only offset and limit.
		if (userCollectionList != null && userCollectionList.size() > 0) {
			log.debug("Retrieved collections"+userCollectionList.size());
		   // Get the total count by running search again with 0 as start index and count.
            List<TeamsIdentifier> collectionCount = CollectionStorageManager.getInstance().getCollectionsIdsPromotedforUser(session.getUserId(), 
            		0, 0, _sortCriteria, request.getStorageContext(), session);

            //Calculate the count of collections actually returned.
            summary.setActualCountOfItems(_count > userCollectionList.size() ?
                                           userCollectionList.size() : _count);
            //Set total number of items.
            summary.setTotalNumberOfItems(collectionCount.size());
		}
		
		//create collection Result, attach collections and summary
        CollectionList collections = new CollectionList();
        // Null when nothing was found, so callers must accept a null collection list.
        collections.setCollections(userCollectionList);
        collections.setCollectionSummary(summary);

		log.trace("<<<ExecuteTask. GetCollectionsPromotedforCurrentUserTask");
		
		TaskResult<CollectionList> result = new TaskResult<CollectionList>();
		result.setResultObject(collections);
		return result;
	}
}
