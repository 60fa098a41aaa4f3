package com.eldanex.server.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.preference.entity.UserPreferenceStorageManager;
import com.eldanex.user.TeamsUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task retrieves any users in the system who has saved user preferences of any kind.
 */
public class RetrieveUsersWithSavedPreferencesTask extends PreferenceTask {

    /** The logger. */
    private static final Log log = LogFactory.getLog(RetrieveUsersWithSavedPreferencesTask.class);

    /** Empty default constructor. */
    public RetrieveUsersWithSavedPreferencesTask() {
        // do nothing
    }


    /**
     * Takes no parameters; the user list comes from storage alone.
     */
    protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securityContext) throws BaseTeamsException {
        log.debug(">>>RetrieveUsersWithSavedPreferencesTask");

        // call manager to execute task
        UserPreferenceStorageManager manager = UserPreferenceStorageManager.getInstance();
        TeamsUser[] usersWithPrefs = manager.retrieveUsersWithSavedPreferences(taskRequest.getStorageContext(), securityContext);

        // build output object
        TaskResult taskResult = new TaskResult();
        // The users array is passed through unchanged; no users may mean an empty or null array.
        taskResult.setResultObject(usersWithPrefs);
        taskResult.getResultDetails().setResultCode(0);

        log.debug("<<<RetrieveUsersWithSavedPreferencesTask");

        return taskResult;
    }

}
