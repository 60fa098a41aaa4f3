/*
 * Looks up the distinct model ids for a list of asset ids and returns that list as the task's
 * result object. The asset ids are fixed by the constructor. validateRequestAndParameters rejects
 * a null or empty list. executeTask hands the list and the request's storage context to the asset
 * storage manager and wraps whatever list comes back.
 */
package com.eldanex.server.asset.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMetadataModelIdsTask extends TeamsTask<List<TeamsIdentifier>> {

    private static final Log log = LogFactory.getLog(RetrieveMetadataModelIdsTask.class);

    /**
     * Holds the caller's list reference rather than a copy, so changes the caller makes after
     * construction change what is queried.
     */
    private List<TeamsIdentifier> _assetIdList=null;

    /**
     * Constructs a new RetrieveMetadataModelIdsTask to retrieve the model ids 
     * of the specified assets.
     * @param assetIds the ids of the assets to retrieve model ids for 
     */
    public RetrieveMetadataModelIdsTask(List<TeamsIdentifier> assetIds) {
        super();
        _assetIdList = assetIds;
    }

    @Override
    protected TaskResult<List<TeamsIdentifier>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>executeTask");

        TaskResult<List<TeamsIdentifier>> result = new TaskResult<List<TeamsIdentifier>>();

        // The storage manager is reached through its shared singleton instance, and the lookup
        // runs in the storage context carried by the request.
        List<TeamsIdentifier> modelIdList = AssetEntityStorageManager.getInstance()
                            .retrieveDistinctModelIdsForAssets(_assetIdList, request.getStorageContext());

        result.setResultObject(modelIdList);

        log.debug("<<executeTask()");
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        // A null list and an empty list both fail with the same message key.
        if (_assetIdList == null || _assetIdList.isEmpty()){
            throw new BaseTeamsException("ComponentMsg65546", "No assets specified");
        }
    }


}
