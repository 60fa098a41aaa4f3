/*
 * Removes the given asset ids from a lightbox, using the user's default lightbox (created if
 * missing) when no id is given. Each requested id is checked against the lightbox's current
 * elements: ids not present are reported as DOES_NOT_EXIST_IN_LIGHTBOX, and the others become
 * element entities that are deleted in one storage call. The outcome is a LightboxOperationResult
 * listing the deleted ids as valid and every failure with its reason, together with the lightbox
 * itself. A failed delete does not abort the task; it is turned into per-id DATABASE_ERROR
 * entries.
 */
package com.eldanex.server.lightbox.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.lightbox.Lightbox;
import com.eldanex.lightbox.LightboxConstants;
import com.eldanex.lightbox.LightboxOperationResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.lightbox.entity.LightboxElementEntity;
import com.eldanex.server.lightbox.entity.LightboxEntity;
import com.eldanex.server.lightbox.entity.LightboxStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes one or more assets with the specified ids from the specified lightbox
 * 
 */

public class RemoveAssetIdsLightboxTask extends
    TeamsTask<Lightbox> {

    private static final Log log = LogFactory
        .getLog(RemoveAssetIdsLightboxTask.class);

    /**
     * Null selects the default lightbox; executeTask replaces it with the resolved id, which is
     * then stamped on each element to delete.
     */
    TeamsNumberIdentifier _lightboxId;
    /**
     * Caller-supplied ids; validation requires a non-null, non-empty list whose items are
     * AssetIdentifier.
     */
    List<AssetIdentifier> _assetIds;

    public RemoveAssetIdsLightboxTask(TeamsNumberIdentifier lightboxId,
            List<AssetIdentifier> assetIds) {
        this._lightboxId = lightboxId;
        this._assetIds = assetIds;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        // Check asset ids parameter
        super.assertParameterNotNull("assetIds", this._assetIds);
        // The empty check runs after the null check, so a null list is caught by the first
        // assertion.
        super.assertListNotEmpty("assetIds", this._assetIds);
        super.assertListContainsType(this._assetIds, "Verify Asset Ids",
                "com.eldanex.asset.AssetIdentifier");
    }

    @Override
    protected TaskResult<LightboxOperationResult> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ExecuteTask. RemoveAssetIdsLightboxTask");

        LightboxEntity lboxEntity = null;
        List<LightboxElementEntity> elements = new ArrayList<LightboxElementEntity>();
        List<AssetIdentifier> exstgIds = new ArrayList<AssetIdentifier>();

        LightboxOperationResult lboxResult = new LightboxOperationResult();

        // get lightbox source data. Check if user has access to this lbox
        if (this._lightboxId == null) {
            // A missing default is created here, so removing from a fresh default lightbox reports
            // every requested id as not present.
            lboxEntity = LightboxStorageManager.getInstance()
                .getDefaultLightboxByUser(session.getUserId(), request.getStorageContext());
            if (lboxEntity == null) {
                lboxEntity = LightboxStorageManager.getInstance().createLightbox(
                        session.getUserId(),
                        LightboxConstants.DEFAULT_LIGHTBOX_NAME, null, request.getStorageContext());
            }
            this._lightboxId = lboxEntity.getLightbox()
                .getId();
        } else {
            // The user id is passed so storage can refuse a lightbox this user may not access,
            // which leaves lboxEntity null.
            lboxEntity = LightboxStorageManager.getInstance().getLightboxById(this._lightboxId,
                    session.getUserId(), request.getStorageContext());
        }
        if (lboxEntity == null) {
            // source lbox for the elements cannot be resolved
            throw new BaseTeamsException(
                    "message.error.lightbox.lightbox-not-accessible", null);
        }

        // get existing elements in source lbox
        List<LightboxElementEntity> exstgElements = LightboxStorageManager.getInstance()
            .getLightboxElements(this._lightboxId, null, true, 0,
                    LightboxConstants.FETCH_ALL_ASSETS, request.getStorageContext());

        // The ids are copied into a plain list so the membership test below can use
        // AssetIdentifier equality.
        for (LightboxElementEntity elem : exstgElements) {
            exstgIds.add(elem.getElementId());
        }

        // Transform the list of asset ids into lbox element entities
        // check for non-existing asset ids
        for (AssetIdentifier id : this._assetIds) {
            // Each requested id is handled on its own, so a mix of present and absent ids still
            // deletes the present ones.
            if (!exstgIds.contains(id)) {
                // log as not-in-lightbox error
                lboxResult.appendError(id,
                        LightboxConstants.ERROR.DOES_NOT_EXIST_IN_LIGHTBOX);
            } else {
                LightboxElementEntity elem = new LightboxElementEntity();
                elem.setLboxId(this._lightboxId);
                elem.setElementId(id);
                elements.add(elem);
            }
        }

        // delete from database
        try {
            // Ids are marked valid only after the delete returns; any exception marks every
            // prepared element as DATABASE_ERROR and is not rethrown.
            LightboxStorageManager.getInstance().deleteLightboxElements(lboxEntity,
                    elements, request.getStorageContext());
            for (LightboxElementEntity elem : elements) {
                lboxResult.addValidAssetId(elem.getElementId());
            }
        } catch (Exception e) {
            for (LightboxElementEntity elem : elements) {
                lboxResult.appendError(elem.getElementId(),
                        LightboxConstants.ERROR.DATABASE_ERROR);
            }
        }

        // The lightbox is attached in every outcome, including when no requested id was present.
        lboxResult.setLightbox(lboxEntity.getLightbox());

        TaskResult<LightboxOperationResult> result = new TaskResult<LightboxOperationResult>();
        result.setResultObject(lboxResult);
        log.trace("<<<ExecuteTask. RemoveAssetIdsLightboxTask");

        return result;
    }

}
