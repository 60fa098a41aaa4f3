/*
 * Removes the current user's stored Shutterstock OAuth tokens and reports whether there were any
 * to remove. The cached tokens are looked up first, and with none the task answers false without
 * deleting anything. Otherwise it runs DeleteOauthTokensTask for the session's user id, answers
 * true, and turns any failure of that delete into a BaseTeamsException.
 */
package com.weldero.server.shutterstock.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.shutterstock.ShutterstockOauthTokens;
import com.weldero.server.shutterstock.utils.ShutterstockUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogoutShutterstockTokensTask extends
		TeamsTask<Boolean> {

	private static final Log log = LogFactory.getLog(LogoutShutterstockTokensTask.class);
	
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession securitySession) throws BaseTeamsException {
		
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		//Retrieve the tokens to see if a value exists for the user
		//Return false if none.
		ShutterstockOauthTokens currentTokens = 
				ShutterstockUtils.retrieveCachedTokens(request, securitySession);
		if (currentTokens == null) {
			taskResult.setResultObject(Boolean.valueOf(false));
			return taskResult;
		}
		
		//Found tokens to remove.
		taskResult.setResultObject(Boolean.valueOf(true));
		
		//Attempt to delete; a failed delete is reported as an exception.
		try {
			DeleteOauthTokensTask deleteOauthTokensTask = 
				new DeleteOauthTokensTask(securitySession.getUserId());
			deleteOauthTokensTask.execute(request, securitySession);
		} catch(Exception ex) {
			log.error("Error logging out shutterstock tokens");
			throw new BaseTeamsException("message.error.shutterstock.logout" +
					".failed", "Error logging out Shutterstock tokens", 
					ex);
		}
		
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// The session's user id is required because it is the key passed to DeleteOauthTokensTask.
		assertParameterNotNull("ShutterstockOauthTokens.userId", session.getUserId());
	}
}
