/*
 * Answers whether one asset is selectively deleted. The constructor captures the asset identifier,
 * and executeTask passes it with the session and the request's storage context to the
 * AssetEntityStorageManager singleton, then wraps the returned boolean in a TaskResult.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IsAssetSelectiveDeletedTask  extends TeamsTask
{

    private static final Log log = LogFactory.getLog(IsAssetSelectiveDeletedTask.class);
    private AssetIdentifier _assetID = null;

    public IsAssetSelectiveDeletedTask(AssetIdentifier assetID)
    {
        _assetID = assetID;
    }


    /**
     * Accepts every request and session, so nothing is checked before executeTask runs.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) {

    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // The storage context is read from the request on each run rather than stored with the
        // identifier.
        boolean isDeleted = AssetEntityStorageManager.getInstance().isAssetSelectiveDeleted(_assetID, session, request.getStorageContext());
        TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
        taskResult.setResultObject(isDeleted);
        return taskResult;
    }
}
