/*
 * Copies the content of a list of assets into a managed directory and then marks that directory as
 * staged. The task looks up the directory by id, builds one content load request that points at
 * the directory's path, and runs a content retrieval task for each asset with the same request and
 * session. Marking the directory as staged runs after the loop, so it depends on every retrieval
 * finishing without an exception.
 */
package com.eldanex.server.manageddirectory.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.AssetContentLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetContentTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;
import java.util.List;

public class StageAssetTask extends TeamsTask {

    List<AssetIdentifier> _listAssetIdentifier = null;
    TeamsIdentifier _managedDirectoryId = null;

    /**
     * With the two-argument constructor these defaults apply, so master content is loaded and
     * supporting content is not.
     */
    boolean _loadMasterContent = true;
    boolean _loadSuportingContent = false;

    public StageAssetTask(List<AssetIdentifier> listAssetIdentifier, TeamsIdentifier managedDirectoryId) {
        this._listAssetIdentifier = listAssetIdentifier;
        this._managedDirectoryId = managedDirectoryId;

    }

    public StageAssetTask(List<AssetIdentifier> listAssetIdentifier, TeamsIdentifier managedDirectoryId, boolean loadMasterContent, boolean loadSuportingContent) {
        this._listAssetIdentifier = listAssetIdentifier;
        this._managedDirectoryId = managedDirectoryId;  
        this._loadMasterContent = loadMasterContent;
        this._loadSuportingContent = loadSuportingContent;

    }

    /**
     * @param request TaskRequest
     * @param session SecuritySession
     * @return result
     * @throws BaseTeamsException
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        RetrieveManagedDirectoryTask retrieveManagedDirectoryTask = new RetrieveManagedDirectoryTask(this._managedDirectoryId);
        TaskResult<ManagedDirectory> retrieveManagedDirectoryTaskResult = retrieveManagedDirectoryTask.execute(request, session);
        ManagedDirectory managedDirectory = retrieveManagedDirectoryTaskResult.getResultObject();
        // The directory's fully qualified path is passed through
        // FilenameConflictUtils.verifyFilePathForDataTraversal before it becomes the destination
        // for every asset.
        File desitinationDirectory = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(managedDirectory.getFullyQualifiedPath()));


        // Step 1 - Build the content load request and a content task for each asset
        AssetContentLoadRequest assetContentLoadRequest = new AssetContentLoadRequest();
        assetContentLoadRequest.setLoadMasterContent(_loadMasterContent);
        assetContentLoadRequest.setLoadAllSupportingContent( _loadSuportingContent);
        assetContentLoadRequest.setDestinationDirectory(desitinationDirectory);

        // The load request above and this data request are each built once and shared by all the
        // per-asset tasks in the loop.
        ContentDataRequest contentDataRequest = new ContentDataRequest();

        // For an empty list no content is retrieved, but the directory is still marked as staged
        // and TRUE is returned.
        for(AssetIdentifier assetId : this._listAssetIdentifier ){
            // Each content task is constructed and executed here.
            new RetrieveAssetContentTask(assetId, assetContentLoadRequest, contentDataRequest).execute(request, session);
        }

        // Step 2 - Update the staging content to be true..
        ContentStagedTask contentStagedTask = new ContentStagedTask(this._managedDirectoryId);
        // This runs only if no retrieval threw, because an exception inside the loop ends the
        // method before this point.
        contentStagedTask.execute(request, session);


        // The result object is always Boolean.TRUE, so callers learn of a failure only through the
        // thrown BaseTeamsException.
        TaskResult result = new TaskResult();
        result.setResultObject(Boolean.TRUE);

        return result;
    }

    /**
     * @param request task request
     * @param session securities session
     * @throws BaseTeamsException
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

    }
}
