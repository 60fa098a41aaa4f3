/*
 * Loads one saved search by its numeric id and returns it in a TaskResult after passing it to
 * SearchUtil.checkForRestrictedFields. The id comes from the constructor or the public setter.
 * validateRequestAndParameters checks only that the id is non-null; unlike the list tasks, it has
 * no session or administrator check.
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
import com.eldanex.server.search.util.SearchUtil;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task class for retrieving a saved Search.
 */
public final class RetrieveSavedSearchTask extends TeamsTask<Search>
{
    private static final Log log = LogFactory.getLog(RetrieveSavedSearchTask.class);

    /**
     * Id of the Search entity to retrieve.
     */
    private TeamsNumberIdentifier  searchId;


    /**
     * Routes through the setter, so construction and later reassignment store the id the same way.
     */
    public RetrieveSavedSearchTask(TeamsNumberIdentifier searchId)
    {
        setSavedSearchId(searchId);
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        if(this.searchId == null)
        {
            throw new IllegalArgumentException("Cannot retrieve search with a null searchId.");
        }
    }

    protected TaskResult<Search> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        StorageContext context = request.getStorageContext();

        // The second argument is fixed to true here rather than taken from a caller-supplied flag.
        Search search = storageManager.retrieveSearch(searchId, true, session, context);
        // check for restricted fields
        SearchUtil.checkForRestrictedFields(search, request, session);
        TaskResult<Search> taskResult = new TaskResult<Search>();

        taskResult.setResultObject(search);

        log.trace("<<executeTask()");

        return taskResult;
    }

    public void setSavedSearchId(TeamsNumberIdentifier searchId)
    {
        this.searchId = searchId;
    }
}
