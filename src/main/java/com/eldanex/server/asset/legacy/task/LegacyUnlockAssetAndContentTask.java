/*
 * Unlocks an asset's content and then the asset itself, provided the asset is locked and the
 * session's user either holds that lock or is a system administrator. The asset is loaded with
 * RetrieveAssetTask, checked, passed to UnlockAssetContentTask, and finally released through
 * LockUtil.unlockAsset. Each step that fails sets result code 2 on the same TaskResult, stores a
 * StatMsg describing the failure as its result object and returns at once. Full success returns
 * StatMsg(null, 0).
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
 * Legacy equivalent of: unlockAssetAndContent
 */
public final class LegacyUnlockAssetAndContentTask extends
        TeamsTask {

    private static final Log log = LogFactory
            .getLog(LegacyUnlockAssetAndContentTask.class);

    /**
     * Asset id as a string, set by the constructor or setter and read once at the start of each
     * executeTask run.
     */
    private String _assetId;

    public LegacyUnlockAssetAndContentTask(String id) {
        setAssetId(id);
    }

    protected TaskResult executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.debug(">>executeTask()");
        AssetIdentifier assetId = new AssetIdentifier(_assetId);

        TaskResult result = new TaskResult();
        StatMsg statMsg = null;

        RetrieveAssetTask retrieveTask = new RetrieveAssetTask(assetId);
        // The retrieve task's TaskResult becomes the result this task returns, so later failures
        // overwrite its result code and result object.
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

        // The administrator override only skips the owner check, so an unlocked asset is refused
        // for every caller. The lock owner's id is compared only when the asset is locked, because
        // the || short-circuits.
        if (!asset.getAsset().isLocked()
                || (!session.isSystemAdministrator() && !asset.getAsset()
                        .getAssetLockStateUserId().equals(session.getUserId()))) {
            String msg = new StringBuffer("Asset ").append(assetId).append(
                    " is not locked or is not locked by a user that can unlock " +
                    "it.").toString();
            log.info(msg);
            statMsg = new StatMsg(msg, 5);
            result.getResultDetails().setResultCode(2);
            result.setResultObject(statMsg);
            return result;
        }

        log.debug("Unlocking content...");

        // Content is unlocked before the asset, so a failed content unlock returns early and the
        // asset lock stays in place.
        UnlockAssetContentTask unlockContentTask = new UnlockAssetContentTask(
                asset.asArray());

        TaskResult res = unlockContentTask.execute(request, session);
        if (!res.isResultSuccessful()) {
            statMsg = LockUtil.buildStatMsgFromLockResult(res);
            result.getResultDetails().setResultCode(2);
            result.setResultObject(statMsg);
            return result;
        }

        log.debug("Unlocking asset...");
        // A null return means the UnlockAssetsTask succeeded, and any other value is the failure
        // message to report.
        statMsg = LockUtil.unlockAsset(asset, request, session);
        if (statMsg != null) {
            result.getResultDetails().setResultCode(2);
            result.setResultObject(statMsg);
            return result;
        }
        log.debug("Asset unlocked.");
        // On success the result code stays as the retrieve task left it, and only the result
        // object is replaced.
        result.setResultObject(new StatMsg(null, 0));

        log.debug("<<unlockAssetAndContent()");
        return result;
    }

    public void setAssetId(String assetId) {
        _assetId = assetId;
    }

    /**
     * Makes no checks on the request or the asset id.
     */
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) {
    }
}
