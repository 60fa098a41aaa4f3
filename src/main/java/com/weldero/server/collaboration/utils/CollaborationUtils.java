/*
 * Loads external collaboration tool settings, per-user OAuth tokens and workspaces from
 * collaboration storage, and turns them into the API objects callers use. The tool list is read
 * from storage once and enriched with decrypted client credentials and a redirect URI. It is then
 * cached in the "COLLABORATION_INFO" cache region, and getServiceName builds its own id-to-name
 * map in the same region from that list. Stored secrets and tokens pass through decryptString,
 * which wraps EncryptDecrypt and turns its failures into BaseTeamsException. All members are
 * static, so the cache is the only state shared between calls.
 */
package com.weldero.server.collaboration.utils;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.EncryptDecrypt;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.UserIdentifier;
import com.weldero.collaboration.ExternalCollaborationTool;
import com.weldero.collaboration.Workspace;
import com.weldero.oauth2.OAuthCredentials;
import com.weldero.oauth2.OAuthTokens;
import com.weldero.server.collaboration.entity.CollaborationCredentialsEntity;
import com.weldero.server.collaboration.entity.CollaborationCredentialsManager;
import com.weldero.server.collaboration.entity.CollaborationStorageManager;
import com.weldero.server.collaboration.entity.ExternalCollaborationToolEntity;
import com.weldero.server.collaboration.entity.OauthTokensEntity;
import com.weldero.server.collaboration.entity.WorkspaceEntity;
import com.weldero.server.collaboration.impl.HightailCollaborationService;
import com.weldero.server.collaboration.task.RetrieveExternalCollaborationToolByIdTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 
 * CollaborationUtils.java
 * Class for maintaining all utilities related to collaboration
 *
 */
public class CollaborationUtils {
	
	/**
	 * Default external collaboration tool name for HighTail
	 */
	public static final String DEFAULT_COLLABORATION_TOOL_HIGHTAIL = "Hightail";

	/**
	 * Default credential name for Shutterstock
	 */
	public static final String DEFAULT_SHUTTERSTOCK_CREDENTIAL_NAME = "Shutterstock";

	
	/**
	 * Returns service name based on external collaboration id
	 * 
	 * @param toolId
	 * @param taskRequest
	 * @return serviceName
	 * @throws BaseTeamsException
	 */
	public static String getServiceName(Long toolId, TaskRequest taskRequest) throws BaseTeamsException {
		String serviceName = null;
		// The cached map is keyed by tool id and holds the tool name as the service name.
		Map<Long, String> idToServiceNameMap = (Map<Long, String>)CacheManager.getInstance()
				.getCachedObject("COLLABORATION_INFO", "TOOL_ID_TO_SERVICE_NAMES_KEY");
		
		// The map is missing when it has not been built yet or when the cache no longer holds it.
		if (idToServiceNameMap != null) {
			serviceName = idToServiceNameMap.get(toolId);
		}
		
		// A missing map and an unknown id both lead here, and both rebuild the whole map. For
		// example, asking for id 7 when the cached map is {3:"X"} triggers a rebuild; if 7 is
		// still absent, the method returns null.
		if(serviceName == null) {
			List<ExternalCollaborationTool> externalCollaborationTools = getExternalCollaborationTools(taskRequest);
			// getExternalCollaborationTools never returns null, so this branch always runs. With
			// no tools configured, an empty map is cached.
			if(externalCollaborationTools != null) {
				idToServiceNameMap = new HashMap<>();
				for(ExternalCollaborationTool externalCollaborationTool: externalCollaborationTools) {
					idToServiceNameMap.put(externalCollaborationTool.getId(), externalCollaborationTool.getName());
				}
				// The new map replaces the cached one. An id that matches no tool therefore causes
				// a rebuild on every call.
				CacheManager.getInstance()
					.setCachedObject("COLLABORATION_INFO", "TOOL_ID_TO_SERVICE_NAMES_KEY", idToServiceNameMap);
				
				serviceName = idToServiceNameMap.get(toolId);
			}
		}
		return serviceName;
	}

	/**
	 * Returns OAuth tokens based on external collaboration id and user id
	 * 
	 * @param id
	 * @param userId
	 * @param request
	 * @return oauthTokens
	 * @throws BaseTeamsException
	 */
	public static OAuthTokens getOauthTokens(Long id, UserIdentifier userId, TaskRequest request)
			throws BaseTeamsException {
		// When no token record exists for this tool and user pair, the method returns null.
		OauthTokensEntity oauthTokensEntity = CollaborationStorageManager.getInstance().getOauthTokens(id, userId,
				request.getStorageContext());
		if (oauthTokensEntity != null) {
			OAuthTokens oauthTokens = oauthTokensEntity.getOauthTokens();
			if (oauthTokens != null) {
				// DECRYPT AND SET TOKENS
				if (oauthTokens.getAccessToken() != null) {
					// Tokens are stored encrypted. The plain values are written back onto the
					// object held by the entity, so the object returned below carries the
					// decrypted tokens.
					oauthTokens.setAccessToken(decryptString(oauthTokens.getAccessToken()));
				}

				if (oauthTokens.getRefreshToken() != null) {
					oauthTokens.setRefreshToken(decryptString(oauthTokens.getRefreshToken()));
				}
			}
			return oauthTokensEntity.getOauthTokens();
		}
		return null;
	}

