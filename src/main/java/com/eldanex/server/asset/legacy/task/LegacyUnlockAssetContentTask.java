/*
 * Unlocks an asset's content and takes an asset lock for the duration of the operation when the
 * asset is not already locked. A lock that already exists must belong to the session's user unless
 * that user is a system administrator. A lock this task takes itself is released after the content
 * unlock, even when that unlock failed. The outcome is reported as a StatMsg in the result object
 * of the TaskResult returned by RetrieveAssetTask.
 */
package com.eldanex.server.asset.legacy.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.legacy.util.LockUtil;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.asset.task.UnlockAssetContentTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.xdr.StatMsg;

/**
 * Unlocks the content of an asset, locking the asset around the operation
 * when it is not already locked.
 */
public final class LegacyUnlockAssetContentTask extends
        TeamsTask {

    private static final Log log = LogFactory
            .getLog(LegacyUnlockAssetContentTask.class);

    /**
     * Read once per executeTask run, so calling setAssetId between runs changes which asset later
     * runs act on.
     */
    private String _assetId;

    public LegacyUnlockAssetContentTask(String id) {
        setAssetId(id);
    }

    protected TaskResult executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.debug(">>executeTask()");
        AssetIdentifier assetId = new AssetIdentifier(_assetId);

        TaskResult result = new TaskResult();
        StatMsg statMsg = null;

        RetrieveAssetTask retrieveTask = new RetrieveAssetTask(assetId);
        result = retrieveTask.execute(request, session);
        if (!result.isResultSuccessful()) {
            String msg = new StringBuffer("Asset ").append(assetId).append(
                    " was not found.").toString();
            log.info(msg);
            statMsg = new StatMsg(msg, 5);
            result.getResultDetails().setResultCode(2);
            result.setResultObject(statMsg);
            return result;
        }
        AssetEntity asset = (AssetEntity) result.getResultObject();
        log.debug("asset loaded.");

        // Records whether this task takes the lock itself, so it releases only a lock it acquired.
        // A lock that was already held before the call is left in place.
        boolean needsUnlock = !asset.getAsset().isLocked(); // asset is locked here
                                                            // only for this operation
        if (asset.getAsset().isLocked()) {
            if (!session.isSystemAdministrator()) {
                // System administrator can override a lock.
                statMsg = LockUtil.isLockedByCurrentUser(asset, request, session);
                if (statMsg != null) {
                    log.info("Asset locked with other user.");
                    result.getResultDetails().setResultCode(2);
                    result.setResultObject(statMsg);
                    return result;
                }
            }
        }
        else {
            // The asset is unlocked on this branch, so lockAsset runs LockAssetsTask. A lock
            // attempt the task reports as ignored still counts as success.
            statMsg = LockUtil.lockAsset(asset, request, session);
            if (statMsg != null) {
                log.info("Lock failed.");
                result.getResultDetails().setResultCode(2);
                result.setResultObject(statMsg);
                return result;
            }
        }

        UnlockAssetContentTask unlockContentTask = new UnlockAssetContentTask(
                asset.asArray());
        // Only administrators may act on content whose asset is locked by another user, which
        // matches the administrator bypass above.
        if (session.isSystemAdministrator())
            unlockContentTask.setAllowOperationsOnAssetsLockedByOtherUsers(true);
        TaskResult res = unlockContentTask.execute(request, session);
        // A failed content unlock does not return early. Its outcome is turned into a StatMsg, and
        // the temporary lock below is still released.
        statMsg = LockUtil.buildStatMsgFromLockResult(res);
        if (needsUnlock) {
            StatMsg unlockRet = LockUtil.unlockAsset(asset, request, session);
            // The StatMsg returned here is the content-unlock outcome, and unlockRet is used only
            // to decide that the result code becomes 2.
            if (unlockRet != null) {
                log.debug("Unlock failed");
                result.getResultDetails().setResultCode(2);
                result.setResultObject(statMsg);
                return result;
            }
        }

        // The result code is left as the retrieve task set it even when the content unlock failed,
        // so that failure appears only in the StatMsg.
        result.setResultObject(statMsg);

        log.debug("<<executeTask()");
        return result;
    }

    public void setAssetId(String assetId) {
        _assetId = assetId;
    }

    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) {
    }
}
