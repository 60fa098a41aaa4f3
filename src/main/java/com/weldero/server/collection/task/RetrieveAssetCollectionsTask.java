/*
 * Returns one page of full Collection objects holding a given asset, together with a
 * CollectionSummary of offset, limit, actual count and total. Page ids come from
 * CollectionStorageManager.getAssetCollectionIds and are loaded through
 * RetrieveCollectionsByIdTask. A second id query with offset 0 and count 0 supplies the total.
 * Without sort criteria, name ascending is used for both queries.
 */
package com.weldero.server.collection.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.CollectionSummary;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionConstants;
import com.weldero.collection.CollectionList;
import com.weldero.collection.CollectionSortCriteria;
import com.weldero.server.collection.entity.CollectionStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Collections for particular assets
 */
public class RetrieveAssetCollectionsTask extends TeamsTask<CollectionList> {
	private static final Log log = LogFactory.getLog( RetrieveAssetCollectionsTask.class );
	/**
	 * Offset echoed into the summary and passed to the storage query below.
	 */
	private int _startIndex;
	/**
	 * Page size, also echoed into the summary as its limit.
	 */
	private int _count; 
	private List <CollectionSortCriteria> _sortOrder;
	private AssetIdentifier _assetId;

	
	/**
	 * Leaves the asset id null, so validation rejects the task unless fields are set some other
	 * way.
	 */
	public RetrieveAssetCollectionsTask () {
	}
	
	public RetrieveAssetCollectionsTask(AssetIdentifier assetId, int startIndex, int count, List<CollectionSortCriteria> sortOrder) {
		_assetId = assetId;
		_startIndex = startIndex;
		_count = count;
		_sortOrder = sortOrder;
	}

	/**
	 * Leaves sort criteria null, so the name-ascending default applies.
	 */
	public RetrieveAssetCollectionsTask (AssetIdentifier assetId, int startIndex, int count) {
		_assetId = assetId;
		_startIndex = startIndex;
		_count = count; 
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		if (_assetId == null) {
			throw new BaseTeamsException ("ComponentMsg65546" , "No assets specified");
		}
	}
	
	@Override
	protected TaskResult<CollectionList> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask. RetrieveAssetCollectionsTask");
		
		if(_sortOrder == null){
        	_sortOrder = new ArrayList<CollectionSortCriteria>();
        	CollectionSortCriteria sortCriteria = new CollectionSortCriteria();
        	sortCriteria.setSortOrder(CollectionConstants.CollectionSortOrder.ASCENDING);
        	sortCriteria.setSortParameter(CollectionConstants.CollectionSortField.NAME);
        	_sortOrder.add(sortCriteria);
        }
		
		// Indexer rules are always off for this task.
		List<TeamsIdentifier> collectionIds = CollectionStorageManager.getInstance().getAssetCollectionIds(_assetId, _startIndex, _count, _sortOrder, false, request.getStorageContext(), session);
		// derive total number of collections
		CollectionSummary summary = new CollectionSummary();
        // Offset and limit are always set; actual and total counts are set only when collections
        // were loaded.
        summary.setOffset(_startIndex);
		summary.setLimit(_count);
		List<Collection> userCollectionList = new ArrayList<Collection>();
        if ( collectionIds != null && collectionIds.size() > 0 ) {
        	RetrieveCollectionsByIdTask retrieveCollectionsByIdTask = new RetrieveCollectionsByIdTask(collectionIds, null);
        	TaskResult<List<Collection>> collectionResult = retrieveCollectionsByIdTask.execute(request, session);
        	// Replaces the empty default list, and may itself be null, which is then what the
        	// result carries.
        	userCollectionList = collectionResult.getResultObject();
        	if ( userCollectionList != null && userCollectionList.size() > 0 ) {
        		log.debug( "Retrieved collections" + userCollectionList.size() );
        		// The total is counted from the collections holding this asset, with offset 0 and count 0.
        		List<TeamsIdentifier> collectionCount = CollectionStorageManager.getInstance().getAssetCollectionIds(_assetId, 0, 0, _sortOrder, false, request.getStorageContext(), session);
        		// The returned list is already the requested page, so its size is the actual count.
        		summary.setActualCountOfItems(userCollectionList.size());
        		// For example, a page query that loads 5 collections and a total query returning
        		// 25 ids give an actual count of 5 and a total of 25.
        		summary.setTotalNumberOfItems(collectionCount.size());
			}
			
        	else {
			// When nothing loads, the summary keeps only offset and limit, and the total query is
			// not run.
			log.warn( "No collections found for user" );
			}
        }

    	
    	CollectionList collections = new CollectionList();
    	// With no ids found, the result holds the empty list created above.
    	collections.setCollections(userCollectionList);
    	collections.setCollectionSummary(summary);
   
		log.trace("<<<ExecuteTask. RetrieveAssetCollectionsTask");
		TaskResult<CollectionList> assetResult = new TaskResult<CollectionList>();
        assetResult.setResultObject(collections);
        return assetResult;
	}
}
