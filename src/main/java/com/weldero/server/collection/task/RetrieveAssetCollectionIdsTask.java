/*
 * Returns one page of ids of the collections containing a given asset, passing the start index,
 * count, sort criteria and indexer-rules flag straight to
 * CollectionStorageManager.getAssetCollectionIds. When no sort criteria were given, a single
 * criterion sorting by name ascending is used. The first constructor takes sort criteria with
 * indexer rules off; the second takes the indexer flag and leaves sort criteria null.
 */
package com.weldero.server.collection.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.CollectionConstants;
import com.weldero.collection.CollectionSortCriteria;
import com.weldero.server.collection.entity.CollectionStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Gets the ids of the collections containing an asset
 */

public class RetrieveAssetCollectionIdsTask extends TeamsTask<List<TeamsIdentifier>>{
	
	private static final Log log = LogFactory.getLog( RetrieveAssetCollectionIdsTask.class );
	
	private AssetIdentifier _assetId;
	private int _startIndex;
	private int _count;
	private List<CollectionSortCriteria> _sortCriteria;
	/**
	 * Stays false with the sort-criteria constructor.
	 */
	private boolean _useIndexerRules = false;
	
	public RetrieveAssetCollectionIdsTask( AssetIdentifier assetId, int startIndex, int count, List<CollectionSortCriteria> sortCriteria ) {
		_assetId = assetId;
		_startIndex = startIndex;
		_count = count;
		_sortCriteria = sortCriteria;
	}

	/**
	 * Leaves _sortCriteria null, so executeTask applies the name-ascending default.
	 */
	public RetrieveAssetCollectionIdsTask( AssetIdentifier assetId, int startIndex, int count, boolean useIndexerRules ) {
		_assetId = assetId;
		_startIndex = startIndex;
		_count = count;
		_useIndexerRules = useIndexerRules;
	}
	
	/**
	 * No checks are made, so a null asset id is passed through to the storage query.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	}
	
	@Override
	protected TaskResult<List<TeamsIdentifier>> executeTask(TaskRequest request, SecuritySession session ) throws BaseTeamsException {
		log.trace(">>>ExecuteTask. RetrieveUserCollectionIdsTask");
		
		// The default is stored in the field, so later executions of the same task reuse it.
		if(_sortCriteria == null){
        	_sortCriteria = new ArrayList<CollectionSortCriteria>();
        	CollectionSortCriteria sortCriteria = new CollectionSortCriteria();
        	sortCriteria.setSortOrder(CollectionConstants.CollectionSortOrder.ASCENDING);
        	sortCriteria.setSortParameter(CollectionConstants.CollectionSortField.NAME);
        	_sortCriteria.add(sortCriteria);
        }
		
		List<TeamsIdentifier> collectionIds = CollectionStorageManager.getInstance().getAssetCollectionIds(_assetId, _startIndex, _count, _sortCriteria, _useIndexerRules, request.getStorageContext(),  session); 
		
		// The list is returned unchanged, possibly null or empty; this check only chooses the log
		// level.
		if ( collectionIds != null && collectionIds.size() > 0 ) {
			log.debug( "Collections found for user" );
		}
		else {
			log.warn( "No collections found for user" );
		}
		
		log.trace("<<<ExecuteTask. RetrieveUserCollectionIdsTask");
		
		TaskResult<List<TeamsIdentifier>> result = new TaskResult<List<TeamsIdentifier>>();
        result.setResultObject(collectionIds);
        return result;
	}
}
