/*
 * Fetches the names of the preference templates through the shared UserPreferenceStorageManager
 * instance and returns them as a String array in the task result. Because it adds no parameter
 * checks, the inherited validation does nothing.
 */
package com.eldanex.server.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.preference.entity.UserPreferenceStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that retrieves the name of the preference templates available in the
 * system.
 */
public class RetrievePreferenceTemplateNamesTask extends PreferenceTask {

    /** The logger. */
    private static final Log log = LogFactory.getLog(RetrievePreferenceTemplateNamesTask.class);

    /** Default constructor. */
    public RetrievePreferenceTemplateNamesTask() {
        // Do nothing
    }

    protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securityContext) throws BaseTeamsException {
        log.debug(">>>RetrievePreferenceTemplateNamesTask");

        // call manager to execute task
        UserPreferenceStorageManager manager = UserPreferenceStorageManager.getInstance();
        // The storage context comes from the request, and the security context is passed through
        // unchanged. If the manager throws, the exception propagates and no result is built.
        String[] templateNames = manager.retrievePreferenceTemplateNames(taskRequest.getStorageContext(), securityContext);

        // build output object
        TaskResult taskResult = new TaskResult();
        taskResult.setResultObject(templateNames);
        // Reached only after the manager call has returned normally. Result code 0 is the value
        // every preference task here sets on return.
        taskResult.getResultDetails().setResultCode(0);

        log.debug("<<<RetrievePreferenceTemplateNamesTask");

        return taskResult;
    }

}
