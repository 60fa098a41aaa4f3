/*
 * Reads the collaboration credentials stored under the name "Hightail" and returns them as a
 * HightailCredentials object. The client id comes from the auth key, and the client secret comes
 * from the auth value after decryption through CollaborationUtils. The object is returned even
 * when no credentials are found, with its fields left unset, so the result is not null.
 */
package com.eldanex.server.hightail.tasks;

import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.EncryptDecrypt;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.hightail.HightailCredentials;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.collaboration.entity.CollaborationCredentialsEntity;
import com.weldero.server.collaboration.entity.CollaborationCredentialsManager;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveCredentialsTask extends TeamsTask<HightailCredentials>
{

	private static final Log log = LogFactory.getLog(RetrieveCredentialsTask.class);
	
	@Override
	protected TaskResult<HightailCredentials> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException
	{
		
		TaskResult<HightailCredentials> taskResult = new TaskResult<HightailCredentials>();
		
		CollaborationCredentialsEntity collab = CollaborationCredentialsManager.getInstance().retrieveCollaborationCredentialsByName("Hightail", request.getStorageContext());
		
		//set up a credentials object to store the client id and client secret
		HightailCredentials credentials = new HightailCredentials();
		// Key and value must both be present. If only one is stored, neither field is set, so
		// callers never get an id without a secret.
		if(collab!=null && collab.getCredentials()!=null && collab.getCredentials().getAuthKey()!=null && collab.getCredentials().getAuthValue()!=null)
		{
			credentials.setClientId(collab.getCredentials().getAuthKey());
			// The stored auth value is encrypted; only the decrypted secret goes into the result.
			credentials.setClientSecret(CollaborationUtils.decryptString(collab.getCredentials().getAuthValue()));
		}
		
		// Returned whether filled or empty, so callers must check the fields to tell whether
		// credentials exist.
		taskResult.setResultObject(credentials);
		
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		//no params to validate
	}
	
	private String decryptClientSecret(String encrypted) throws BaseTeamsException
	{
		String decrypted = null;
		//first decrypt the value
		try
		{
			if(encrypted!=null){
				decrypted = EncryptDecrypt.decryptString(encrypted.trim());
			}
			
		}
		catch (EncryptionException e)
		{			
			throw new BaseTeamsException("message.error.hightail.credentials.read-failed", "An error occured decrypting the Hightail Client Secret.", e);
		}
		
		return decrypted;
	}

}
