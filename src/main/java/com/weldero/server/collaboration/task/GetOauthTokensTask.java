/*
 * Returns the current user's OAuth tokens for one collaboration tool, refreshing them through
 * ExternalCollaborationDelegate when the stored access token fails validation. A refreshed pair is
 * saved encrypted through CollaborationStorageManager, while the caller gets an unencrypted copy.
 * When the tool matches both the name check and HightailCollaborationService as its service class,
 * and tokens exist, any cached token entry for the user is deleted and replaced through the
 * hightail tasks. The result is null when no tokens are stored for the user or the refresh returns
 * null.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.tasks.AddOauthTokensTask;
import com.eldanex.server.hightail.utils.HightailUtils;
import com.weldero.oauth2.OAuthCredentials;
import com.weldero.oauth2.OAuthTokens;
import com.weldero.server.collaboration.ExternalCollaborationDelegate;
import com.weldero.server.collaboration.entity.CollaborationStorageManager;
import com.weldero.server.collaboration.entity.ExternalCollaborationToolEntity;
import com.weldero.server.collaboration.entity.OauthTokensEntity;
import com.weldero.server.collaboration.impl.HightailCollaborationService;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to get the oauth tokens for the user. 
 * It refreshes the access token with refresh token if the access token is invalid. 
 */
public class GetOauthTokensTask extends TeamsTask<OAuthTokens>{

	private static final Log log = LogFactory.getLog(GetOauthTokensTask.class);	
	/**
	 * Identifies the collaboration tool whose tokens are fetched; validateRequestAndParameters
	 * requires it to be non-null.
	 */
	private Long toolId;
	
	public GetOauthTokensTask(Long toolId){
		this.toolId = toolId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		super.assertParameterNotNull("toolId", toolId);	
	}

	@Override
	protected TaskResult<OAuthTokens> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>executeTask()");
		
		String serviceName = CollaborationUtils.getServiceName(toolId, request);
		// Tokens are looked up by tool and by the session's user, so each user holds a separate
		// token pair per tool.
		OAuthTokens oauthTokens = CollaborationUtils.getOauthTokens(toolId, session.getUserId(), request);
		
		if(oauthTokens != null){
			
			//Create instance of the Collaboration service delegate
			ExternalCollaborationDelegate externalCollaborationDelegate = new ExternalCollaborationDelegate(serviceName);		
			//Check if the access token is valid. If not, refresh the access token with refresh token and return the new token.
			Boolean validToken = externalCollaborationDelegate.validateToken(oauthTokens);
			// A refresh happens only when validation reports the token invalid; a valid token is
			// returned exactly as loaded.
			if(validToken == false){
				log.debug("Access token is invalid. So, refreshing the access token with refresh token");
				OAuthCredentials oauthCredentials = CollaborationUtils.getOauthCredentials(toolId, request, session);
				// The refresh needs the tool's client credentials, and its result replaces
				// oauthTokens, so a null refresh makes the task return null and also skips the
				// cache step below.
				oauthTokens = externalCollaborationDelegate.refreshToken(oauthTokens, oauthCredentials);
				
				if(oauthTokens != null){
					//Save/update the Oauth token entity with the new tokens
					OAuthTokens newOauthTokens = new OAuthTokens();
					// A plain copy is taken before the fields of oauthTokens are encrypted in
					// place, because that same object is stored; the copy is what gets returned
					// and cached.
					newOauthTokens.setAccessToken( oauthTokens.getAccessToken());
					newOauthTokens.setRefreshToken( oauthTokens.getRefreshToken());
					newOauthTokens.setExpiryTime(oauthTokens.getExpiryTime());
					
					//Encrypt the tokens before saving
					if(oauthTokens.getAccessToken() != null){
						// Each token is encrypted only when present, so a refresh result without a
						// refresh token is stored with null for it.
						oauthTokens.setAccessToken(CollaborationUtils.encryptString(oauthTokens.getAccessToken()));
					}
					if(oauthTokens.getRefreshToken() != null){
						oauthTokens.setRefreshToken(CollaborationUtils.encryptString(oauthTokens.getRefreshToken()));
					}
					OauthTokensEntity oauthTokensEntity = new OauthTokensEntity();
					oauthTokensEntity.setToolId(toolId);
					oauthTokensEntity.setUserId(session.getUserId());
					oauthTokensEntity.setOauthTokens(oauthTokens);
					// The stored entity pairs the tool id and user id with the encrypted tokens.
					CollaborationStorageManager.getInstance().saveOrUpdateOauthToken(oauthTokensEntity, request.getStorageContext());
					
					// Switches back to the unencrypted copy so that the caller and the cache step
					// below receive usable tokens.
					oauthTokens = newOauthTokens;
					log.debug("Refreshed and saved access and refresh tokens successfully.");
				}else{
					log.info("Refresh token is invalid. So, returning null value");
				}
												
			}						
		}else{
			log.info("No oauth tokens found for logged in user. Tool id - " + toolId + " and User id - " + session.getUserId());
		}		
		
		//If Hightail External collaboration tool, add the access token and refresh token to cache
		ExternalCollaborationToolEntity collabTool = CollaborationStorageManager.getInstance().retrieveExternalCollaborationToolById(toolId, request.getStorageContext());
		
		// This runs after either branch, so tokens that were valid without a refresh are cached
		// too; it needs the tool record, its name check, its service class check and non-null
		// tokens all to pass.
		if(collabTool != null && collabTool.getExternalCollaborationTool() != null  
				&& collabTool.getExternalCollaborationTool().getName().equals("Hightail")
				&& collabTool.getExternalCollaborationTool().getServiceImplClass().equals(HightailCollaborationService.class.getName())
				&& oauthTokens != null ){
			
			HightailOauthTokens oldTokens = HightailUtils.retrieveCachedTokens(request,session);
			// An existing cache entry for the user is removed first, so the add below does not sit
			// beside an older entry.
			if(oldTokens != null ){
				com.eldanex.server.hightail.tasks.DeleteOauthTokensTask deleteTask = new com.eldanex.server.hightail.tasks.DeleteOauthTokensTask(session.getUserId());
				deleteTask.execute(request, session);
			}
			// The cache entry holds the unencrypted access and refresh tokens together with their
			// expiry time.
			HightailOauthTokens hightailtoken = new HightailOauthTokens(session.getUserId(), oauthTokens.getAccessToken(), oauthTokens.getRefreshToken(), oauthTokens.getExpiryTime());
			AddOauthTokensTask addTask = new AddOauthTokensTask(hightailtoken);
			addTask.execute(request, session);	
		}
		
		TaskResult<OAuthTokens> taskResult = new TaskResult<OAuthTokens>();
		taskResult.setResultObject(oauthTokens);
		return taskResult;
	}

}
