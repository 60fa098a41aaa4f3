package com.weldero.server.collaboration.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collaboration.ApprovalType;
import com.weldero.collaboration.GroupedWorkspaceFiles;
import com.weldero.collaboration.Workspace;
import com.weldero.collaboration.WorkspaceFile;
import com.weldero.collaboration.WorkspaceFileCollection;
import com.weldero.collaboration.WorkspaceFileCriteria;
import com.weldero.collaboration.WorkspaceFileData;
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
 * Task that returns grouped list of workspace files.
 */
public class RetrieveGroupedWorkspaceFilesTask extends
		TeamsTask<GroupedWorkspaceFiles> {

	/** Logger */
	private static final Log log = LogFactory.getLog(RetrieveGroupedWorkspaceFilesTask.class);
	
	/** Collaboration Tool Id */
    private Long toolId;
    
    /** Work space Id */
    private String  workspaceId;

    /** Approval Type */
    private ApprovalType approvalType;
    /**
     * Create Task
     *
     * @param toolId tool id
     */
    public RetrieveGroupedWorkspaceFilesTask(Long toolId, String workspaceId, ApprovalType approvalType) {

         this.toolId = toolId;
         this.workspaceId = workspaceId;
         this.approvalType = approvalType;
    }
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		super.assertParameterNotNull("toolId", toolId);
		super.assertParameterNotNull("workspaceId", workspaceId);
	}

	@Override
	protected TaskResult<GroupedWorkspaceFiles> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>executeTask()");
		// Service name, user tokens and the stored workspace are all resolved before the external
		// call, which needs all three.
		String serviceName = CollaborationUtils.getServiceName(toolId, request);
		OAuthTokens oauthTokens = CollaborationUtils.getOauthTokens(toolId, session.getUserId(), request);
		Workspace workSpace = CollaborationUtils.getWorkSpaceById(workspaceId, request);
		WorkspaceFileCriteria workspaceFileCriteria = null;
		// A null approval type sends a null criteria, so the external service returns files
		// without that filter.
		if (approvalType != null) {
			workspaceFileCriteria = new WorkspaceFileCriteria();
			workspaceFileCriteria.setApprovalType(approvalType);
		}
		ExternalCollaborationDelegate externalCollaborationDelegate = new ExternalCollaborationDelegate(serviceName);
		WorkspaceFileCollection workspaceFileDataCollection = externalCollaborationDelegate.getWorkspaceFiles(workSpace, workspaceFileCriteria, oauthTokens);
		
		
		List<WorkspaceFileEntity> workSpaceFileEntities = CollaborationStorageManager.getInstance().getWorkspaceFiles(workspaceId, request.getStorageContext());
		
		/*List holding the original asset ids of files which have a new version in the external service*/
		List<TeamsIdentifier> originalAssetIds	= new ArrayList<TeamsIdentifier>();
		
		/*Map having fileId as key and corresponding WorkspaceFileEntity as value for easy lookup*/
		Map<String,WorkspaceFileEntity> workSpaceFilesMap = new HashMap<String,WorkspaceFileEntity>();
		if (workSpaceFileEntities != null) {
			for (WorkspaceFileEntity workSpaceFileEntity : workSpaceFileEntities) {
				// Keyed by external file id; a repeated file id keeps only the last entity.
				workSpaceFilesMap.put(workSpaceFileEntity.getFileId(),workSpaceFileEntity);
			}
		}
		
		List<WorkspaceFileData> newFileList = new ArrayList<WorkspaceFileData>();
		List<WorkspaceFileData> newVersionFileList = new ArrayList<WorkspaceFileData>();
		Map<String, String> ignoredVersionsMap = new HashMap<String, String>();
		
		/* Map to maintain a relation between original Asset and the version recieved from external application */
		/* This will be used to update the ignored versions */
		Map<TeamsIdentifier, WorkspaceFileData> versionsMap = new HashMap<TeamsIdentifier, WorkspaceFileData>();
		
		if (workspaceFileDataCollection != null && workspaceFileDataCollection.getWorkspaceFileDataList() !=null) {
		   /*
			* Populates the workspace files in newFileList and newVersionFileList
			*/
			for (WorkspaceFileData workspaceFileData : workspaceFileDataCollection.getWorkspaceFileDataList()) {
				
				WorkspaceFileEntity workSpaceFileEntity = workSpaceFilesMap.get(workspaceFileData.getFileId());
				// A file unknown to the store counts as new; a known file counts as a new version
				// only when its stored version id is non-null and differs, ignoring case.
				if (workSpaceFileEntity != null) {
					WorkspaceFile workspaceFile = workSpaceFileEntity.getWorkspaceFile();
					if (workspaceFile.getVersionId() != null  &&
							/*Comparing version information received from External Service  with 
							 *versionId inside WorkspaceFile entities in DB */
							!workspaceFile.getVersionId().equalsIgnoreCase(workspaceFileData.getVersionId())) {
						newVersionFileList.add(workspaceFileData);
						originalAssetIds.add(workSpaceFileEntity.getOriginalAssetId());
						versionsMap.put(workSpaceFileEntity.getOriginalAssetId(), workspaceFileData);
					}
			   } else {
				   //Add New values to the list
					newFileList.add(workspaceFileData);
			   }
			}
		}
		
		/* Retrieve the latest VersionAssetIds along with corresponding original asset ids*/
		if (originalAssetIds != null && originalAssetIds.size() > 0) {
			// Each row pairs a latest version asset id (as text) with its original asset id; the
			// map is keyed by the version id.
			List<Object[]> result = AssetEntityStorageManager.getInstance().getAllVersionAssetIds(originalAssetIds, true, request.getStorageContext());
			Map<AssetIdentifier, TeamsIdentifier> assetIdsMap = new HashMap<AssetIdentifier, TeamsIdentifier>();
			if (result != null) {
				for (Object[] object : result) {					
					AssetIdentifier assetId = new AssetIdentifier(object[0].toString());
					assetIdsMap.put(assetId, (TeamsIdentifier)object[1]);
				}
			}
			
				if (assetIdsMap != null && assetIdsMap.size() > 0) {				
				List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>(assetIdsMap.keySet());
					/* Retriving all the asset details and verifying if the user has permissions for those assets*/					
					RetrieveAssetsTask task = new RetrieveAssetsTask(new ArrayList(assetIds));
					// Runs with the caller's session, so assets the user cannot see are not
					// returned and are handled as NO_PERMISSIONS below.
					TaskResult<AssetEntity[]> assetResult = task.execute(request, session);
					/*List holding the ids of the retrieved assets*/
					List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
					if (assetResult != null && assetResult.getResultObject() != null && assetResult.getResultObject().length > 0) {
					
						for (AssetEntity assetEntity : assetResult.getResultObject()) {
							if (assetEntity != null) {
							Asset asset = assetEntity.getAsset();
							/* If the asset is deleted or sel_deleted, the subsequent versions for that asset
							 * cannot be added, hence we ignore those assets
							 */
							if ("DELETED".equals(asset.getContentState()) || "SEL_DEL".equals(asset.getContentState()) ) {
								// An ignored asset is still added to assetIdList and given to its
								// file data, so it also appears in the new-version list.
								ignoredVersionsMap.put(asset.getAssetId().asString(), "DELETED");
							} else if(asset.isLocked() && !session.getUserId().equals(asset.getAssetLockStateUserId())) {
								/* If the asset is locked by some other user, then we cannot add subsequent versions.
								 * Hence this asset version is ignored.
								 */
								ignoredVersionsMap.put(asset.getAssetId().asString(), "LOCKED");
							} else if(!session.isSystemAdministrator() && asset.getAccessControlDescriptor() != null) {
								// Non-administrators need both content edit and metadata edit
								// permission; lacking either marks the version as ignored.
								if (!(asset.getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.ContentEditPermission")
										&& asset.getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.MetaDataEditPermission")
										)) {
									ignoredVersionsMap.put(asset.getAssetId().asString(), "NO_PERMISSIONS");
								}
							}
							assetIdList.add(asset.getAssetId());
							/* Populating assetIds for the retrieved Workspace files*/
							WorkspaceFileData workspaceFileData = versionsMap.get(asset.getOriginalAssetId());
							workspaceFileData.setAssetId(asset.getAssetId());
						}
					}
				}
					/*Removing the retrieved assets; the remaining assetIds could not be retrieved
					 * and are treated as having no permissions*/
					assetIds.removeAll(assetIdList);
					// Assets asked for but not returned still get their id set on the matching
					// file data, besides being flagged NO_PERMISSIONS.
					if (assetIds != null && assetIds.size() > 0) {
						for (AssetIdentifier assetIdentifier : assetIds) {
							ignoredVersionsMap.put(assetIdentifier.asString(), "NO_PERMISSIONS");
							/*Fetching original assetId and setting this assetId in to WorkspaceFileData object*/
							TeamsIdentifier originalAssetId = assetIdsMap.get(assetIdentifier);
							if (originalAssetId != null) {
								WorkspaceFileData workspaceFileData = versionsMap.get(originalAssetId);
								if (workspaceFileData != null) {
									workspaceFileData.setAssetId(assetIdentifier);
								}
							}
						}
					}
				
				}
			
		}
		
		GroupedWorkspaceFiles groupedWorkSpaceFiles = new GroupedWorkspaceFiles();
		groupedWorkSpaceFiles.setNewFileList(newFileList);
		groupedWorkSpaceFiles.setNewVersionFileList(newVersionFileList);
		// The map is set only when non-empty, so with nothing ignored the result's
		// ignored-versions map is left unset.
		if(ignoredVersionsMap.size() >0) {
			groupedWorkSpaceFiles.setIgnoredVersionsMap(ignoredVersionsMap);
		}
		
		log.debug("Retrieved files from the workspace and grouped");
		TaskResult<GroupedWorkspaceFiles> taskResult = new TaskResult<GroupedWorkspaceFiles>();
		taskResult.setResultObject(groupedWorkSpaceFiles);
		log.trace("<<executeTask()");
		return taskResult;
	}

}
