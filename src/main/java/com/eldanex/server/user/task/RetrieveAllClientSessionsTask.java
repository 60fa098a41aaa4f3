/*
 * Fetches the session records of all logged-in clients from UserStorageManager, using the
 * request's storage context and the caller's security session. It returns them as the result
 * object with result code 0.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.ClientSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves All logged in user session information
 */
public class RetrieveAllClientSessionsTask extends UserTask
{
    private static final Log log = LogFactory.getLog(RetrieveAllClientSessionsTask.class);

    //=========================================================================
    //= Public Operations
    //=========================================================================

	
    /**
     * Executes the RetrieveAllClientSessionsTask.
     * 
     * @exception BaseTeamsException Error occurred while processing task.
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // The trace markers here name RetrieveUsersTask, so log searches for this task must use
        // that name.
        log.debug(">>>RetrieveUsersTask");

		ClientSession[] sessionArray = UserStorageManager.getInstance().retrieveAllClientSessions(request.getStorageContext(), session);
        
        // Build the task results.
        TaskResult taskResult = new TaskResult();
        // The array is set directly on the result, not on its result details as some sibling tasks
        // do.
        taskResult.setResultObject(sessionArray);
        taskResult.getResultDetails().setResultCode(0);

        log.debug("<<<RetrieveUsersTask");
        
        return taskResult;
    }
	
}
