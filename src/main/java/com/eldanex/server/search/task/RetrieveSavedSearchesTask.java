package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.SavedSearchSortCriteria;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Task that retrieves a collection of saved searches.
 * 
 */
public final class RetrieveSavedSearchesTask extends TeamsTask<Search[]> {
	
	private static final Log log = LogFactory.getLog(RetrieveSavedSearchesTask.class);
	
	/**
	 * Array of saved search ids.
	 */
	private TeamsNumberIdentifier[] searchIds;
	
	/**
	 * String pattern that specifies the type of saved searches
	 * to retrieve.
	 */
	private String typeFilter = null;
	
	/**
	 * Indicates how much of the saved searches (FULL or BASE)
	 * should be retrieved.
	 */
	private SearchConstants.SaveSearchRetrievalType retrievalType = null;
	
	/**
	 * Constructor.
	 * 
	 * @param searchIds Array of saved search ids.
	 * @param typeFilter String pattern that specifies the type of saved searches
	 * to retrieve.
	 * @param getCriteriaFlag Flag that indicates if the saved search criteria should
	 * be retrieved with the searches.
	 */
	public RetrieveSavedSearchesTask(TeamsNumberIdentifier[] searchIds,
											  String typeFilter,
											  Boolean getCriteriaFlag) {	
		this.searchIds = searchIds;
		this.typeFilter = typeFilter;
		this.setRetrievalType(getCriteriaFlag);
	}
	
	
	/**
	 * Constructor.  Same as the other constructor but takes the FULL/BASE enum 
	 * instead of the boolean.
	 */
	public RetrieveSavedSearchesTask(TeamsNumberIdentifier[] searchIds,
			  		 String typeFilter,
			  		 SearchConstants.SaveSearchRetrievalType retrievalType) {	
		this.searchIds = searchIds;
		this.typeFilter = typeFilter;
		this.retrievalType = retrievalType;
	}	

	/**
	 * Constructor that also sorts the result: by the criteria's sort field ("name", "createDate" or
	 * "updateDate"; name when not set), ascending or descending.
	 */
	public RetrieveSavedSearchesTask(TeamsNumberIdentifier[] searchIds, String typeFilter,
			SearchConstants.SaveSearchRetrievalType retrievalType, SavedSearchSortCriteria sortCriteria) {
		this(searchIds, typeFilter, retrievalType);
		this.sortCriteria = sortCriteria;
	}

	/** Sort order of the result; null leaves the storage order. */
	private SavedSearchSortCriteria sortCriteria = null;


	/** 
	 * Validate search criteria.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession session) {
		
		// Ids may be missing when a type filter is given; only when both are absent is there
		// nothing to select by.
		if ((this.searchIds == null) || (this.searchIds.length == 0)) {
			if (this.typeFilter == null) {
				String errorMessage = "No criteria to retrieve searches by.";
				throw new IllegalArgumentException(errorMessage);
			}
		} 

		// A Boolean constructor given null leaves retrievalType null, so that case is rejected
		// here rather than at construction.
		if (this.retrievalType == null) {
			String errorMessage = "No retrievalType or getCriteriaFlag specified.";
			throw new IllegalArgumentException(errorMessage);
		}		
	}


	@Override
	protected TaskResult<Search[]> executeTask(TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		// Retrieve a handle to the search storage manager.
		SearchEntityStorageManager searchStorage = SearchEntityStorageManager.getInstance();
		
		// Retrieve the specified saved searches.
		StorageContext storageContext = taskRequest.getStorageContext();
		// Ids and type filter are both passed on; which one takes precedence when both are set is
		// left to the storage manager.
		Search[] searches = searchStorage.retrieveSearches(this.searchIds, this.typeFilter, this.retrievalType,
				session, storageContext);
		if (sortCriteria != null && searches != null) {
			String field = sortCriteria.getSortField() == null ? "name" : sortCriteria.getSortField();
			Comparator<Search> order = "createDate".equalsIgnoreCase(field)
					? Comparator.comparing(Search::getCreateDate, Comparator.nullsFirst(Comparator.<Date>naturalOrder()))
					: "updateDate".equalsIgnoreCase(field)
					? Comparator.comparing(Search::getUpdateDate, Comparator.nullsFirst(Comparator.<Date>naturalOrder()))
					: Comparator.comparing(Search::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
			Arrays.sort(searches, sortCriteria.isAscending() ? order : order.reversed());
		}
		
		// Prepare the task result to return the list of Search objects.
		TaskResult<Search[]> taskResult = new TaskResult<Search[]>();
		taskResult.setResultObject(searches);
		
		log.trace("<<executeTask()");
		return taskResult;
	}
	
	/**
	 * Convert the boolean criteria flag to a retrieval type. 
	 *
	 * @param getCriteriaFlag the argument passed in to determine if criteria needs to be retrieved.
	 */
	private void setRetrievalType(Boolean getCriteriaFlag)
	{
	// Null leaves the field unset; true maps to FULL with criteria and false to BASE.
	if (getCriteriaFlag != null)
	{
		if (getCriteriaFlag)
		{
			this.retrievalType = SearchConstants.SaveSearchRetrievalType.FULL;

		}
		else
		{
			this.retrievalType = SearchConstants.SaveSearchRetrievalType.BASE;
		}
	}
}
}
