/*
 * Fetches search configurations from the storage layer for the caller's session and wraps the list
 * in a TaskResult. validateRequestAndParameters rejects only a null session and has no
 * administrator check. executeTask gets the SearchEntityStorageManager singleton, takes the
 * storage context from the request and passes the constructor's criteria flag through.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves a list of SearchConfigurations.
 */
public final class RetrieveSearchConfigurationListTask extends TeamsTask<List<SearchConfiguration>>
{
    private static final Log log = LogFactory.getLog(RetrieveSearchConfigurationListTask.class);
    
    /**
     * Forwarded unchanged as the first argument of retrieveSearchConfigurationList. A null Boolean
     * is not rejected here.
     */
    private Boolean _getCriteriaFlag;
    
    public RetrieveSearchConfigurationListTask(Boolean getCriteriaFlag)
    {
        _getCriteriaFlag = getCriteriaFlag;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    {
        if (session == null)
        {
            throw new IllegalArgumentException("Cannot retrieve search configurations with a null SecuritySession.");
        }
    }

    @Override
    protected TaskResult<List<SearchConfiguration>> executeTask(TaskRequest request, SecuritySession session) 
        throws BaseTeamsException 
    {
        log.trace(">>executeTask()");
        
        // Retrieve the search configurations
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        StorageContext context = request.getStorageContext();
        
        // Passes null where the by-field task passes a field id, and returns the list as received
        // without filtering.
        List<SearchConfiguration> searchConfigurationList = 
        	storageManager.retrieveSearchConfigurationList(_getCriteriaFlag, null, session, context);
        
        // Build the response
        TaskResult<List<SearchConfiguration>> taskResult = new TaskResult<List<SearchConfiguration>>();
        // The storage manager's list is set directly, so an empty list reaches the caller as an
        // empty result rather than an error.
        taskResult.setResultObject(searchConfigurationList);

        log.trace("<<executeTask()");

        return taskResult;
	}
}
