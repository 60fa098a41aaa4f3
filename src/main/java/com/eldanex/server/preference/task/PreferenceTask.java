package com.eldanex.server.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;

/**
 * This abstract class represents any user preferences related task to be
 * executed inside the Teams server and serves as a base of every task related
 * to preferences that need to be executed by the server.
 */
public abstract class PreferenceTask extends TeamsTask {

    /**
     * Default no-op so that tasks without parameters need not override it; tasks with required
     * inputs either override it or check them in executeTask.
     */
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securityContext) throws BaseTeamsException {
        // empty do nothing
    }

}
