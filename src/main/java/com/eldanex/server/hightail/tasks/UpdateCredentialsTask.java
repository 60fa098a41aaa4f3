/*
 * Saves new collaboration credentials and then clears the Hightail token state that depended on
 * the old ones. executeTask stamps the current date and replaces the secret with its encrypted
 * form. It wraps the credentials in an entity under the same id and updates them through
 * CollaborationCredentialsManager. It then invalidates the stored token expiry date and clears the
 * HIGHTAIL_OAUTH_TOKENS and COLLABORATION_INFO cache categories. validateRequestAndParameters
 * requires the credentials to be present with a non-empty key and value.
 */
package com.eldanex.server.hightail.tasks;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.EncryptDecrypt;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.hightail.entity.HightailStorageManager;
import com.weldero.collaboration.CollaborationCredentials;
import com.weldero.server.collaboration.entity.CollaborationCredentialsEntity;
import com.weldero.server.collaboration.entity.CollaborationCredentialsManager;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateCredentialsTask extends TeamsTask<Void>{
		
	private static final Log 	log 			 = LogFactory.getLog(UpdateCredentialsTask.class);
	/**
	 * executeTask changes this object in place: its date is reset and its auth value is
	 * overwritten with the encrypted secret, and the caller sees both changes.
	 */
	private CollaborationCredentials _credentials = null;
		
	public UpdateCredentialsTask(CollaborationCredentials credentials) {
		_credentials=credentials;
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException {
	
		TaskResult<Void> taskResult = new TaskResult<Void>();
			
		try {
			CollaborationCredentialsEntity collaborationCredentialEntity = new CollaborationCredentialsEntity();
			_credentials.setLastUpdateDate(new Date());
			// Validation has already rejected an empty secret, so a real value is encrypted here
			// rather than null being stored.
			_credentials.setAuthValue(encryptClientSecret(_credentials.getAuthValue()));
			
			collaborationCredentialEntity.setCredentials(_credentials);
			collaborationCredentialEntity.setId(_credentials.getId());
			CollaborationCredentialsManager.getInstance().updateCollaborationCredentials(collaborationCredentialEntity, request.getStorageContext());
			
			// These steps run only after the update call has returned, so the tokens and caches
			// are cleared only once the new credentials have been saved.
			HightailStorageManager.getInstance().invalidateTokensExpiryDate(request.getStorageContext());
			CacheManager.getInstance().removeCachedCategory("HIGHTAIL_OAUTH_TOKENS");
			CacheManager.getInstance().removeCachedCategory("COLLABORATION_INFO");
		}
		catch(BaseTeamsException bte) {
			throw new BaseTeamsException("message.error.hightail.credentials.write-failed","An error occured storing the Hightail credentials.", bte);
		}
		
		return taskResult;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
				
		assertParameterNotNull("credentials", _credentials);
		assertParameter("credentials.clientId",StringUtils.isNotEmpty(_credentials.getAuthKey()), "Client Id not defined");
		assertParameter("credentials.clientSecret",StringUtils.isNotEmpty(_credentials.getAuthValue()), "Client Secret not defined");
		
	}
	
	/**
	 * Encrypt the client secret, if non-null
	 */
	private String encryptClientSecret(String decrypted) throws BaseTeamsException {
		String encrypted = null;
		try {
			if(decrypted != null) {
				// The secret is trimmed first, so " abc " and "abc" encrypt the same text.
				encrypted = EncryptDecrypt.encryptString(decrypted.trim());
			}
			
			// A null secret gives a null result without calling the encryption library.
			return encrypted;
		} catch(EncryptionException e) {
			throw new BaseTeamsException("message.error.hightail.credentials.write-failed","An error occured encrypting the Hightail Client Secret.", e);
		}
	}

}
