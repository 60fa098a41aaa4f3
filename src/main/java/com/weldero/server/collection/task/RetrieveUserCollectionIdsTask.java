/*
 * Returns one page of collection ids for the session user from CollectionStorageManager, using the
 * start index, count, sort criteria and filters given at construction. When no sort criteria were
 * supplied, executeTask defaults to sorting by name in ascending order. Whether any ids were found
 * only affects logging: a null or empty list is passed through as the result.
 */
package com.weldero.server.collection.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.CollectionConstants;
import com.weldero.collection.CollectionFilters;
import com.weldero.collection.CollectionSortCriteria;
import com.weldero.server.collection.entity.CollectionStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Task to retrieve user collections from collection storage manager
 * 
 *
 */
public class RetrieveUserCollectionIdsTask extends TeamsTask<List<TeamsIdentifier>> {
	private static final Log log = LogFactory.getLog(RetrieveUserCollectionIdsTask.class);
	
	/**
	 * With the no-argument constructor these stay 0 and null; how storage treats a count of 0 is
	 * up to CollectionStorageManager.
	 */
	private int _startIndex;
	
	private int _count;
	
	private List<CollectionSortCriteria> _sortCriteria;
	
	private CollectionFilters _filters;
	
	public RetrieveUserCollectionIdsTask() {
		
	}
	
	public RetrieveUserCollectionIdsTask(int startIndex , int count, com.weldero.collection.CollectionSortCriteria sortCriteria ) {
		
		this._startIndex = startIndex;
		this._count = count;
		// A single criterion is wrapped in a new list; a null criterion leaves the field null, so
		// the name-ascending default applies.
		if (sortCriteria != null) {
			this._sortCriteria = new ArrayList<CollectionSortCriteria>();
			this._sortCriteria.add(sortCriteria);
		}
	}
	
	public RetrieveUserCollectionIdsTask(int startIndex , int count, List<com.weldero.collection.CollectionSortCriteria> sortCriteria ) {
		
		this._startIndex = startIndex;
		this._count = count;
		// The list is stored by reference; null triggers the default, but an empty list is passed
		// to storage unchanged.
		this._sortCriteria = sortCriteria;
	}

	public RetrieveUserCollectionIdsTask(int startIndex , int count, List<com.weldero.collection.CollectionSortCriteria> sortCriteria, CollectionFilters filters ) {
		
		this._startIndex = startIndex;
		this._count = count;
		this._sortCriteria = sortCriteria;
		this._filters = filters;
	}

	public RetrieveUserCollectionIdsTask(int startIndex , int count ) {
		
		this._startIndex = startIndex;
		this._count = count;
	}
	
	
	/**
	 * Performs no validation; paging values are passed to storage unchecked.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	
	}

	@Override
	protected TaskResult<List<TeamsIdentifier>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>ExecuteTask. RetrieveUserCollectionIdsTask");
		//Check the sort criteria
		if(this._sortCriteria == null) {
		  // The default is written into the field, so it stays in place if the same task instance
		  // is executed again.
		  this._sortCriteria = new ArrayList<CollectionSortCriteria>();
		  CollectionSortCriteria sortCriteria = new CollectionSortCriteria();
		  sortCriteria.setSortOrder(CollectionConstants.CollectionSortOrder.ASCENDING);
		  sortCriteria.setSortParameter(CollectionConstants.CollectionSortField.NAME);
		  this._sortCriteria.add(sortCriteria);
		}
		//Get collection ids for user
		List<TeamsIdentifier> collectionIds = CollectionStorageManager.getInstance().getUserCollectionsIds(session.getUserId(),_startIndex,_count,this._sortCriteria,this._filters,request.getStorageContext(),session);
		// An empty result is logged as a warning but is not treated as an error.
		if(collectionIds != null && collectionIds.size() > 0){
			log.debug("Collections found for user");
		}else{
			log.warn("No collections found for user");
		}
		log.trace("<<<ExecuteTask. RetrieveUserCollectionIdsTask");
		TaskResult<List<TeamsIdentifier>> result = new TaskResult<List<TeamsIdentifier>>();
		result.setResultObject(collectionIds);
		return result;
	}

}
