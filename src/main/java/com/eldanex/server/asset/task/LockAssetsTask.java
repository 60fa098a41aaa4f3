package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LockException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.lock.LockDetails;
import com.eldanex.entity.lock.LockFailedData;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The LockAssetsTask whose job is to do the locking of Assets.
 * 
 */

public class LockAssetsTask extends UpdateAssetsTask {

    private static final Log log = LogFactory.getLog(LockAssetsTask.class);

    /**
     * Constructor
     * 
     * @param id
     */
    public LockAssetsTask(AssetIdentifier id) {
        super(id);
        // the assets do not need to be locked beforehand
        super.setRequiresAssetLock(false);
    }

    public LockAssetsTask(AssetIdentifier[] ids) {
        super(ids);
        // the assets do not need to be locked beforehand
        super.setRequiresAssetLock(false);
    }

    public LockAssetsTask(AssetEntity[] assets) {
        super(assets);
        // the assets do not need to be locked beforehand
        super.setRequiresAssetLock(false);
    }

    public LockAssetsTask(List<AssetEntity> assets) {
        super(assets);
        // the assets do not need to be locked beforehand
        super.setRequiresAssetLock(false);
    }

    /**
     * @param context
     *            the reference to the selection context
     */
    public LockAssetsTask(SelectionContext context) {
        super(context);
        // the assets do not need to be locked beforehand
        super.setRequiresAssetLock(false);
    }

    @Override
    protected void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler) {
        batchMDUpdateHandler.setUpdateAllMetadata(false);
    }

    /**
     * Performs the locking of an asset.
     * 
     * @param asset
     *            THe asset to lock
     * @param userId
     *            The user id of the user locking the asset
     */
    private void lockAsset(AssetEntity asset, TeamsIdentifier userId) {
        log.debug("::lockAsset()");
        Asset a = asset.getAsset();
        // Overwrites owner and timestamp even when the same user already holds the lock, so
        // re-locking refreshes the lock date.
        a.setAssetState("LOCKED");
        a.setAssetLockStateUserId(userId);
        a.setAssetLockStateLastUpdateDate(new Date());
    }

    /**
     * Validates whether or not the user can lock an asset.
     * 
     * @param asset
     *            The Asset to lock
     * @param session
     *            The current session
     * @return A failed data object if validation fails. Otherwise null.
     */
    private LockFailedData validateUserCanLockAsset(AssetEntity asset, SecuritySession session) {
        log.debug("::validateUserCanLockAsset()");
        LockFailedData ret = null;

        // an asset in the NORMAL state can always be locked; otherwise check
        // whether it is deleted or already locked.
        String state = asset.getAsset().getAssetState();
        if (!"NORMAL".equals(state)) {
            ret = new LockFailedData();
            // check asset is deleted (could be partial delete)
            if (asset.getAsset().isDeleted() || asset.getAsset().isSelectDeleted()) {
                log.debug("Asset is " + (asset.getAsset().isDeleted() ? "deleted" : "partially deleted") + ".");
                ret.setFailure(LockFailedData.LockFailureEnum.ENTITY_DELETED);
                ret.setLockDetails(new LockDetails(asset.getAsset().getAssetId(), asset.getAsset().getAssetStateUserId(),
                        asset.getAsset().getAssetStateLastUpdateDate(), "UNIT_LOCK"));

            }// check asset is locked
            else if (asset.getAsset().isLocked()) {
                // continue the check: See if the session user is the lock owner
                if (session.getUserId().equals(asset.getAsset().getAssetLockStateUserId())) {
                    log.info("Asset is already locked by this user.");
                    ret = null;
                } else {
                    log.debug("Asset is locked by another user.");
                    ret.setFailure(LockFailedData.LockFailureEnum.LOCKED_BY_ANOTHER_USER);
                    ret.setLockDetails(new LockDetails(asset.getAsset().getAssetId(), asset.getAsset()
                            .getAssetLockStateUserId(), asset.getAsset().getAssetLockStateLastUpdateDate(), "UNIT_LOCK"));
                }
            } else {
                // allow to continue
                ret = null;
            }
        }

        return ret;
    }

    @Override
    protected AssetResult processAsset(AssetEntity asset, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug("::processAsset()");
        LockFailedData data = validateUserCanLockAsset(asset, session);
        if (data != null) {
            log.debug("Asset failed business rules validation for locking");
            throw new LockException(data);
        }
        lockAsset(asset, session.getUserId());
        return AssetResult.SUCCESSFUL_RESULT;
    }
}
