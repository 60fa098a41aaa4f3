/*
 * Looks up the ids of the collections that contain the given asset and returns them as the task
 * result. The lookup goes through CollectionStorageManager.getAssetCollectionIds with zero page
 * values and no filter argument.
 */
package com.weldero.server.collection.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.collection.entity.CollectionAssetEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateAssetSecurityPolicyToCollectionsTask extends TeamsTask<List<TeamsIdentifier>> {
    private AssetIdentifier _assetId = null;

    private static final Log log = LogFactory.getLog(UpdateAssetSecurityPolicyToCollectionsTask.class);

    public UpdateAssetSecurityPolicyToCollectionsTask(AssetIdentifier assetId) {
        this._assetId = assetId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Only the asset id is checked; a null id is rejected with a request-parameter error.
        if (this._assetId == null)
            throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "Invalid request: asset id must be non null");
    }

    @Override
    protected TaskResult<List<TeamsIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>executeTask");
        TaskResult<List<TeamsIdentifier>> taskResult = null;
        // The zero page index and size, the null argument and false are passed to the storage
        // manager as they are.
        List<TeamsIdentifier> collectionIds = CollectionStorageManager.getInstance().getAssetCollectionIds(this._assetId, 0, 0, null, false, request.getStorageContext(), session);
        // A null id list leaves taskResult null, so the task then returns null rather than an
        // empty result.
        if (collectionIds != null) {
            log.debug("Updating collections with updated permissions");
            // Sized to the id count, with one entity per collection pairing that collection id
            // with this asset id.
            List<CollectionAssetEntity> assetEntityList = new ArrayList<CollectionAssetEntity>(collectionIds.size());
            for (TeamsIdentifier collectionId : collectionIds) {
                CollectionAssetEntity assetEntity = new CollectionAssetEntity();
                assetEntity.setCollectionId(collectionId);
                assetEntity.setAssetId(this._assetId);
                assetEntityList.add(assetEntity);
            }
            taskResult = new TaskResult<List<TeamsIdentifier>>();
            // The list returned by the storage manager is itself set as the result object.
            taskResult.setResultObject(collectionIds);
        }
        log.trace("<<<executeTask");
        return taskResult;
    }

}
