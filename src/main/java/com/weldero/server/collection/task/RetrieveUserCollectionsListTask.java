/*
 * Builds one page of the current user's collections together with a summary of offset, limit,
 * items on the page and total count. When no sort order is given, a single ascending sort by name
 * is used. RetrieveUserCollectionIdsTask picks the ids for the requested window, and
 * RetrieveCollectionsByIdTask loads them. The storage manager is then asked again, with the same
 * sort and filters, for the user's collection ids, and the size of that list becomes the total.
 * The sort list is kept in the task, so the default chosen on the first run is reused on later
 * runs.
 */
package com.weldero.server.collection.task;

import com.eldanex.common.CollectionSummary;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionConstants;
import com.weldero.collection.CollectionFilters;
import com.weldero.collection.CollectionList;
import com.weldero.collection.CollectionSortCriteria;
import com.weldero.server.collection.entity.CollectionStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUserCollectionsListTask extends TeamsTask<CollectionList> {

	private static final Log log = LogFactory.getLog(RetrieveUserCollectionsListTask.class);

	/**
	 * Offset of the first collection on the page; it is passed to the id lookup and copied into
	 * the summary.
	 */
	private int _startIndex;
	/**
	 * Requested page size; it is used for the summary limit and for the items-on-page value.
	 */
	private int _count;
	/**
	 * Sort criteria for both the page lookup and the total lookup; null means the name-ascending
	 * default is built in executeTask.
	 */
	private List<CollectionSortCriteria> _sortOrder;
	/**
	 * Filters for both lookups; the constructors without a filters argument leave this null.
	 */
	private CollectionFilters _filters;

	/**
	 * Leaves start and count at 0 and sort and filters null.
	 */
	public RetrieveUserCollectionsListTask() {
	}

	public RetrieveUserCollectionsListTask(int startIndex, int count, List<CollectionSortCriteria> sortOrder) {
		_startIndex = startIndex;
		_count = count;
		_sortOrder = sortOrder;
	}

	public RetrieveUserCollectionsListTask(int startIndex, int count, List<CollectionSortCriteria> sortOrder,
			CollectionFilters filters) {
		_startIndex = startIndex;
		_count = count;
		_sortOrder = sortOrder;
		_filters = filters;
	}

	public RetrieveUserCollectionsListTask(int startIndex, int count) {
		_startIndex = startIndex;
		_count = count;
	}

	/**
	 * No checks are made, so any start index and count, including negative ones, reach the
	 * lookups.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
	}

	@Override
	protected TaskResult<CollectionList> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>ExecuteTask. RetrieveUserAllCollectionsListTask");
		TaskResult<CollectionList> userResult = new TaskResult<CollectionList>();
		// The default is written into the field rather than a local variable, so it also reaches
		// the total lookup and any later run of this task.
		if (_sortOrder == null) {
			_sortOrder = new ArrayList<CollectionSortCriteria>();
			CollectionSortCriteria sortCriteria = new CollectionSortCriteria();
			sortCriteria.setSortOrder(CollectionConstants.CollectionSortOrder.ASCENDING);
			sortCriteria.setSortParameter(CollectionConstants.CollectionSortField.NAME);
			_sortOrder.add(sortCriteria);
		}

		RetrieveUserCollectionIdsTask retrieveCollectionIdsTask = new RetrieveUserCollectionIdsTask(_startIndex,
				_count, _sortOrder, _filters);
		TaskResult<List<TeamsIdentifier>> result = retrieveCollectionIdsTask.execute(request, session);
		List<TeamsIdentifier> collectionIds = result.getResultObject();

		CollectionSummary summary = new CollectionSummary();
		summary.setOffset(_startIndex);
		summary.setLimit(_count);

		List<Collection> userCollectionList = new ArrayList<Collection>();
		int totalCount = 0;
		// When the id task returns null, no collections are loaded, the total stays 0 and the page
		// keeps the empty list created above.
		if (collectionIds != null) {
			RetrieveCollectionsByIdTask retrieveCollectionsByIdTask = new RetrieveCollectionsByIdTask(collectionIds,
					null);
			TaskResult<List<Collection>> collectionResult = retrieveCollectionsByIdTask.execute(request, session);
			// The empty list is replaced by whatever the load task returns, null included, and
			// that value is what goes into the result.
			userCollectionList = collectionResult.getResultObject();

			if (userCollectionList != null && userCollectionList.size() > 0) {
				log.debug("Retrieved collections" + userCollectionList.size());

				// The total comes from this second query with start and count of 0 and 0, not from
				// the page just loaded. Example: 25 matching collections and a page of 10 gives a
				// total of 25.
				List<TeamsIdentifier> collectionCount =  CollectionStorageManager.getInstance()
						.getUserCollectionsIds(session.getUserId(),0, 0, _sortOrder, _filters, request.getStorageContext(), session);
				totalCount = collectionCount.size();
				// Items on this page: count, cut short when the window runs past the total.
				// Example: start 10, count 20, 25 items gives 15. Compared against the total,
				// not the retrieved list.
				summary.setActualCountOfItems(
						_startIndex + _count > totalCount ? totalCount - _startIndex : _count);
			} else {
				log.warn("No collections found for user");
			}
		} else {
			log.warn("No collections found for user");
		}

		CollectionList collections = new CollectionList();
		collections.setCollections(userCollectionList);
		collections.setCollectionSummary(summary);
		// The summary object is already attached, so setting the total after setCollectionSummary
		// still shows up in the returned list.
		summary.setTotalNumberOfItems(totalCount);
		userResult.setResultObject(collections);
		log.trace("<<<ExecuteTask. RetrieveUserAllCollectionsListTask");
		return userResult;
	}

}
