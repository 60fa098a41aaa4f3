/*
 * Fetches every stored YouTube mapping as a list of YouTubeAuthCredentials from the shared
 * YouTubeConfigurationStorageManager, using the storage context carried by the request. The list
 * is passed through unchanged as the task result. Since the task has no inputs, its validation
 * hook has nothing to check.
 */
package com.eldanex.server.export.youtube.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.youtube.YouTubeAuthCredentials;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.youtube.entity.YouTubeConfigurationStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is used to retrieve all the youtube mapping. 
 * 
 *
 */
public class RetrieveYouTubeMappingInfoTask extends TeamsTask<List<YouTubeAuthCredentials>>
{
    /**
     * YouTube configuration storage manager
     */
    private YouTubeConfigurationStorageManager youtubeConfigurationStorageManager = 
            YouTubeConfigurationStorageManager.getInstance();

    /**
     * Log variable
     */
    private static final Log log = LogFactory.getLog(RetrieveYouTubeMappingInfoTask.class);
    
    /**
     * Constructor
     */
    public RetrieveYouTubeMappingInfoTask(){
    }
    
    
    /**
     * Left empty because the task has no constructor parameters to validate.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
    }

    @Override
    protected TaskResult<List<YouTubeAuthCredentials>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>RetrieveYouTubeMappingInfoTask()");

        // All filtering and loading happen in the storage manager; this task only supplies the
        // request's storage context.
        List<YouTubeAuthCredentials> youTubeAuthCredentialsList = youtubeConfigurationStorageManager.
                retrieveYouTubeMappingInfo(request.getStorageContext());
        
        // The list reference returned by storage becomes the result object as is, with no copy or
        // null check in this method.
        TaskResult<List<YouTubeAuthCredentials>> taskResult = new TaskResult<List<YouTubeAuthCredentials>> ();
        taskResult.setResultObject(youTubeAuthCredentialsList);
        
        log.debug("<<RetrieveYouTubeMappingInfoTask()");

        return taskResult;
    }
}
