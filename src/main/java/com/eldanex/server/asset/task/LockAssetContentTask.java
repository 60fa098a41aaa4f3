/*
 * Marks the content of each processed asset as LOCKED for the session user, as the per-asset step
 * run by UpdateAssetsTask. processAsset first applies validateUserCanLockContent, whose ordered
 * checks return a LockFailedData for the first rule broken, and throws that as a LockException.
 * Otherwise lockAssetContent records the state, owner and current time. The asset itself must
 * already hold a unit lock by the same user, unless setSkipValidation bypasses every check.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LockException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.lock.LockDetails;
import com.eldanex.entity.lock.LockFailedData;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Locks the content of Assets.
 * 
 * @see LockAssetsTask
 * 
 */
public final class LockAssetContentTask extends UpdateAssetsTask {

    private static final Log log = LogFactory.getLog(LockAssetContentTask.class);

    /** Whether the lock skips the business-rule checks (callers that lock for a job on the user's behalf). */
    private boolean skipValidation;

    /**
     * Read on each processAsset call, so it must be set before the task runs; true bypasses all of
     * validateUserCanLockContent, the permission check included.
     */
    public void setSkipValidation(boolean skipValidation) {
        this.skipValidation = skipValidation;
    }

    public LockAssetContentTask(AssetEntity[] assets) {
        super(assets);
    }

    /**
     * No assets are passed up; the ids are handed to the superclass after its no-argument
     * constructor runs.
     */
    public LockAssetContentTask(List<AssetIdentifier> assetIdList) {
        super.setAssetIds(assetIdList);
    }

    /**
     * @param context
     *            the reference to the selection context
     */
    public LockAssetContentTask(SelectionContext context) {
        super(context);
    }

