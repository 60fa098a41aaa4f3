package com.weldero.collaboration;

import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.oauth2.OAuthCredentials;
import com.weldero.oauth2.OAuthTokens;

import java.util.List;

/**
 * An external collaboration tool (e.g. Hightail): OAuth tokens, workspaces, their users and files.
 * A registered tool names a class implementing this.
 */
public interface ExternalCollaborationService {

	/** Exchanges an authorisation code for tokens. */
	OAuthTokens generateToken(String code, OAuthCredentials oauthCredentials) throws BaseTeamsException;

	/** Whether the tokens are still accepted by the tool. */
	boolean validateToken(OAuthTokens oauthTokens) throws BaseTeamsException;

	/** New tokens from the refresh token. */
	OAuthTokens refreshToken(OAuthTokens oauthToken, OAuthCredentials oauthCredentials) throws BaseTeamsException;

	/** Creates a workspace in the tool. */
	Workspace createWorkspace(WorkspaceRequest workspaceRequest, OAuthTokens oauthTokens) throws BaseTeamsException;

	/** Uploads the files into the workspace. */
	List<WorkspaceFile> uploadContents(List<FileContent> fileContents, Workspace workspace, OAuthTokens oauthTokens) throws BaseTeamsException;

	/** Downloads the workspace files into the stage area. */
	List<WorkspaceFileInfo> downloadContents(String stageArea, List<WorkspaceFileData> workspaceFileDataList, Workspace workspace, OAuthTokens oauthTokens)
			throws BaseTeamsException;

	/** The workspace files matching the criteria. */
	WorkspaceFileCollection getWorkspaceFiles(Workspace workspace, WorkspaceFileCriteria workspaceFileCriteria, OAuthTokens oauthTokens) throws BaseTeamsException;

	/** The tool's users matching the criteria. */
	List<CollaborationUser> getCollaborationUsers(String criteria, OAuthTokens oauthTokens) throws BaseTeamsException;

	/** Archives the workspace; true when done. */
	Boolean archiveWorkspace(Workspace workspace, OAuthTokens oauthTokens) throws BaseTeamsException;
}
