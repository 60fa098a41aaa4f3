/*
 * Exchanges an OAuth authorization code for access and refresh tokens and stores them for the
 * session user and one tool. The tool id gives the service name that builds the delegate, and it
 * also gives the client credentials. Before the exchange, the credentials' redirect URI is
 * replaced with the one supplied to this task. Both tokens are encrypted in place on the returned
 * object before it is attached to the entity and handed to the storage manager.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.oauth2.OAuthCredentials;
import com.weldero.oauth2.OAuthTokens;
import com.weldero.server.collaboration.ExternalCollaborationDelegate;
import com.weldero.server.collaboration.entity.CollaborationStorageManager;
import com.weldero.server.collaboration.entity.OauthTokensEntity;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Task is responsible to save the user authorization and callback URI parameters received from Oauth provider. 
 * Also generates access and refresh tokens using user authorization code and provider specific configuration parameters.
 * Tokens are stored in the database.
 * 
 */
public class GenerateOauthTokensTask extends TeamsTask<Void> {
	
	private static final Log log = LogFactory.getLog(GenerateOauthTokensTask.class);
	
	private String code;
	
	private Long toolId;
	
	private String redirectUri;
	
	/**
	 * Constructor
	 * @param code
	 */
	public GenerateOauthTokensTask (String code, Long toolId, String redirectUri )
	{
		this.code = code;
		this.toolId = toolId;
		this.redirectUri = redirectUri;
	}
	
	@Override 
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		 
		super.assertParameterNotNull("code", this.code);
		super.assertParameterNotNull("toolId", this.toolId);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		String serviceName = CollaborationUtils.getServiceName(this.toolId, request);
		
		OAuthCredentials oauthCredentials = CollaborationUtils.getOauthCredentials(this.toolId, request, session);
		
		// In OAuth the redirect URI sent with the code exchange must match the one used when the
		// code was issued, so the caller's value replaces any configured one. A null redirect URI
		// passes validation and is set as null.
		oauthCredentials.setRedirectURI(this.redirectUri);
		
		ExternalCollaborationDelegate externalCollaborationDelegate = new ExternalCollaborationDelegate(serviceName);
		
		OAuthTokens oauthTokens = externalCollaborationDelegate.generateToken( this.code, oauthCredentials);
		
		// The entity is keyed by session user and tool; the save below receives both values.
		OauthTokensEntity oauthTokenEntity = new OauthTokensEntity();
		oauthTokenEntity.setUserId(session.getUserId());
		oauthTokenEntity.setToolId(this.toolId);
		
		// A null token result is still saved, with null tokens. Each token is encrypted only when
		// present, which changes the object the delegate returned.
		if(oauthTokens != null)
        {
	        if(oauthTokens.getAccessToken() != null)	
	        	oauthTokens.setAccessToken(CollaborationUtils.encryptString(oauthTokens.getAccessToken()));       	
	        if(oauthTokens.getRefreshToken()!= null)	
	        	oauthTokens.setRefreshToken(CollaborationUtils.encryptString(oauthTokens.getRefreshToken()));	
        }
		
		oauthTokenEntity.setOauthTokens(oauthTokens);
		
		CollaborationStorageManager.getInstance().saveOrUpdateOauthToken(oauthTokenEntity, request.getStorageContext());
		
		log.debug("Generated access and refresh tokens successfully. External collaboration tool id - "+ this.toolId + " User id - "+ session.getUserId());
		
		log.trace(">>executeTask()");
        return new TaskResult<>();
	}
	

}
