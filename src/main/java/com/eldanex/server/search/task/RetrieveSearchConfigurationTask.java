/*
 * Fetches one stored search configuration by its numeric id and hands it back as the task result.
 * The id comes from the constructor or the setter, and validateRequestAndParameters checks the id
 * and the session. executeTask passes the id, the session and the request's storage context to the
 * shared SearchEntityStorageManager and wraps whatever it returns.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Carries no state beyond the id, so the whole lookup is fixed by the id that is set when the task
 * runs.
 */
public final class RetrieveSearchConfigurationTask extends TeamsTask<SearchConfiguration> {

    private static final Log log = LogFactory.getLog(RetrieveSearchConfigurationTask.class);

    /**
     * Stays null until the constructor or setSearchConfigurationId assigns it, and a null value
     * fails validation.
     */
    private TeamsNumberIdentifier searchConfigurationId = null;

    public RetrieveSearchConfigurationTask(TeamsNumberIdentifier searchConfigurationId) {
        setSearchConfigurationId(searchConfigurationId);
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Rejects a missing id here rather than passing null into the storage lookup.
        if (searchConfigurationId == null)
        {
            throw new IllegalArgumentException("Cannot retrieve search configuration with a null searchConfigurationId.");
        }
        // A session is required because executeTask hands it to the storage manager along with the
        // id.
        if (session == null)
        {
            throw new IllegalArgumentException("Cannot retrieve search configuration with a null SecuritySession.");
        }
    }

    protected TaskResult<SearchConfiguration> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        // The storage manager is obtained through getInstance instead of being created per call,
        // unlike the managers that the other search tasks build with new.
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        StorageContext context = request.getStorageContext();

        // The second argument is always the literal true, so every call through this task asks the
        // storage manager for the same variant of the lookup.
        SearchConfiguration searchConfiguration = storageManager.retrieveSearchConfiguration(searchConfigurationId, true, session, context);

        TaskResult<SearchConfiguration> taskResult = new TaskResult<SearchConfiguration>();
        // The configuration is stored as the result exactly as the storage manager returns it,
        // with no check or copy.
        taskResult.setResultObject(searchConfiguration);
        log.trace("<<executeTask()");
        return taskResult;
    }

    /**
     * The id can be replaced after construction, and validation and execution read whichever value
     * is set when the task runs.
     */
    public void setSearchConfigurationId(TeamsNumberIdentifier searchConfigurationId)
    {
        this.searchConfigurationId = searchConfigurationId;
    }
}
