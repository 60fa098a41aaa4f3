/*
 * Fetches the list of active sessions from the session storage manager and returns that list as
 * the task result. It passes the caller's security session and the request's storage context, and
 * there is no input to validate. The storage manager decides which sessions count as active and
 * whether the caller's own session is included.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.SessionInfo;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to check if user is logged in from any other session
 * 
 *
 */
public class RetrieveAllActiveSessionsTask extends TeamsTask<List<SessionInfo>>
{
    private static final Log log =LogFactory.getLog(RetrieveAllActiveSessionsTask.class);

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// No parameters to validate
	}

	@Override
	protected TaskResult<List<SessionInfo>> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>executeTask().. RetrieveAllActiveSessionsTask");
		List<SessionInfo> sessionInfoList =
								SecuritySessionStorageManager.getInstance().retrieveAllActiveSessions(session, request.getStorageContext());
		
		log.trace("<<executeTask().. RetrieveAllActiveSessionsTask");
		
		TaskResult<List<SessionInfo>> taskResult = new TaskResult<List<SessionInfo>>();
        // The list is passed through as returned, so a null or empty list from storage reaches the
        // caller unchanged.
        taskResult.setResultObject(sessionInfoList);

		return taskResult;
	}

}
