/*
 * Restores deleted versions of assets by chaining two tasks. RetrieveAssetVersionsTask resolves
 * the versions from either a selection context or an identifier list, and UndeleteAssetsTask
 * undeletes the identifiers that retrieval returns. Both subtasks run with the caller's request
 * and session, and the undelete task's result is returned unchanged.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnDeleteAssetVersionsTask extends TeamsTask
{
    /**
     * 
     * Logger
     */
    private static final Log log = LogFactory
        .getLog(UnDeleteAssetVersionsTask.class);
    
    // ================================
    // Members
    // ================================
    private List<AssetIdentifier> _assetIdList;
    /**
     * Each constructor sets one of these two fields and leaves the other null.
     */
    private SelectionContext selectionContext;

    // ================================
    // Constructors
    // ================================    
    public UnDeleteAssetVersionsTask(List<AssetIdentifier> assetIdList)
    {
        this._assetIdList = assetIdList;
    }

    public UnDeleteAssetVersionsTask(SelectionContext selectionContext)
    {
        this.selectionContext = selectionContext;
    }
    
    // ================================
    // Protected methods
    // ================================    
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
        log.debug(">>executeTask()");
        
        // Get the asset identifiers either through a Search or from existing list
        RetrieveAssetVersionsTask retrTask = null;
        // The selection context is used whenever it is present. Otherwise the list is passed on,
        // and it may be null because nothing in this class checks it.
        if(selectionContext != null )
        {
            retrTask = new RetrieveAssetVersionsTask(selectionContext);
        }
        else
        {
            retrTask = new RetrieveAssetVersionsTask(this._assetIdList);
        }
        TaskResult<List<AssetIdentifier>> retrResult = retrTask.execute(request, session);
        
        // Undelete the assets
        UndeleteAssetsTask task = new UndeleteAssetsTask(retrResult.getResultObject());
        // The retrieval's result object, including a null or empty list, is handed straight to the
        // undelete task.
        TaskResult result = task.execute(request, session);
        
        return result;
    }

    /**
     * No checks are made here, so inputs reach the subtasks unvalidated.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) {
    }
}
