/*
 * Looks up the collaboration credentials stored under the name "Hightail" in the request's storage
 * context and returns their auth key as the client id. The result is never null: an empty string
 * comes back when the entity, its credentials or the key is missing.
 */
package com.eldanex.server.hightail.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.collaboration.entity.CollaborationCredentialsEntity;
import com.weldero.server.collaboration.entity.CollaborationCredentialsManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveClientIdTask extends TeamsTask<String>
{

	private static final Log log = LogFactory.getLog(RetrieveClientIdTask.class);
	
	@Override
	protected TaskResult<String> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException
	{
		
		TaskResult<String> taskResult = new TaskResult<String>();
		
		CollaborationCredentialsEntity collab = CollaborationCredentialsManager.getInstance().retrieveCollaborationCredentialsByName("Hightail", request.getStorageContext());
		
		String clientId = "";
		
		// Each link is checked in order, since any of them may be absent; a missing link leaves
		// clientId as the empty string set above.
		if(collab!=null && collab.getCredentials()!=null && collab.getCredentials().getAuthKey()!=null){
			clientId = collab.getCredentials().getAuthKey();
		}
		
		taskResult.setResultObject(clientId);

		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		//no params to validate
	}
	

}
