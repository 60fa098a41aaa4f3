/*
 * Uploads file contents to a workspace on an external collaboration tool and stores a record for
 * each file the tool reports back. executeTask uses CollaborationUtils to resolve the tool's
 * service name, the session user's OAuth tokens and the workspace, and passes them with the
 * contents to an ExternalCollaborationDelegate. It then asks asset storage for the original asset
 * id of each given asset identifier and attaches it to the matching returned WorkspaceFile before
 * saving them all. The task result carries no object.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collaboration.FileContent;
import com.weldero.collaboration.Workspace;
import com.weldero.collaboration.WorkspaceFile;
import com.weldero.oauth2.OAuthTokens;
import com.weldero.server.collaboration.ExternalCollaborationDelegate;
import com.weldero.server.collaboration.entity.CollaborationStorageManager;
import com.weldero.server.collaboration.entity.WorkspaceFileEntity;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents task implementation for add/upload content to workspace.
 */
public class UploadContentToWorkspaceTask extends TeamsTask<Void> {
	
	private static final Log log = LogFactory.getLog(UploadContentToWorkspaceTask.class);

	private Long toolId;
	private String workspaceId;
	private List<FileContent> fileContents;
	private List<AssetIdentifier> assetIds;
	
	/**
	 * Constructor to create new instance of UploadContentToWorkspaceTask.
	 * 
	 * @param toolId
	 * 			Identifier of the ExternalCollaborationTool
	 * @param workspaceId
	 * 			Identifier of the Workspace
	 * @param fileContents
	 * 			List of FileContents
	 * @param assetIds
	 * 			List of Asset Identifiers
	 */
	public UploadContentToWorkspaceTask(Long toolId, String workspaceId, List<FileContent> fileContents, List<AssetIdentifier> assetIds) {
		super();
		this.toolId = toolId;
		this.workspaceId = workspaceId;
		this.fileContents = fileContents;
		this.assetIds = assetIds;
	}
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("toolId", toolId);
		super.assertParameterNotNull("workspaceId", workspaceId);
		super.assertParameterNotNull("fileContents", fileContents);
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		if (log.isTraceEnabled()) {
			log.trace(">>executeTask()");	
		}
		
		String serviceName = CollaborationUtils.getServiceName(toolId, request);
		OAuthTokens oauthTokens = CollaborationUtils.getOauthTokens(toolId, session.getUserId(), request);
		Workspace workspace = CollaborationUtils.getWorkSpaceById(workspaceId, request);
		if (log.isDebugEnabled()) {
			log.debug("Uploading content into workspace. Workspace id - " + workspaceId);
		}
		ExternalCollaborationDelegate externalCollaborationDelegate = new ExternalCollaborationDelegate(serviceName);		
		// The external upload happens before any local write, so if the delegate throws, nothing
		// is saved locally.
		List<WorkspaceFile> workspaceFiles = externalCollaborationDelegate.uploadContents(fileContents, workspace, oauthTokens);
		
		// Identifiers are turned into their string form because the original-id lookup takes
		// strings.
		List<String> assetIdList = new ArrayList<String>();
		for (AssetIdentifier assetIdentifier : assetIds) {
			assetIdList.add(assetIdentifier.asString());
		}
		
		// Each returned row holds an asset id at index 0 and its original asset id, a
		// TeamsIdentifier, at index 1; a row ["a1", o1] becomes the map entry a1 -> o1.
		List<Object[]> resultObjects = AssetEntityStorageManager.getInstance().getOriginalAssetIds(assetIdList, request.getStorageContext());
		Map<AssetIdentifier, TeamsIdentifier> assetIdToOriginalAssetIdMap = new HashMap<AssetIdentifier, TeamsIdentifier>();
		if (resultObjects != null) {
			for (Object[] resultObject : resultObjects) {
				// The key is rebuilt as an AssetIdentifier so that WorkspaceFile.getAssetId() can
				// be used for the lookup below.
				assetIdToOriginalAssetIdMap.put(new AssetIdentifier(resultObject[0].toString()), (TeamsIdentifier)resultObject[1]);			
			}
		}
		
		List<WorkspaceFileEntity> workspaceFileEntities = new ArrayList<WorkspaceFileEntity>();
		if (workspaceFiles != null) {
			if (log.isDebugEnabled()) {
				log.debug("Saving workspace files.");
			}
			for (WorkspaceFile workspaceFile : workspaceFiles) {
				WorkspaceFileEntity workspaceFileEntity = new WorkspaceFileEntity();
				workspaceFileEntity.setFileId(workspaceFile.getFileId());
				workspaceFileEntity.setWorkspaceId(workspaceId);
				// A returned file whose asset id has no row in the lookup gets a null original
				// asset id and is still saved.
				workspaceFileEntity.setOriginalAssetId(assetIdToOriginalAssetIdMap.get(workspaceFile.getAssetId()));
				workspaceFileEntity.setWorkspaceFile(workspaceFile);
				workspaceFileEntities.add(workspaceFileEntity);
			}
				
			// Runs only when the delegate returned a list; an empty list still reaches storage as
			// an empty save.
			CollaborationStorageManager.getInstance().saveOrUpdateWorkspaceFiles(workspaceFileEntities, request.getStorageContext());
		}
		
		TaskResult<Void> taskResult = new TaskResult<Void>();
		if (log.isTraceEnabled()) {
			log.trace("<<executeTask()");	
		}
		return taskResult;
	}
}
