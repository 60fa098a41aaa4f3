/*
 * Task that loads several saved searches at once, selected by an array of ids, a type filter, or
 * both, and returns them as an array. The ids, filter and criteria flag are fixed in the
 * constructor. They are passed unchanged to SearchEntityStorageManager.retrieveSearches along with
 * the session and the storage context.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task class for retrieving a list of saved Searches.
 */
public final class RetrieveSavedSearchesTask extends TeamsTask<Search[]>
{
    private static final Log log = LogFactory.getLog(RetrieveSavedSearchesTask.class);

    /**
     * Ids of the Search entities to retrieve.
     */
    private TeamsNumberIdentifier[]  searchIds;
    private String typeFilter = null;
    
    /**
     * Boolean passed through to storage untouched; unlike the list tasks, nothing here unboxes it.
     */
    private Boolean getCriteriaFlag;

    public RetrieveSavedSearchesTask(TeamsNumberIdentifier[] searchIds, String typeFilter, Boolean getCriteriaFlag)
    {
        this.searchIds = searchIds;
        this.typeFilter = typeFilter;
        this.getCriteriaFlag = getCriteriaFlag;
    }


    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    {
        // At least one criterion is required: null ids with a non-null type filter pass, while an
        // empty array with a null filter throws. The session is not checked here.
        if((this.searchIds == null || this.searchIds.length == 0) && (this.typeFilter == null))
        {
            throw new IllegalArgumentException("No criteria to retrieve searches by.");
        }
    }

    protected TaskResult<Search[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        StorageContext context = request.getStorageContext();


        // The array that storage returns is placed in the result without checks or filtering.
        Search[] searches = storageManager.retrieveSearches(this.searchIds, this.typeFilter, this.getCriteriaFlag, session, context);

        TaskResult<Search[]> taskResult = new TaskResult<Search[]>();
        taskResult.setResultObject(searches);

        log.trace("<<executeTask()");

        return taskResult;
    }

}
