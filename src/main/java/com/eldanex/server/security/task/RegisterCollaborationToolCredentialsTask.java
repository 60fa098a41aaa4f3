/*
 * Holds credential, client id and client secret fields that this class never assigns or reads. Its
 * executeTask does no work and returns null in place of a TaskResult.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.credentials.Credentials;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegisterCollaborationToolCredentialsTask extends SecurityTask {
	private static final Log log = LogFactory.getLog(UpdateCredentialsTask.class);
	/**
	 * Package-private, so these stay null unless code elsewhere in the package assigns them.
	 */
	Credentials credentials = null;
	String clientID = null;

	String clientSecret = null;

	@Override
	protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException {
		return null;
	}
}
