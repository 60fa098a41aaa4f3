/*
 * Copies the content of several assets into a managed directory's folder and then marks that
 * directory as staged. The directory is resolved through RetrieveManagedDirectoryTask and its path
 * is checked before use. One AssetContentLoadRequest pointing at that folder is shared by a
 * RetrieveAssetContentTask run for each asset. After every load, ContentStagedTask runs for the
 * directory. The result is TRUE when the directory exists and all loads complete, and FALSE when
 * no directory is found; exceptions from the sub-tasks propagate.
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

/**
 * 
 * Stages the content of the given assets into the given managed directory.
 * 
 * 
 */
public class StageAssetTask extends TeamsTask {

    /**
     * With the two-argument constructor these defaults apply: master content is loaded and
     * supporting content is not.
     */
    List<AssetIdentifier> _listAssetIdentifier = null;
    TeamsIdentifier _managedDirectoryId = null;
    boolean _loadMasterContent = true;
    boolean _loadSuportingContent = false;

    public StageAssetTask(List<AssetIdentifier> listAssetIdentifier, TeamsIdentifier managedDirectoryId) {

        _listAssetIdentifier = listAssetIdentifier;
        _managedDirectoryId = managedDirectoryId;
    }

    public StageAssetTask(List<AssetIdentifier> listAssetIdentifier, TeamsIdentifier managedDirectoryId, boolean loadMasterContent, boolean loadSuportingContent) {

        _listAssetIdentifier = listAssetIdentifier;
        _managedDirectoryId = managedDirectoryId;
        _loadMasterContent = loadMasterContent;
        _loadSuportingContent = loadSuportingContent;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        TaskResult result = new TaskResult();

        RetrieveManagedDirectoryTask retrieveManagedDirectoryTask = new RetrieveManagedDirectoryTask(_managedDirectoryId);

        // The sub-task runs with the same request and session, so it sees the same user and
        // storage context.
        TaskResult<ManagedDirectory> retrieveManagedDirectoryTaskResult = retrieveManagedDirectoryTask.execute(request, session);

        ManagedDirectory managedDirectory = retrieveManagedDirectoryTaskResult.getResultObject();

        if (managedDirectory != null) {

        		File desitinationDirectory = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(managedDirectory.getFullyQualifiedPath()));

            // A single load request and a single ContentDataRequest are shared by every asset, so
            // all assets go into the same folder with the same master and supporting flags.
            AssetContentLoadRequest assetContentLoadRequest = new AssetContentLoadRequest();
            assetContentLoadRequest.setLoadMasterContent(_loadMasterContent);
            assetContentLoadRequest.setLoadAllSupportingContent(_loadSuportingContent);
            assetContentLoadRequest.setDestinationDirectory(desitinationDirectory);
          

            ContentDataRequest contentDataRequest = new ContentDataRequest();

            // An empty list loads nothing, but the directory is still marked staged below.
            for (AssetIdentifier assetId : _listAssetIdentifier) {

                // Each asset's content is written into the destination directory.
                new RetrieveAssetContentTask(assetId, assetContentLoadRequest, contentDataRequest).execute(request, session);

            }

           // This runs only after every asset load has returned; if any load throws, the loop
           // stops and the directory is not marked staged.
           ContentStagedTask contentStagedTask =  new ContentStagedTask(_managedDirectoryId);
           contentStagedTask.execute(request, session);
            
            result.setResultObject(Boolean.TRUE);
        } else {
            result.setResultObject(Boolean.FALSE);
        }

        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    }

 

}
