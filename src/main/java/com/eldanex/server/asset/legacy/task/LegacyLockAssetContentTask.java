package com.eldanex.server.asset.legacy.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.legacy.util.LockUtil;
import com.eldanex.server.asset.task.LockAssetContentTask;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.xdr.StatMsg;

/**
 * Provided to meet the Legacy Agent's requirement for locking the content of
 * an asset.
 * 
 * The asset is locked first and then its content. Upon locking the asset
 * content, the asset itself is unlocked again if it was unlocked when we
 * started.
 * 
 * We build a StatMsg related to the task - either success, failure, or
 * otherwise - and return that as the result. A 'success' state is indicated by
 * a result object of null
 * 
 */
public final class LegacyLockAssetContentTask extends TeamsTask
{
    private static final Log log = LogFactory
            .getLog(LegacyLockAssetContentTask.class);

    private String _assetId;

    /**
     * Construct the instance for the given asset
     */
    public LegacyLockAssetContentTask(String assetId)
    {
        setAssetId(assetId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session)
    {
        // nothing to validate.
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>executeTask()");

        AssetIdentifier id = new AssetIdentifier(_assetId);

        TaskResult result = new TaskResult();
        StatMsg stat = null;

        // do the data load first

        RetrieveAssetTask rat = new RetrieveAssetTask(id);
        result = rat.execute(request, session);

        if (result.isResultSuccessful() == false)
        {
            // asset didn't load - nothing to do here.
            String msg = new StringBuffer("Asset ").append(id).append(
                    " was not found.").toString();
            log.info(msg);

            // Severity 5 marks the asset as not found, for the legacy caller.
            stat = new StatMsg(msg, 5);
            result.getResultDetails().setResultCode(2);
            result.setResultObject(stat);
            return result;
        }

        AssetEntity toLock = (AssetEntity) result.getResultObject();

        log.debug("asset loaded.");

        // save the original state
        boolean needsUnlock = !toLock.getAsset().isLocked();

        // first lock the asset itself
        stat = LockUtil.lockAsset(toLock, request, session);

        // If the asset cannot be locked, the content is never attempted and no unlock is needed.
        if (stat != null)
        {
            // a locking failure of any kind is fatal
            log.info("Lock failed.");

            result.getResultDetails().setResultCode(2);
            result.setResultObject(stat);
            return result;
        }

        // we got to lock the asset, now lock the content,
        LockAssetContentTask coreTask = new LockAssetContentTask(toLock
                .asArray());
        // Unlike the asset-and-content task, no ignore-errors options are added here, so errors
        // follow the request's own bulk handling.
        TaskResult res = coreTask.execute(request, session);

        // see what happened
        stat = LockUtil.buildStatMsgFromLockResult(res);

        // restore the original unlocked state of the asset
        if (needsUnlock)
        {
            // The asset is unlocked whether or not the content lock succeeded, as long as it
            // started out unlocked.
            StatMsg unlockRet = LockUtil.unlockAsset(toLock, request, session);

            // When the unlock fails, code 2 is set but the content lock StatMsg, which may be
            // null, is what gets returned.
            if (unlockRet != null)
            {
                log.debug("Unlock failed");
                result.getResultDetails().setResultCode(2);
                result.setResultObject(stat);
                return result;
            }
        }

        // Null here means success for the legacy caller.
        result.setResultObject(stat);

        log.debug("<<executeTask()");

        return result;
    }

    /**
     * @param assetId
     *                The assetId to set.
     */
    public void setAssetId(String assetId)
    {
        _assetId = assetId;
    }

}
