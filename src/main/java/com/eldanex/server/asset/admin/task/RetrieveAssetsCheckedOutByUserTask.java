/*
 * Fetches the asset entities checked out by the user of the given session. The whole lookup is
 * delegated to the asset entity storage manager singleton, and the returned array is wrapped in a
 * task result. The task keeps no state of its own, so the session and the request's storage
 * context are its only inputs.
 */
package com.eldanex.server.asset.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * A TeamsTask used to retrieve the Assets checked-out by the current authenticated user.
 */
public final class RetrieveAssetsCheckedOutByUserTask extends TeamsTask<AssetEntity[]>
{
    private static final Log log = LogFactory.getLog(RetrieveAssetsCheckedOutByUserTask.class);

    @Override
    protected TaskResult<AssetEntity[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // The session alone identifies the user, and whatever array the manager returns, including
        // null or empty, is passed on unchanged.
        AssetEntity[] checkedOutAssets = AssetEntityStorageManager.getInstance()
                .retrieveAssetsCheckedOutByUser(session, request.getStorageContext());
        
        // Unlike the transient asset tasks, no result code is set on this result.
        TaskResult<AssetEntity[]> result = new TaskResult<AssetEntity[]>();
        result.setResultObject(checkedOutAssets);

        log.trace("<<executeTask()");

        return result;
    }

    /**
     * Empty because the task takes no parameters that could be checked.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    {
    }

}