	/**
	 * Returns workspace based on workspace id
	 * 
	 * @param workspaceId
	 * @param request
	 * @return workSpace
	 * @throws BaseTeamsException
	 */
	public static Workspace getWorkSpaceById(String workspaceId, TaskRequest request) throws BaseTeamsException {
		WorkspaceEntity workSpaceEntity = CollaborationStorageManager.getInstance().getWorkspaceById(workspaceId,
				request.getStorageContext());
		Workspace workSpace = null;
		// When no workspace has this id, the method returns null instead of an empty Workspace.
		if (workSpaceEntity != null) {
			workSpace = new Workspace();
			workSpace.setId(workSpaceEntity.getId());
			workSpace.setName(workSpaceEntity.getName());
			workSpace.setUrl(workSpaceEntity.getUrl());
		}
		return workSpace;
	}

	/**
	 * Returns OAuth credentials based on id
	 * 
	 * @param id
	 * @param request
	 * @param session
	 * @return oauthCredentials
	 * @throws BaseTeamsException
	 */
	public static OAuthCredentials getOauthCredentials(Long id, TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		OAuthCredentials oauthCredentials = null;
		RetrieveExternalCollaborationToolByIdTask retrieveExternalCollaborationToolByIdTask = new RetrieveExternalCollaborationToolByIdTask(
				id);
		// The tool is fetched by running the retrieval task with the caller's request and session.
		TaskResult<ExternalCollaborationTool> taskResult = retrieveExternalCollaborationToolByIdTask.execute(request,
				session);
		ExternalCollaborationTool externalCollaborationTool = taskResult.getResultObject();
		if (externalCollaborationTool != null) {
			oauthCredentials = new OAuthCredentials();
			oauthCredentials.setAuthURL(externalCollaborationTool.getAuthURL());
			oauthCredentials.setClientId(externalCollaborationTool.getClientId());
			oauthCredentials.setClientSecret(externalCollaborationTool.getClientSecret());
			oauthCredentials.setRedirectURI(externalCollaborationTool.getRedirectURI());

			// REPLACE PLACEHOLDER PARAMETERS WITH VALUES
			String authURL = oauthCredentials.getAuthURL();
			// The auth URL is a template, and every "CLIENT_ID" and "CLIENT_SECRET" in it is
			// replaced. For example, "...?client_id=CLIENT_ID" with client id "abc" becomes
			// "...?client_id=abc". String.replace throws NullPointerException if the client id or
			// secret is null.
			if (authURL != null) {
				authURL = authURL.replace("CLIENT_ID", oauthCredentials.getClientId());
				authURL = authURL.replace("CLIENT_SECRET", oauthCredentials.getClientSecret());
				oauthCredentials.setAuthURL(authURL);
			}
		}
		return oauthCredentials;
	}

	/**
	 * Returns all external collaboration tools configured
	 * 
	 * @param taskRequest
	 * @return externalCollaborationTools
	 * @throws BaseTeamsException
	 */
	public static List<ExternalCollaborationTool> getExternalCollaborationTools(TaskRequest taskRequest)
			throws BaseTeamsException {
		// Starting from an empty list means callers get an empty list, never null, when no tools
		// exist.
		List<ExternalCollaborationTool> externalCollaborationTools = new ArrayList<>();
		Map<Long, ExternalCollaborationTool> externalCollaborationToolsMap = getExternalCollaborationToolsMap(
				taskRequest);
		if (externalCollaborationToolsMap != null && externalCollaborationToolsMap.size() > 0) {
			// The list follows HashMap iteration order, not the order in storage.
			externalCollaborationTools = new ArrayList<>(externalCollaborationToolsMap.values());
		}
		return externalCollaborationTools;
	}
	
	/**
	 * Returns HightailCollaborationTool details
	 * @param taskRequest
	 * @return hightail tool
	 * @throws BaseTeamsException
	 */
	public static ExternalCollaborationTool getDefautHightailCollaborationTool(TaskRequest taskRequest)
			throws BaseTeamsException {

		// A tool matches only when both its implementation class name and its name match; the
		// first match wins. A tool with a null implementation class or a null name throws
		// NullPointerException here.
		Optional<ExternalCollaborationTool> hightailtool = getExternalCollaborationTools(taskRequest).stream().filter( tool -> 
    	tool.getServiceImplClass().equals(HightailCollaborationService.class.getName()) &&
    	tool.getName().equals(CollaborationUtils.DEFAULT_COLLABORATION_TOOL_HIGHTAIL) ).findFirst();
		
		// The method returns null when no configured tool matches.
		return hightailtool.isEmpty()? null:hightailtool.get();
	}

