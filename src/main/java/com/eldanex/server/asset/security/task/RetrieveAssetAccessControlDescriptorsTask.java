/*
 * Looks up access control descriptors for a fixed array of asset ids through the asset security
 * storage manager, using the caller's session and the request's storage context, and returns the
 * resulting asset-id map as the task's result object.
 */
package com.eldanex.server.asset.security.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.security.entity.AssetSecurityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveAssetAccessControlDescriptorsTask extends TeamsTask<AssetIdMap> {
    
    private static final Log log = LogFactory.getLog(RetrieveAssetAccessControlDescriptorsTask.class);
    
    /**
     * Set only through setAssetIds; nothing checks it, because validateRequestAndParameters is
     * empty, so a null or empty array goes straight to the storage lookup.
     */
    private AssetIdentifier[] _assetIds;
    
    public RetrieveAssetAccessControlDescriptorsTask(AssetIdentifier[] assetIds) {
        setAssetIds(assetIds);
    }
    
    @Override
    protected TaskResult<AssetIdMap> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        
        log.trace(">>executeTask()");
        
        AssetIdMap map = 
            AssetSecurityStorageManager.getInstance().
                retrieveAccessControlDescriptorsForAssets(
                    _assetIds,
                    session,
                    request.getStorageContext());
                
        // The result is built without an explicit success flag, so the map it carries is the only
        // output.
        TaskResult<AssetIdMap> result = new  TaskResult<AssetIdMap>();
        
        result.setResultObject(map);
        
        log.trace("<<executeTask()");
        return result;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) {
    	//No parameters to validate
    }
    
    /**
     * The array is kept by reference, so later changes to the caller's array change what
     * executeTask looks up.
     */
    public void setAssetIds(AssetIdentifier[] assetIds) {
        this._assetIds = assetIds;
    }
}
