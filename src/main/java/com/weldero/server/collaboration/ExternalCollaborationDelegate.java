/*
 * Per-service facade over an ExternalCollaborationService. Each instance holds a service name, and
 * every method resolves that name through ExternalCollaborationLookup before forwarding its
 * arguments unchanged and returning the service's result. Because the lookup runs on each call,
 * delegates with the same name share the cached service instance. A delegate built for an
 * unconfigured name fails only when one of its methods is first called. OAuth tokens are supplied
 * by the caller on each call and the delegate keeps no token state.
 */
package com.weldero.server.collaboration;

import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.collaboration.CollaborationUser;
import com.weldero.collaboration.ExternalCollaborationService;
import com.weldero.collaboration.FileContent;
import com.weldero.collaboration.Workspace;
import com.weldero.collaboration.WorkspaceFile;
import com.weldero.collaboration.WorkspaceFileCollection;
import com.weldero.collaboration.WorkspaceFileCriteria;
import com.weldero.collaboration.WorkspaceFileData;
import com.weldero.collaboration.WorkspaceFileInfo;
import com.weldero.collaboration.WorkspaceRequest;
import com.weldero.oauth2.OAuthCredentials;
import com.weldero.oauth2.OAuthTokens;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Junction between Middle tier and external collaboration system.
 *
 */
public class ExternalCollaborationDelegate
{
	private static final Log log = LogFactory.getLog(ExternalCollaborationDelegate.class);
	/**
	 * Matched case-insensitively against the configured tools by the lookup, and also used as the
	 * cache key exactly as given.
	 */
	private String serviceName;

	public ExternalCollaborationDelegate(String serviceName)
	{
		this.serviceName = serviceName;
	}

	/**
	 * Exchanges an authorization code for access and refresh tokens using the given client
	 * credentials.
	 */
	public OAuthTokens generateToken(String code, OAuthCredentials oauthCredentials) throws BaseTeamsException
	{
		ExternalCollaborationService externalCollaborationService = ExternalCollaborationLookup
				.getExternalCollaborationService(this.serviceName);
		log.debug("Generating access and refresh token.");
		return externalCollaborationService.generateToken(code, oauthCredentials);
	}

	/**
	 * Returns the service's answer unchanged.
	 */
	public Boolean validateToken(OAuthTokens oauthTokens) throws BaseTeamsException
	{
		ExternalCollaborationService externalCollaborationService = ExternalCollaborationLookup
				.getExternalCollaborationService(this.serviceName);
		log.debug("Validating access token");
		return externalCollaborationService.validateToken(oauthTokens);
	}

	/**
	 * Callers should keep the returned tokens; the delegate only reassigns its local parameter and
	 * stores nothing.
	 */
	public OAuthTokens refreshToken(OAuthTokens oauthTokens, OAuthCredentials oauthCredentials)
			throws BaseTeamsException
	{
		ExternalCollaborationService externalCollaborationService = ExternalCollaborationLookup
				.getExternalCollaborationService(this.serviceName);
		log.debug("Refreshing acces token using refresh token.");
		oauthTokens = externalCollaborationService.refreshToken(oauthTokens, oauthCredentials);
		return oauthTokens;
	}

	public Workspace createWorkspace(WorkspaceRequest workspaceRequest, OAuthTokens oauthTokens)
			throws BaseTeamsException
	{
		log.trace(">>createWorkspace()");
		ExternalCollaborationService externalCollaborationService = ExternalCollaborationLookup
				.getExternalCollaborationService(this.serviceName);
		// workspaceRequest must not be null, because its name is read for this log before the
		// service is called.
		log.debug("Creating work space in external collaboration system. Work space name - "
				+ workspaceRequest.getName());
		Workspace workspace = externalCollaborationService.createWorkspace(workspaceRequest, oauthTokens);
		log.trace("<<createWorkspace()");
		return workspace;
	}

	/**
	 * searchString is passed through unchanged; how it is matched is left to the service.
	 */
	public List<CollaborationUser> getCollaborationUsers(String searchString, OAuthTokens oauthTokens)
			throws BaseTeamsException
	{
		log.trace(">>getCollaborationUsers()");
		ExternalCollaborationService externalCollaborationService = ExternalCollaborationLookup
				.getExternalCollaborationService(this.serviceName);
		log.debug("Retrieving external collaboration users. Service Name - " + this.serviceName);
		List<CollaborationUser> collaborationUsers = externalCollaborationService.getCollaborationUsers(searchString,
				oauthTokens);
		log.trace("<<getCollaborationUsers()");
		return collaborationUsers;
	}

	public WorkspaceFileCollection getWorkspaceFiles(Workspace workspace,
			WorkspaceFileCriteria workspaceFileCriteria, OAuthTokens oauthTokens) throws BaseTeamsException
	{
		log.trace(">>getWorkSpaceFiles()");
		ExternalCollaborationService externalCollaborationService = ExternalCollaborationLookup
				.getExternalCollaborationService(this.serviceName);
		// workspace must not be null, because its name is logged first; filtering by the criteria
		// is left to the service.
		log.debug("Getting files from the work space. Work space name - " + workspace.getName());
		WorkspaceFileCollection workspaceFileCollection = externalCollaborationService.getWorkspaceFiles(workspace,
				workspaceFileCriteria, oauthTokens);
		log.trace("<<getWorkSpaceFiles()");
		return workspaceFileCollection;
	}

	public Boolean archiveWorkspace(Workspace workspace, OAuthTokens oauthTokens) throws BaseTeamsException
	{
		log.trace(">>archiveWorkspace()");
		ExternalCollaborationService externalCollaborationService = ExternalCollaborationLookup
				.getExternalCollaborationService(this.serviceName);
		// workspace is dereferenced for its id in this log, so it must not be null.
		log.debug("Archiving workspace with id:" + workspace.getId() + " in the collaboration service:"
				+ this.serviceName);
		Boolean archived = externalCollaborationService.archiveWorkspace(workspace,
				oauthTokens);
		log.trace("<<archiveWorkspace()");
		return archived;
	}

	/**
	 * Forwards the staging area, the list of files, and the workspace; the returned list comes
	 * straight from the service.
	 */
	public List<WorkspaceFileInfo> downloadContents(String stageArea, List<WorkspaceFileData> workspaceFileDataList,
			Workspace workspace, OAuthTokens oauthTokens) throws BaseTeamsException
	{
		log.trace(">>downloadContents()");
		ExternalCollaborationService externalCollaborationService = ExternalCollaborationLookup
				.getExternalCollaborationService(this.serviceName);
		List<WorkspaceFileInfo> workspaceFileInfos = externalCollaborationService.downloadContents(stageArea,
				workspaceFileDataList, workspace, oauthTokens);
		log.trace("<<downloadContents()");
		return workspaceFileInfos;
	}

	/**
	 * Forwards the file contents for upload to the workspace and returns the service's list of
	 * resulting workspace files.
	 */
	public List<WorkspaceFile> uploadContents(List<FileContent> fileContents, Workspace workspace,
			OAuthTokens oauthTokens) throws BaseTeamsException
	{
		log.trace(">>uploadContents()");
		ExternalCollaborationService externalCollaborationService = ExternalCollaborationLookup
				.getExternalCollaborationService(this.serviceName);
		List<WorkspaceFile> workspaceFiles = externalCollaborationService.uploadContents(fileContents, workspace,
				oauthTokens);
		log.trace("<<uploadContents()");
		return workspaceFiles;
	}

}
