/*
 * Looks up the most recent login details for the user who owns the current security session and
 * returns them as the task result. Only the session's user ID and the request's storage context
 * are passed to the storage manager, and there are no parameters to validate.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.user.UsersRecentLogin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to check users' last login details
 * 
 *
 */
public class RetrieveUsersRecentLoginTask extends TeamsTask<UsersRecentLogin>
{
    private static final Log log = LogFactory.getLog(RetrieveUsersRecentLoginTask.class);

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
							SecuritySession session) throws BaseTeamsException
	{
		// No parameters to validate
	}

	@Override
	protected TaskResult<UsersRecentLogin> executeTask(TaskRequest request,
																SecuritySession session) throws BaseTeamsException 
	{	
		log.trace(">>executeTask()");
		
		// The session must be non-null here, since its user ID is read before any storage access.
		UsersRecentLogin lastLoginData = SecuritySessionStorageManager.getInstance()
										.retrieveUsersRecentLoginInfo(session.getUserId(), request.getStorageContext());
		
		log.trace("<<executeTask()");
		
		TaskResult<UsersRecentLogin> taskResult = new TaskResult<UsersRecentLogin>();
        taskResult.setResultObject(lastLoginData);
		
		return taskResult;
	}

}
