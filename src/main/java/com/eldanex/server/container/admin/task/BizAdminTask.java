package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

/**
 * A base class for all Business Administration related container tasks. Run task
 * is invoked only when the user has proper permissions.
 * 
 * @param <A> return type of template task operation.
 */
public abstract class BizAdminTask<A> extends TeamsTask<A> {


	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected final TaskResult<A> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		if (!session.isSystemAdministrator() && !session.isBusinessAdministrator()) {
			throw new BaseTeamsException( "message.error.security.invalid.permission.edit", "User does not have permission to access the server lock: " +  session.getLoginName());
		}
		return runTask(request, session);
	}
	
	protected abstract TaskResult<A> runTask(TaskRequest request,SecuritySession session) throws BaseTeamsException;
	
	

}
