/*
 * Limits a TeamsTask to system administrators. The final executeTask checks the session, and only
 * when that check passes does it hand the same request and session to the subclass's runTask.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

/**
 * TeamsTask that will only execute if the executing user is a Teams system
 * administrator.
 */
public abstract class SysadminOnlyTask<A> extends TeamsTask<A>
{

	@Override
	protected final TaskResult<A> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		// A non-administrator gets a BaseTeamsException carrying their login name, and runTask is
		// never reached.
		if(!session.isSystemAdministrator())
		{
			throw new BaseTeamsException("message.error.security.invalid.permission.edit",
					"User does not have permission to access the server lock: " + session.getLoginName());
		}
		return runTask(request, session);
	}
	
	/**
	 * Subclasses do their work here; because executeTask is final, this runs only after the
	 * administrator check has passed.
	 */
	protected abstract TaskResult<A> runTask(TaskRequest request, SecuritySession session) throws BaseTeamsException;

}
