/*
 * Reads one section of a user's stored preferences as raw bytes. The user and section ids are
 * fixed when the task is constructed. The validation hook rejects either id being null, and
 * executeTask asks the storage manager for that section's data.
 */
package com.eldanex.server.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.preference.entity.UserPreferenceStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Retrieves the preference data of a given preference section for a user.
 *  
 */

public class RetrieveUserPreferenceTask extends PreferenceTask {

    private static final Log log = LogFactory.getLog(RetrieveUserPreferenceTask.class);

    /**
     * Set only by the constructor and never changed, so every execution of one task instance reads
     * the same user and section.
     */
    private String sUserId = null;
    private String sectionId = null;

    public RetrieveUserPreferenceTask(String sUserId, String sectionId) {
        this.sUserId = sUserId;
        this.sectionId = sectionId;
    }

    /**
     * Overrides the base class's empty check. A null user id or section id makes
     * assertParameterNotNull throw before any storage access.
     */
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securityContext) throws BaseTeamsException {

        assertParameterNotNull("User Id", sUserId);
        assertParameterNotNull("Section Id", sectionId);
    
    }


  protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securityContext) throws BaseTeamsException {

        log.trace(">>>ExecuteTask");

        //call manager to execute task
        StorageContext context = taskRequest.getStorageContext();
        UserPreferenceStorageManager manager = UserPreferenceStorageManager.getInstance();
        // executeTask does not recheck the ids itself. It relies on the values that
        // validateRequestAndParameters accepted.
        byte[] preferenceData = manager.retrieveUserPreference(sUserId, sectionId, context, securityContext);

        //build output object
        TaskResult taskResult = new TaskResult();
        // The byte array is returned without decoding; interpreting the section's format is left
        // to the caller.
        taskResult.setResultObject(preferenceData);
        taskResult.getResultDetails().setResultCode(0);

        log.trace("<<<ExecuteTask");

        return taskResult;
    }

}
