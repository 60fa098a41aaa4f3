/*
 * Static helpers that lock and unlock one asset through LockAssetsTask and UnlockAssetsTask, and
 * that turn a TaskResult into a StatMsg for legacy callers. lockAsset and unlockAsset return null
 * on success and a StatMsg on failure. The two build methods return StatMsg(null, 0) on success.
 * Failure details come only from the exception mapped to the first failed object. Lock failures
 * are decoded through LockException and LockFailedData, and any other failure gets a generic
 * message with status 1.
 */
package com.eldanex.server.asset.legacy.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LockException;
import com.eldanex.entity.lock.LockFailedData;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.xdr.StatMsg;

public final class LockUtil {

    private static final Log log = LogFactory.getLog(LockUtil.class);
    /**
     * Status placed on StatMsgs that report a refused or failed lock.
     */
    public static final int NOT_OK_TO_LOCK = 5;
    public static final int OK_TO_LOCK = 4;

    /**
     * Locks the asset unless it is already locked by the current user. This
     * method only locks assets. It is not capable of locking content objects.
     * 
     * @return null on success, otherwise a StatMsg describing the failure
     */
    public static StatMsg lockAsset(AssetEntity asset, TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.debug(">>lockAsset()");

        StatMsg statmsg = null;
        // When the asset is already locked no lock task runs, and success depends only on the
        // current user being the lock holder.
        if (asset.getAsset().isLocked()) {
            statmsg = isLockedByCurrentUser(asset, request, session);
            if (statmsg != null) { return statmsg; }
            log.debug("Asset is already locked by user.");
        }
        else {
            log.debug("Locking asset...");
            LockAssetsTask lockTask = new LockAssetsTask(asset.asArray());
            TaskResult res = lockTask.execute(request, session);
            // A failure whose first exception is a LockException marked LOCK_ATTEMPT_IGNORED is
            // treated as a successful lock.
            if (!res.isResultSuccessful() && !isLockAttemptIgnored(res)) { 
                log.debug("Asset lock failed.");
                return buildStatMsgFromLockResult(res); 
            }
            log.debug("Asset lock successful");
        }
        log.debug("<<lockAsset()");
        return null;
    }

    public static StatMsg isLockedByCurrentUser(AssetEntity asset,
            TaskRequest request, SecuritySession session) {
        StatMsg statmsg = null;
        // Calls equals on the lock holder's id, so the asset must be locked. Both callers shown
        // check isLocked before calling.
        if (!asset.getAsset().getAssetLockStateUserId().equals(session.getUserId())) {
            String msg = new StringBuffer("Asset ").append(asset.getEntityId())
                    .append(" is locked by ").append(
                            asset.getAsset().getAssetLockStateUserId())
                    .toString();
            log.info(msg);
            statmsg = new StatMsg(msg, NOT_OK_TO_LOCK);
        }
        return statmsg;
    }

    /**
     * Unlocks the asset. Method only unlocks assets. It is not capable of
     * unlocking content objects.
     * 
     * @return null on success, otherwise a StatMsg describing the failure
     */
    public static StatMsg unlockAsset(AssetEntity asset, TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.debug(">>unlockAsset()");
        StatMsg ret = null;
        // No ownership check is made here, so UnlockAssetsTask alone decides whether the unlock is
        // allowed.
        UnlockAssetsTask unlockTask = new UnlockAssetsTask(asset.asArray());
        TaskResult res = unlockTask.execute(request, session);
        if (!res.isResultSuccessful()) {
            // Uses the generic builder, so lock-specific failure data is not decoded for unlocks.
            ret = buildStatMsgFromResult(res);
        }
        log.debug("<<unlockAsset()");
        return ret;
    }

    public static StatMsg buildStatMsgFromLockResult(TaskResult result) {
        log.debug("::buildStatMsgFromLockResult()");
        StatMsg ret = null;
        if (result.isResultSuccessful()) {
            ret = new StatMsg(null, 0);
        }
        else {
            // Only the first failed object's exception is examined, and any others are ignored.
            if (result.getResultDetails().getFailedObjects().size() > 0) {
                Throwable throwable = (Throwable) result.getResultDetails()
                        .getFailedObjectToExceptionMap().get(
                                result.getResultDetails()
                                        .getFailedObjects().get(0));
                if (throwable instanceof LockException) {
                    LockException lockException = (LockException) throwable;
                    LockFailedData lockData = lockException.getLockFailedData();
                    // With no LockFailedData ret stays null, and the fallback message below is
                    // used.
                    if (lockData == null)
                        log.warn("Was expecting LockFailedData but got none.");
                    else
                    if (lockData.getFailure().equals(
                            LockFailedData.LockFailureEnum.ENTITY_DELETED)) {
                        ret = new StatMsg("Asset is in the recycle bin and cannot be locked.",
                                NOT_OK_TO_LOCK);
                    }
                    else if (lockData.getFailure().equals(
                            LockFailedData.LockFailureEnum.LOCK_ATTEMPT_IGNORED)) {
                        // An ignored lock attempt produces the same StatMsg(null, 0) as a
                        // successful result.
                        ret = new StatMsg(null, 0);
                    }
                    else {
                        ret = new StatMsg(lockData.toString(), NOT_OK_TO_LOCK);
                    }
                }
                else {
                    ret = new StatMsg("An error occurred processing the request: " + throwable.toString(),
                            1);
                }
            }
            // Reached when a failure lists no failed objects or its lock exception carries no
            // data.
            if (ret == null) {
                ret = new StatMsg("An error occurred processing the request.",
                        1);
            }
        }
        return ret;
    }

    /**
     * Does the same first-exception lookup as buildStatMsgFromLockResult and returns true only for
     * a LockException whose data is LOCK_ATTEMPT_IGNORED. No failed objects, another exception
     * type or missing data all give false.
     */
    private static boolean isLockAttemptIgnored(TaskResult result) {
        if (result.getResultDetails().getFailedObjects().size() == 0) { return false; }
        Throwable throwable = (Throwable) result.getResultDetails()
                .getFailedObjectToExceptionMap().get(
                        result.getResultDetails().getFailedObjects().get(0));
        if (!(throwable instanceof LockException)) { return false; }
        LockFailedData lockData = ((LockException) throwable).getLockFailedData();
        return lockData != null && LockFailedData.LockFailureEnum.LOCK_ATTEMPT_IGNORED
                .equals(lockData.getFailure());
    }

    /**
     * Builds the StatMsg without decoding LockException. A failure with a mapped exception gets
     * status 1 and the exception's text, and any other failure gets the generic status-1 message.
     */
    public static StatMsg buildStatMsgFromResult(TaskResult result) {
        StatMsg ret = null;
        if (result.isResultSuccessful()) {
            ret = new StatMsg(null, 0);
        }
        else {
            if (result.getResultDetails().getFailedObjects().size() > 0) {
                Throwable throwable = (Throwable) result.getResultDetails()
                        .getFailedObjectToExceptionMap().get(
                                result.getResultDetails()
                                        .getFailedObjects().get(0));
                if (throwable != null) {
                    ret = new StatMsg("An error occurred processing the request: " + throwable.toString(),
                            1);
                }
                else {
                    ret = new StatMsg("An error occurred processing the request.",
                            1);
                }
            }
            // Covers a failed result that lists no failed objects.
            if (ret == null) {
                ret = new StatMsg("An error occurred processing the request.",
                        1);
            }
        }
        return ret;
    }
}
