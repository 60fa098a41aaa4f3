/*
 * Stores a new byte payload for one preference section of a user. The user id, section id and data
 * are fixed at construction. The validation hook rejects a null in any of the three, and
 * executeTask hands all three to the storage manager.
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
 *  Saves user preference changes in a given preference section.
 *
 */

public class UpdateUserPreferenceTask extends PreferenceTask {

    private static final Log log = LogFactory.getLog(UpdateUserPreferenceTask.class);

    /**
     * All three are set once by the constructor. A non-null but empty data array passes
     * validation, because only null is checked.
     */
    private String sUserId = null;
    private String sectionId = null;
    private byte[] data = null;

    public UpdateUserPreferenceTask(String sUserId, String sectionId, byte[] data) {
        this.sUserId = sUserId;
        this.sectionId = sectionId;
        this.data = data;
    }

    /**
     * Extends the base class's empty check to all three inputs. A null in any of them throws
     * before storage is touched.
     */
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securityContext) throws BaseTeamsException {

        assertParameterNotNull("User Id", sUserId);
        assertParameterNotNull("Section Id", sectionId);
        assertParameterNotNull("Preference Data", data);
    }


    protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securityContext) throws BaseTeamsException {

        log.trace(">>>ExecuteTask");

        //call manager to execute task
        StorageContext context = taskRequest.getStorageContext();
        UserPreferenceStorageManager manager = UserPreferenceStorageManager.getInstance();
        // Any exception from the update propagates to the caller, so a successful return means the
        // manager call completed.
        manager.updateUserPreference(sUserId, sectionId, data, context, securityContext);

        //build output object
        TaskResult taskResult = new TaskResult();
        // No result object is set; the caller gets only the result code.
        taskResult.getResultDetails().setResultCode(0);

        log.trace("<<<ExecuteTask");

        return taskResult;
    }

}
