/*
 * Fetches the facet configurations the storage layer returns for the caller's session and wraps
 * the list in a TaskResult. validateRequestAndParameters rejects only a null session and has no
 * administrator check. executeTask gets the SearchEntityStorageManager singleton, takes the
 * storage context from the request and passes the constructor's criteria flag through unchanged.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.facet.FacetConfiguration;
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
 * Retrieves a list of FacetConfigurations.
 */
public final class RetrieveFacetConfigurationListTask extends TeamsTask<List<FacetConfiguration>>
{
    private static final Log log = LogFactory.getLog(RetrieveFacetConfigurationListTask.class);
    
    /**
     * Handed as-is to retrieveFacetConfigurations. It is a Boolean, so a null value is passed
     * along rather than rejected here.
     */
    private Boolean _getCriteriaFlag;
    
    public RetrieveFacetConfigurationListTask(Boolean getCriteriaFlag)
    {
        _getCriteriaFlag = getCriteriaFlag;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    {
        if (session == null)
        {
            throw new IllegalArgumentException("Cannot retrieve facet configurations with a null SecuritySession.");
        }
    }

    @Override
    protected TaskResult<List<FacetConfiguration>> executeTask(TaskRequest request, SecuritySession session) 
        throws BaseTeamsException 
    {
        log.trace(">>executeTask()");
        
        // Retrieve the facet configurations
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        StorageContext context = request.getStorageContext();
        
        // The list is set on the result without copying or filtering, so whatever the storage
        // manager returns, including an empty list, reaches the caller unchanged.
        List<FacetConfiguration> facetConfigurationList = 
        	storageManager.retrieveFacetConfigurations(_getCriteriaFlag, context, session);
        
        // Build the response
        TaskResult<List<FacetConfiguration>> taskResult = new TaskResult<List<FacetConfiguration>>();
        taskResult.setResultObject(facetConfigurationList);

        log.trace("<<executeTask()");

        return taskResult;        
	}
}
