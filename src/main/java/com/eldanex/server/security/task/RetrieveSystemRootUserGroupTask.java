/*
 * Fetches the system root user group from the security storage manager and returns it as the task
 * result's object with result code 0. The task takes no input and checks nothing before the
 * storage call.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveSystemRootUserGroupTask extends SecurityTask
{
    private static final Log log = LogFactory.getLog(RetrieveSystemRootUserGroupTask.class);

    @Override
    @SuppressWarnings("unchecked")
    protected TaskResult executeTask(TaskRequest request, SecuritySession teamsSecuritySession)
            throws BaseTeamsException
    {
        log.debug("ExecuteTask.");

        // Get the system root user group.
        UserGroup group = SecurityStorageManager.getInstance().retrieveSystemRootUserGroup(request.getStorageContext(), teamsSecuritySession);

        // Create the task result.
        TaskResult taskResult = new TaskResult();
        // The group is set on the task result itself rather than on its result details, which is
        // where several neighbouring tasks put their results.
        taskResult.setResultObject(group);
        taskResult.getResultDetails().setResultCode(0);

        return taskResult;
    }
}
