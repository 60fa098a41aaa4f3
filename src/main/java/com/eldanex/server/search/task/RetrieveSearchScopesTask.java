package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchScopeEntityStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task knows how to retrieve the list of all available search scopes
 * that the user can choose from for a new search.
 */
public final class RetrieveSearchScopesTask extends TeamsTask<List>
{

    private static final Log log = LogFactory.getLog(RetrieveSearchScopesTask.class);

    /**
     * Nothing special to do in the constructor for this task.
     */
    public RetrieveSearchScopesTask()
    {
    }
    /* (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    public TaskResult<List> executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        SearchScopeEntityStorageManager storageManager = new SearchScopeEntityStorageManager();
        // A new storage manager is made on each run instead of using a shared instance.
        List searchScopeEntityList = (List) storageManager.retrieveAllSearchScopesAsCollection(taskRequest.getStorageContext());

        TaskResult<List> taskResult = new TaskResult<List>();
        // The result code is set to 0 on the result details, the same pattern the other search
        // list tasks use.
        taskResult.getResultDetails().setResultObject(searchScopeEntityList);
        taskResult.getResultDetails().setResultCode(0);
        log.trace("<<executeTask()");
        return taskResult;
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    {
        // Nothing to validate.  This class allows all parameters.
    }
}
