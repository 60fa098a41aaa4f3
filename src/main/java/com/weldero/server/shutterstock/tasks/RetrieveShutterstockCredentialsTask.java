/*
 * Reads the stored Shutterstock API client credentials from the collaboration credentials record
 * named Shutterstock. The auth key becomes the client id, and the auth value, passed through
 * CollaborationUtils.decryptString, becomes the client secret. No parameters are needed, so
 * validation is empty.
 */
package com.weldero.server.shutterstock.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.shutterstock.ShutterstockCredentials;
import com.weldero.server.collaboration.entity.CollaborationCredentialsEntity;
import com.weldero.server.collaboration.entity.CollaborationCredentialsManager;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves Shutterstock credentials.
 */
public class RetrieveShutterstockCredentialsTask extends
		TeamsTask<ShutterstockCredentials> {

	private static final Log log = LogFactory.getLog(RetrieveShutterstockCredentialsTask.class);

	@Override
	protected TaskResult<ShutterstockCredentials> executeTask(
			TaskRequest request, SecuritySession securitySession)
					throws BaseTeamsException {

		TaskResult<ShutterstockCredentials> taskResult = new TaskResult<ShutterstockCredentials>();

		//Using the CollaborationCredentialsEntity as a DAO
		CollaborationCredentialsEntity collab =
				CollaborationCredentialsManager.getInstance().
				retrieveCollaborationCredentialsByName("Shutterstock", request.getStorageContext());

		// A credentials object is always returned. If the record, its credentials or either auth
		// field is missing, neither client id nor secret is set, so callers must check those
		// fields rather than test the result for null.
		ShutterstockCredentials credentials = new ShutterstockCredentials();
		if (collab != null && collab.getCredentials() != null &&
			collab.getCredentials().getAuthKey() != null &&
			collab.getCredentials().getAuthValue() != null)
		{
			credentials.setClientId(collab.getCredentials().getAuthKey());
			credentials.setClientSecret(
				CollaborationUtils.decryptString(collab.getCredentials().getAuthValue()));
		}

		taskResult.setResultObject(credentials);

		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}
}
