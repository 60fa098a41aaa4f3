/*
 * Looks up one credential set by id, first among collaboration credentials and then in the list
 * built by RetrieveAllCredentialsTask. A collaboration hit is copied into a new Credentials with
 * the decrypted auth value as password and the flag true. Otherwise the first listed entry with an
 * equal id is returned with the flag set to false. A missing match is only logged, and the result
 * still has code 0 and a null result object.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.credentials.Credentials;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.server.collaboration.entity.CollaborationCredentialsEntity;
import com.weldero.server.collaboration.entity.CollaborationCredentialsManager;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveCredentialsByIdTask extends SecurityTask {

	private static final Log log = LogFactory.getLog(RetrieveCredentialsByIdTask.class);
	private String id = null;

	public RetrieveCredentialsByIdTask(String id) {
		this.id = id;
	}

	@Override
	protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>RetrieveCredentialsByIdTask");
		assertParameterNotNull("Id", id);

		boolean isCollabFlag = false;

		Credentials credential = null;

		isCollabFlag = true;
		credential = new Credentials();
		CollaborationCredentialsEntity collaborationEntity = CollaborationCredentialsManager.getInstance()
				.retrieveCollaborationCredentialsByName(id, taskRequest.getStorageContext());
		// Both the entity and its inner credentials must be non-null to count as a hit; either
		// being null falls through to the full list.
		if (collaborationEntity != null && collaborationEntity.getCredentials() != null) {
			credential.setCollabTool(true);
			credential.setDescription(collaborationEntity.getCredentials().getDescription());
			credential.setId((collaborationEntity.getCredentials().getCredentialName().toString()));
			credential.setUsername(collaborationEntity.getCredentials().getAuthKey());
			credential.setPassword(
					CollaborationUtils.decryptString(collaborationEntity.getCredentials().getAuthValue()));

		} else {
			credential = new Credentials();
			RetrieveAllCredentialsTask allCredTask = new RetrieveAllCredentialsTask();
			// Runs the full retrieval task with this request and session. Example: requesting
			// "index_SEC" matches the indexer entry on a non-container server, but on a container
			// deployment that entry is absent and the result is null.
			TaskResult<List<Credentials>> result = allCredTask.execute(taskRequest, session);
			List<Credentials> allCredentials = result.getResultObject();
			credential = allCredentials.stream().filter(cred -> id.equals(cred.getId())).findFirst().orElse(null);
			if (credential != null) {
				credential.setCollabTool(false);
			}
		}

		if (credential == null) {
			log.error("No credentials with id " + id);

		}

		TaskResult taskResult = new TaskResult<>();
		taskResult.getResultDetails().setResultCode(0);
		taskResult.getResultDetails().setResultObject(credential);
		log.debug("<<<RetrieveCredentialsByIdTask");
		return taskResult;
	}

}