	/**
	 * Returns external collaboration tools map
	 * 
	 * @param taskRequest
	 * @return externalCollaborationToolsMap
	 * @throws BaseTeamsException
	 */
	public static Map<Long, ExternalCollaborationTool> getExternalCollaborationToolsMap(TaskRequest taskRequest)
			throws BaseTeamsException {
		// This cache key is separate from the id-to-name map that getServiceName keeps.
		Map<Long, ExternalCollaborationTool> externalCollaborationToolsMap = (Map<Long, ExternalCollaborationTool>) CacheManager
				.getInstance()
				.getCachedObject("COLLABORATION_INFO", "EXTERNAL_COLLABORATION_TOOLS_KEY");
		if (externalCollaborationToolsMap == null) {
			List<ExternalCollaborationToolEntity> externalCollaborationToolEntities = CollaborationStorageManager
					.getInstance().retrieveExternalCollaborationTools(taskRequest.getStorageContext());
			// If storage returns a null list, the map stays null, nothing is cached and the method
			// returns null.
			if (externalCollaborationToolEntities != null) {
				externalCollaborationToolsMap = new HashMap<>();
				// The web applications base URL is read once and used for every tool's redirect
				// URI.
				String webAppsUrl = SystemSettingTaskHelper.getSystemSetting("WEB_APPLICATIONS",
						"CONFIG", "WEB_APPS_BASE_URL");
				for (ExternalCollaborationToolEntity externalCollaborationToolEntity : externalCollaborationToolEntities) {
					ExternalCollaborationTool externalCollaborationTool = externalCollaborationToolEntity
							.getExternalCollaborationTool();

					// UPDATING SECRET KEY FOR NON-DEFAULT COLLABORATION TOOLS
					if ((externalCollaborationTool != null) && (externalCollaborationTool.getClientSecret() != null)
							&& (!"CONFIGUREME".equalsIgnoreCase(externalCollaborationTool.getClientSecret()))) {
						CollaborationCredentialsEntity collabCredential = CollaborationCredentialsManager.getInstance()
								.retrieveCollaborationCredentialsById(externalCollaborationTool.getCredId(),
										taskRequest.getStorageContext());

						if (collabCredential.getCredentials() != null) {
							externalCollaborationTool.setClientId(collabCredential.getCredentials().getAuthKey());
							if (collabCredential.getCredentials().getAuthValue() != null) {
								externalCollaborationTool
										.setClientSecret(decryptString(collabCredential.getCredentials().getAuthValue()));
							}
						}
					}
					
					String redirectURI = webAppsUrl + "/otmmapi/v6/collaborations/" + externalCollaborationTool.getId() + "/tokens/oauth2";
					externalCollaborationTool.setRedirectURI(redirectURI);
					
					// The map is keyed by the entity id, which getExternalCollaborationTools and
					// getServiceName rely on.
					externalCollaborationToolsMap.put(externalCollaborationToolEntity.getId(),
							externalCollaborationTool);
				}
				// An empty map is not cached, so the next call reads storage again.
				if (externalCollaborationToolsMap != null && externalCollaborationToolsMap.size() > 0) {
					CacheManager.getInstance().setCachedObject("COLLABORATION_INFO",
							"EXTERNAL_COLLABORATION_TOOLS_KEY", externalCollaborationToolsMap);
				}
			}
		}
		return externalCollaborationToolsMap;
	}

	/**
	 * Decrypts encrypted string and returns plain text.
	 * 
	 * @param encrypted
	 * @return
	 * @throws BaseTeamsException
	 */
	public static String decryptString(String encrypted) throws BaseTeamsException {
		String decrypted = null;
		try {
			// A null input returns null without calling the decryptor.
			if (encrypted != null) {
				// Whitespace around the ciphertext is trimmed before decryption.
				decrypted = EncryptDecrypt.decryptString(encrypted.trim());
			}
		} catch (EncryptionException e) {
			throw new BaseTeamsException("message.error.hightail.credentials.read-failed",
					"An error occurred while decrypting the string.", e);
		}
		return decrypted;
	}

	
	/**
	 * Encrypts plain string and returns encrypted text.
	 * 
	 * @param decrypted
	 * @return
	 * @throws BaseTeamsException
	 */
	public static String encryptString(String decrypted) throws BaseTeamsException {
		String encrypted = null;
		try {
			if (decrypted != null) {
				// The plaintext is trimmed before encryption, so leading and trailing spaces do
				// not survive a round trip.
				encrypted = EncryptDecrypt.encryptString(decrypted.trim());
			}
		} catch (EncryptionException e) {
			throw new BaseTeamsException("message.error.hightail.credentials.read-failed",
					"An error occurred while decrypting the string.", e);
		}
		return encrypted;
	}

}
