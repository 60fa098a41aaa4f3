/*
 * Loads the full preference templates through the shared UserPreferenceStorageManager instance and
 * returns them as a UserPreferenceTemplate array. Unlike RetrievePreferenceTemplateNamesTask, it
 * returns whole template objects, not just their names.
 */
package com.eldanex.server.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.preference.UserPreferenceTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.preference.entity.UserPreferenceStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task retrieves all the preference templates in the system.
 */
public class RetrievePreferenceTemplatesTask extends PreferenceTask {

    /** The logger. */
    private static final Log log = LogFactory.getLog(RetrievePreferenceTemplatesTask.class);

    /** Empty default constructor. */
    public RetrievePreferenceTemplatesTask() {
        // do nothing
    }

    
    protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securityContext) throws BaseTeamsException {
        log.debug(">>>RetrievePreferenceTemplatesTask");

        // call manager to execute task
        UserPreferenceStorageManager manager = UserPreferenceStorageManager.getInstance();
        // Any exception from the manager propagates, so the task result below is built only after
        // a successful fetch.
        UserPreferenceTemplate prefTemplate[] = manager.retrievePreferenceTemplates(taskRequest.getStorageContext(), securityContext);

        // build output object
        TaskResult taskResult = new TaskResult();
        // The array goes back as is; this task does no filtering or copying.
        taskResult.setResultObject(prefTemplate);
        taskResult.getResultDetails().setResultCode(0);

        log.debug("<<<RetrievePreferenceTemplatesTask");

        return taskResult;
    }

}
