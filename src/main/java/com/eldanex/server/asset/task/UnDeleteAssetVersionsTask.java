/*
 * Undeletes the versions of a set of assets, given either as an id list or as a selection context,
 * by chaining two tasks. RetrieveAssetVersionsTask expands the input into version ids, and
 * UndeleteAssetsTask undeletes them. The second task's result is returned unchanged, and parameter
 * checking is left to those two tasks.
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
    private static final Log log = LogFactory.getLog(UnDeleteAssetVersionsTask.class);

    private List<AssetIdentifier> _assetIdList;
    private SelectionContext selectionContext;

    public UnDeleteAssetVersionsTask(List<AssetIdentifier> assetIdList)
    {
        super();
        _assetIdList = assetIdList;
    }
    
    public UnDeleteAssetVersionsTask(SelectionContext selectionContext)
    {
        this.selectionContext = selectionContext;
    }

    
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.debug(">>executeTask()");

        // retrieve versions of assets
        RetrieveAssetVersionsTask retrTask = null;
        
        // A non-null selection context takes precedence. Otherwise the id list is passed on as
        // given.
        if (selectionContext != null)
        {
            retrTask = new RetrieveAssetVersionsTask(selectionContext);
        }
        else
        {
            retrTask = new RetrieveAssetVersionsTask(_assetIdList);
        }
        
        TaskResult<List<AssetIdentifier>> retrResult = retrTask.execute(request, session);

        // perform undeletion
        UndeleteAssetsTask task = new UndeleteAssetsTask(retrResult
                .getResultObject());
        // System administrators may undelete assets locked by other users. For everyone else,
        // UndeleteAssetsTask's own locking rule applies.
        if (session.isSystemAdministrator())
        {
            task.setAllowOperationsOnAssetsLockedByOtherUsers(true);
        }

        TaskResult result = task.execute(request, session);
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session)
    {
        // no validation provided; the contained tasks should perform checking
        // of parameters

    }

}