    @Override
    protected void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler) {
        // Turns off the update-all-metadata option on the inherited-metadata batch handler for
        // this task.
        batchMDUpdateHandler.setUpdateAllMetadata(false);
    }

    /**
     * @param asset
     * @param session
     * @return LockFailedData object. Will be null if validation finds no
     *         problems
     */
    private LockFailedData validateUserCanLockContent(AssetEntity asset, SecuritySession session, TaskRequest request) {
        // Checks run in a fixed order and the first failure is returned, so the order decides the
        // reported reason: for example, a deleted, editable, latest-version asset without a unit
        // lock reports LOCK_CRITERIA_NOT_MET, not ENTITY_DELETED.
        if (log.isDebugEnabled()) {
            log.debug("::validateUserCanLockContent(" + asset.getEntityId() + ")");
        }
        TeamsIdentifier userId = session.getUserId();

        /*
         * Does the user have permission to edit the content?
         */
        if (!request.isPermissionsCheckingSuppressed() && !asset.getAsset().getAccessControlDescriptor().hasPermission(
                "text.securityPolicy.permission.ContentEditPermission")) {
            // The permission check is skipped when the request suppresses permission checking;
            // otherwise lacking ContentEditPermission fails with USER_DOES_NOT_HAVE_PERMISSION.
            String msg = "User " + userId + " does not have content edit permission for asset "
                    + asset.getAsset().getAssetId() + " content lock failed";
            log.warn(msg);
            return new LockFailedData(
                    LockFailedData.LockFailureEnum.USER_DOES_NOT_HAVE_PERMISSION,
                    new LockDetails(asset.getAsset().getAssetId(), null, null, "CONTENT_LOCK"));
        }

        /*
         * Is the any other version than latest?
         */
        if (!asset.getAsset().isLatestVersion()) {
            log.debug("Asset is not latest version.");
            return new LockFailedData(
                    LockFailedData.LockFailureEnum.NOT_LATEST_VERSION,
                    new LockDetails(asset.getAsset().getAssetId(), null, null, "CONTENT_LOCK"));
        }

        /*
         * Is the content editable?
         */
        if (!asset.getAsset().isContentEditable()) {
            log.debug("Asset is not editable");
            return new LockFailedData(
                    LockFailedData.LockFailureEnum.LOCK_CRITERIA_NOT_MET,
                    new LockDetails(asset.getAsset().getAssetId(), null, null, "CONTENT_LOCK"));
        }

        /*
         * Asset must be locked first. check whether asset is locked.
         */
        if (!asset.getAsset().isLocked()) {
            // A content lock is layered on the asset lock, so an asset without a unit lock cannot
            // have its content locked.
            log.debug("Asset is not locked.");
            return new LockFailedData(
                    LockFailedData.LockFailureEnum.LOCK_CRITERIA_NOT_MET,
                    new LockDetails(asset.getAsset().getAssetId(), null, null, "CONTENT_LOCK"));
        }

        /*
         * Is the asset deleted?
         */
        if (asset.getAsset().isDeleted()) {
            log.debug("Asset is deleted");
            return new LockFailedData(
                    LockFailedData.LockFailureEnum.ENTITY_DELETED,
                    new LockDetails(asset.getAsset().getAssetId(), null, null, "CONTENT_LOCK"));
        }

        /*
         * Was the asset locked by this user?
         */
        if (!asset.getAsset().getAssetLockStateUserId().equals(userId)) {
            // Example: the asset is locked by user A while B asks for the content lock, so the
            // details carry A's id and the asset lock date.
            log.debug("Asset is locked by another user");
            return new LockFailedData(
                    LockFailedData.LockFailureEnum.LOCKED_BY_ANOTHER_USER,
                    new LockDetails(asset.getAsset().getAssetId(), asset.getAsset().getAssetLockStateUserId(),
                            asset.getAsset().getAssetLockStateLastUpdateDate(), "CONTENT_LOCK"));
        }

        /*
         * Is the asset currently checked out?
         */
        if (asset.getAsset().isCheckedOut()) {

            // If the session user already holds the content lock, the result is ALREADY_LOCKED
            // rather than success, so a repeat request is reported as a failure.
            if (asset.getAsset().getContentLockStateUserId().equals(userId)) {
                log.debug("Asset is already checked out by this user.");
                return new LockFailedData(
                        LockFailedData.LockFailureEnum.ALREADY_LOCKED,
                        new LockDetails(asset.getAsset().getAssetId(), asset.getAsset().getContentStateUserId(), asset
                                .getAsset().getContentStateLastUpdateDate(), "CONTENT_LOCK"));
            } else {
                log.debug("Asset is checked out by another user");
                return new LockFailedData(
                        LockFailedData.LockFailureEnum.LOCKED_BY_ANOTHER_USER,
                        new LockDetails(asset.getAsset().getAssetId(), asset.getAsset().getContentLockStateUserId(),
                                asset.getAsset().getContentLockStateLastUpdateDate(), "CONTENT_LOCK"));
            }
        }

        // A content type of NONE, matched case-insensitively, marks a metadata-only asset with no
        // content to lock.
        if (asset.getAsset().getContentType().equalsIgnoreCase("NONE")) {
            log.debug("Asset with asset id " + asset.getAsset().getAssetId() + " having no content cannot be checked out");
            return new LockFailedData(
                    LockFailedData.LockFailureEnum.METDATA_ONLY_ASSET,
                    new LockDetails(asset.getAsset().getAssetId(), null, null, "CONTENT_LOCK"));
        }
        try {
            // assets whose content subtype is a clip cannot have their content locked
            TeamsIdentifier[] metadataFieldIds = { MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE };
            // Fetches only the content subtype field for this one asset, through a separate
            // metadata task using the same request and session.
            RetrieveMetadataTask task = new RetrieveMetadataTask(asset.getAsset().getAssetId().asAssetIdArray(),
                    metadataFieldIds);
            TaskResult result = task.execute(request, session);
            AssetIdMap map = (AssetIdMap) result.getResultObject();
            MetadataCollection mc = (MetadataCollection) map.getAssociatedObjectForAssetId(asset.getAsset()
                    .getAssetId());

            MetadataField field = (MetadataField) mc.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE);
            if (field != null && field.getValue() != null && field.getValue().getStringValue() != null) {
                String contentSubtype = field.getValue().getStringValue();

                // The CLIP comparison is case-sensitive, unlike the NONE check above; a missing
                // field or value lets the asset pass.
                if (contentSubtype != null && contentSubtype.equals("CLIP")) {
                    return new LockFailedData(LockFailedData.LockFailureEnum.LOCK_CRITERIA_NOT_MET, new LockDetails(asset.getAsset()
                            .getAssetId(), null, null, "CONTENT_LOCK"));
                }
            }

        } catch (BaseTeamsException bte) {
            // an error. skip exception. better not to throw exception
            log.error("Skipped error while validating asset " + asset.getId() + " over contentSubtype='CLIP'");
        }

        // Reached when every rule passes, or when the subtype lookup throws a BaseTeamsException,
        // which is logged and treated as no failure.
        return null;
    }

    /**
     * Perform the locking of Asset content.
     * 
     * @param asset
     * @param userId
     */
    private void lockAssetContent(AssetEntity asset, TeamsIdentifier userId) {
        log.trace("::lockAssetContent()");
        Asset a = asset.getAsset();
        // Only the content lock fields change; the asset lock state, owner and date are left as
        // they are, and the date is the current server time.
        a.setContentState("LOCKED");
        a.setContentLockStateUserId(userId);
        a.setContentLockStateLastUpdateDate(new Date());
    }

    /**
     * @see com.eldanex.server.asset.task.UpdateAssetsTask#processAsset(com.eldanex.server.asset.entity.AssetEntity,
     *      com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected AssetResult processAsset(AssetEntity asset, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace("::processAsset()");

        // With skipValidation set, data is null and the content is locked without any checks.
        LockFailedData data = skipValidation ? null : validateUserCanLockContent(asset, session, request);
        if (data != null) {
            log.debug("Asset failed business rules validation for locking");
            // The LockException carries the failure reason and lock details to the caller, and the
            // asset is left unchanged.
            throw new LockException(data);
        }
        lockAssetContent(asset, session.getUserId());
        return AssetResult.SUCCESSFUL_RESULT;
    }

}
