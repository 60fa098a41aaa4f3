/*
 * Fetches, as a task with no inputs, the list of string arrays that the shared
 * YouTubeConfigurationStorageManager returns for unmapped transformer names under the request's
 * storage context. It wraps that list unchanged as the task result.
 */
package com.eldanex.server.export.youtube.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.youtube.entity.YouTubeConfigurationStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is used to retrieve all the YouTube transformer names which are not
 * mapped.
 * 
 *
 */
public class RetrieveUnmappedYouTubeTransformerNameTask extends TeamsTask<List<String[]>>
{
    /**
     * YouTube configuration storage manager
     */
    private YouTubeConfigurationStorageManager youtubeConfigurationStorageManager = 
            YouTubeConfigurationStorageManager.getInstance();

    /**
     * Log variable
     */
    private static final Log log = LogFactory.getLog(RetrieveUnmappedYouTubeTransformerNameTask.class);

    /**
     * Constructor
     */
    public RetrieveUnmappedYouTubeTransformerNameTask(){
    }
    
    
    /**
     * Nothing to check, because the task takes no parameters, so the hook is left empty.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
    }

    @Override
    protected TaskResult<List<String[]>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // Entry and exit are logged at debug level under the tag text shown here, which is the
        // string to search for in logs.
        log.debug(">>RetrieveUnmappedYouTransformerNameTask()");

        // The layout of each String array is set by the storage manager; this task neither reads
        // nor reshapes the elements.
        List<String[]> youTubeTransformerNameList = youtubeConfigurationStorageManager.
                retrieveUnmappedYouTubeTransformerName(request.getStorageContext());
        
        // The result object is built only after the lookup returns, so an exception from the
        // storage call propagates without a result.
        TaskResult<List<String[]>> taskResult = new TaskResult<List<String[]>> ();
        taskResult.setResultObject(youTubeTransformerNameList);
        
        log.debug("<<RetrieveUnmappedYouTransformerNameTask()");

        return taskResult;
    }
}
