/*
 * Persists one YouTubeAuthCredentials object as a task. The credentials are captured at
 * construction and checked for null in the validation hook. They are then saved through the shared
 * YouTubeConfigurationStorageManager with the request's storage context, and the TeamsIdentifier
 * the manager returns becomes the task result.
 */
package com.eldanex.server.export.youtube.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.youtube.YouTubeAuthCredentials;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.youtube.entity.YouTubeConfigurationStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The result type is the identifier produced by the save, not a flag or list as in the other
 * YouTube tasks.
 */
public class SaveYouTubeAuthCredentialsTask extends TeamsTask<TeamsIdentifier>
{
    /**
     * YouTube configuration storage manager
     */
    private YouTubeConfigurationStorageManager youTubeConfigurationStorageManager = 
            YouTubeConfigurationStorageManager.getInstance();
    
    /**
     * Holds the caller's object by reference, so changes the caller makes to it before executeTask
     * runs are part of what gets saved.
     */
    private YouTubeAuthCredentials youTubeAuthCredentials;
    
    /**
     * Log variable
     */
    private static final Log log = LogFactory.getLog(SaveYouTubeAuthCredentialsTask.class);

    /**
     * Constructor
     * @param youTubeAuthCredentials
     */
    public SaveYouTubeAuthCredentialsTask(YouTubeAuthCredentials youTubeAuthCredentials){
       this.youTubeAuthCredentials = youTubeAuthCredentials;  
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
    	// The constructor does not reject null, so this inherited assertion is where missing
    	// credentials are checked.
    	super.assertParameterNotNull("YouTube Auth Credentials", this.youTubeAuthCredentials);
    }

    @Override
    protected TaskResult<TeamsIdentifier> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

    	// Entry and exit are logged at trace level, unlike the debug-level logging in the sibling
    	// YouTube tasks.
    	log.trace(">>SaveYouTubeAuthCredentialsTask()");
    	StorageContext storageContext = request.getStorageContext();
    	// The identifier returned by the storage manager is the task's only output and is passed
    	// on unchanged.
    	TeamsIdentifier teamsIdentifier = youTubeConfigurationStorageManager.saveYouTubeAuthCredentials(this.youTubeAuthCredentials, storageContext);
    	
    	TaskResult<TeamsIdentifier> taskResult = new TaskResult<TeamsIdentifier>();
    	taskResult.setResultObject(teamsIdentifier);
    	log.trace("<<SaveYouTubeAuthCredentialsTask()");
    	return taskResult;
    }
}
