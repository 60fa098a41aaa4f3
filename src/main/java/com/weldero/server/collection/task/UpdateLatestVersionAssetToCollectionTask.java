/*
 * Finds every collection that follows the latest version of an asset and points it at a newer
 * asset id. For each collection it swaps the old asset for `_assetId` in storage, then runs a
 * thumbnail task for the same collection and new asset. The affected collection ids are returned
 * as a list. Both ids are checked before the task body runs.
 */
package com.weldero.server.collection.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.collection.entity.CollectionStorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateLatestVersionAssetToCollectionTask extends TeamsTask<List<TeamsIdentifier>> {

    private static final Log log = LogFactory.getLog(UpdateLatestVersionAssetToCollectionTask.class);

    /**
     * New asset id that each following collection should now reference.
     */
    private AssetIdentifier _assetId = null;
    /**
     * Identifier passed to the storage lookup that finds the collections following the latest
     * version.
     */
    private TeamsIdentifier _originalId = null;

    public UpdateLatestVersionAssetToCollectionTask(TeamsIdentifier originalId, AssetIdentifier assetId){
        this._originalId = originalId;
        this._assetId = assetId;
    }

    /**
     * Both constructor arguments are required; either being null fails the request with the
     * generic invalid-parameter message key.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException{

        if (_assetId == null) {
            throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "Invalid request: asset id must be non null");
        }

        if (_originalId == null) {
            throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "Invalid request: asset id must be non null");
        }
    }

    @Override
    protected TaskResult<List<TeamsIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>executeTask");
        TaskResult<List<TeamsIdentifier>> taskResult = null;
        // Keys are the asset ids currently held in each collection and values are the ids of the
        // collections holding them, so each entry drives one update.
        Map<AssetIdentifier, TeamsIdentifier>  collectionIdsMap = CollectionStorageManager.getInstance().retrieveFollowLatestCollections(_originalId, request.getStorageContext(), session);
        if(collectionIdsMap != null){
            log.debug("Updating collections with latest version");
            for(AssetIdentifier assetId: collectionIdsMap.keySet()){
                // Replaces the collection's old asset id (the map key) with `_assetId` in that
                // collection.
                CollectionStorageManager.getInstance().updateLatestVersionAssetsToCollection(collectionIdsMap.get(assetId), assetId, _assetId, request.getStorageContext());
                // Runs after the asset swap so the thumbnail is set from the new asset in the same
                // collection.
                SetCollectionThumbnailTask setThumbnailTask = new SetCollectionThumbnailTask(collectionIdsMap.get(assetId), _assetId);
                // Passes FALSE so the skip-save flag is off for this thumbnail task.
                setThumbnailTask.setSkipSaveCollection(Boolean.FALSE);
                setThumbnailTask.execute(request, session);
            }
            // Only reached with a non-null map, so a null lookup result makes this method return
            // null rather than an empty result; an empty map yields an empty list.
            taskResult = new TaskResult();
            taskResult.setResultObject(new ArrayList(collectionIdsMap.values()));
        }
        log.trace("<<<executeTask");
        return taskResult;
    }
}
