/*
 * Records workspace files as uploaded by pairing each incoming WorkspaceFileData with a stored
 * asset of the same name. executeTask first loads the assets for the given identifiers through
 * RetrieveAssetsAndDataTask, and getAssets turns them into a map from asset name to asset entity.
 * Each file data whose name matches an asset becomes a WorkspaceFileEntity wrapping a
 * WorkspaceFile marked UPLOADED, carrying the asset's id, the file and version ids and the asset's
 * original asset id. File data with no matching name are skipped, storage is called only when at
 * least one entity was built, and the task result carries no object.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collaboration.FileUploadStatus;
import com.weldero.collaboration.WorkspaceFile;
import com.weldero.collaboration.WorkspaceFileData;
import com.weldero.server.collaboration.entity.CollaborationStorageManager;
import com.weldero.server.collaboration.entity.WorkspaceFileEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents task implementation for save workspace files.
 */
public class SaveWorkspaceFilesTask extends TeamsTask<Void>
{
    private static final Log log = LogFactory.getLog(SaveWorkspaceFilesTask.class);

    /**
     * The three fields are set by the constructor; validateRequestAndParameters rejects the task
     * when any of them is null.
     */
    private String workspaceId;
    private List<WorkspaceFileData> workspaceFileDataList;
    private List<AssetIdentifier> assetIds;

    /**
     * Constructor to create new instance of SaveWorkspaceFilesTask.
     *
     * @param workspaceId
     *         Identifier of the Workspace
     * @param workspaceFileDataList
     *         List of WorkspaceFileData
     * @param assetIds
     *         List of Asset Identifiers
     */
    public SaveWorkspaceFilesTask(String workspaceId, List<WorkspaceFileData> workspaceFileDataList, List<AssetIdentifier> assetIds)
    {
        super();
        this.workspaceId = workspaceId;
        this.workspaceFileDataList = workspaceFileDataList;
        this.assetIds = assetIds;
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("workspaceId", workspaceId);
        super.assertParameterNotNull("workspaceFileDataList", workspaceFileDataList);
        super.assertParameterNotNull("assetIds", assetIds);
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (log.isTraceEnabled()) {
            log.trace(">>executeTask()");
        }
        // Get Assets for given asset ids.
        Map<String, AssetEntity> assetsMap = getAssets(assetIds.toArray(new AssetIdentifier[0]), request, session);

        List<WorkspaceFileEntity> workspaceFileEntities = new ArrayList<WorkspaceFileEntity>();
        if (workspaceFileDataList != null) {
            for (WorkspaceFileData workspaceFileData : workspaceFileDataList) {
            	// The pairing is by name only: file data named "report.docx" pairs with the asset
            	// whose getName() is "report.docx", and a name with no such asset is dropped
            	// without error.
            	AssetEntity assetEntity = assetsMap.get(workspaceFileData.getName());
            	if (assetEntity != null) {
            		WorkspaceFile workspaceFile = new WorkspaceFile();
            		workspaceFile.setWorkspaceId(workspaceId);
            		// The WorkspaceFile keeps the asset's own id while the entity below stores the
            		// asset's original asset id, so both ids of the asset are recorded.
            		workspaceFile.setAssetId(assetEntity.getAsset().getAssetId());
            		workspaceFile.setFileId(workspaceFileData.getFileId());
            		// Every file saved by this task gets the UPLOADED status; no other status is
            		// set here.
            		workspaceFile.setFileUploadStatus(FileUploadStatus.UPLOADED);
            		workspaceFile.setVersionId(workspaceFileData.getVersionId());
            		
            		WorkspaceFileEntity workspaceFileEntity = new WorkspaceFileEntity();            		
            		workspaceFileEntity.setWorkspaceId(workspaceId);
                	workspaceFileEntity.setOriginalAssetId(assetEntity.getAsset().getOriginalAssetId());
    	            workspaceFileEntity.setFileId(workspaceFileData.getFileId());
    	            workspaceFileEntity.setWorkspaceFile(workspaceFile);
    	            
    	            workspaceFileEntities.add(workspaceFileEntity);
            	}        	
            }
        }
        
        // Skipping the call on an empty list means nothing is written when no file name matched an
        // asset.
        if (workspaceFileEntities.size() > 0) {
        	CollaborationStorageManager.getInstance().saveOrUpdateWorkspaceFiles(workspaceFileEntities, request.getStorageContext());
        }
        

        if (log.isDebugEnabled()) {
            log.debug("Saved the workspace files");
        }
        TaskResult<Void> taskResult = new TaskResult<>();

        if (log.isTraceEnabled()) {
            log.trace("<<executeTask()");
        }
        return taskResult;
    }

    /**
     * This method is used to return assets for given asset ids.
     *
     * @param assetIdentifiers
     *         Identifiers of the Assets
     * @param taskRequest
     *         Task request object
     * @param securitySession
     *         Security session object
     * @return Assets
     * @throws BaseTeamsException
     *         If there is any failure.
     */
    private Map<String, AssetEntity> getAssets(AssetIdentifier[] assetIdentifiers, TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException
    {
        // Runs another task inline with the same request and session using a default
        // AssetDataLoadRequest; a BaseTeamsException it throws propagates out of this task.
        RetrieveAssetsAndDataTask retrieveAssetsAndDataTask = new RetrieveAssetsAndDataTask(assetIdentifiers, new AssetDataLoadRequest());
        AssetEntity[] assetEntities = retrieveAssetsAndDataTask.execute(taskRequest, securitySession).getResultObject();
        
        Map<String, AssetEntity> assetsMap = new HashMap<String, AssetEntity>();
        // A null or empty array yields an empty map, which makes executeTask save nothing.
        if (assetEntities != null && assetEntities.length > 0) {
        	for (AssetEntity assetEntity : assetEntities) {
            	Asset asset = assetEntity.getAsset();
            	if (asset != null) {
            		// Keyed by asset name, so if two assets share a name the later one in the
            		// array replaces the earlier; entities whose getAsset() is null are left out.
            		assetsMap.put(asset.getName(), assetEntity);
            	}
            }
        }
        
        return assetsMap;
    }
}
