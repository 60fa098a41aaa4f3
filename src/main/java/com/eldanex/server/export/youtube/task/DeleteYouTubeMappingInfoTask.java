/*
 * Wraps the deletion of the YouTube mapping info for one transformer id as a task. The id is
 * captured at construction and checked for null in the validation hook. In executeTask it is
 * handed, with the request's storage context, to the shared YouTubeConfigurationStorageManager
 * instance, and the manager's Boolean reply becomes the task result.
 */
package com.eldanex.server.export.youtube.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.youtube.entity.YouTubeConfigurationStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is used to delete the YouTube mapping info of a YouTube
 * transformer.
 * 
 *
 */
public class DeleteYouTubeMappingInfoTask extends TeamsTask<Boolean>
{
    /**
     * YouTube configuration storage manager
     */
    private YouTubeConfigurationStorageManager youtubeConfigurationStorageManager = 
            YouTubeConfigurationStorageManager.getInstance();

    /**
     * Log variable
     */
    private static final Log log = LogFactory.getLog(DeleteYouTubeMappingInfoTask.class);

    /**
     * Set once by the constructor and read by both the validation hook and executeTask; the task
     * keeps no other per-call state.
     */
    private TeamsIdentifier youTubeTransformerId;
    
    public DeleteYouTubeMappingInfoTask(TeamsIdentifier youTubeTransformerId){
    	this.youTubeTransformerId = youTubeTransformerId;
    }
    
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
    	// The constructor accepts null, so this inherited assertion is the only place in the class
    	// where a missing id is checked; the label names the parameter.
    	super.assertParameterNotNull("YouTube Transformer Id", youTubeTransformerId);
    }

    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>DeleteYouTubeMappingInfoTask()");

        TaskResult<Boolean> taskResult = new TaskResult<Boolean> ();
        // The Boolean from the storage manager is passed into the result exactly as returned, with
        // no interpretation here.
        Boolean success = youtubeConfigurationStorageManager.
                deleteYouTubeMappingInfo(youTubeTransformerId, request.getStorageContext());

        taskResult.setResultObject(success);
        log.debug("<<DeleteYouTubeMappingInfoTask()");

        return taskResult;
    }
}
