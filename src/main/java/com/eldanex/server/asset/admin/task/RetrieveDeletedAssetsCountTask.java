/*
 * Counts the deleted assets that match a delete criteria object supplied at construction. That
 * criteria is passed with the session and the request's storage context to the asset entity
 * storage manager, and the count becomes the task's result object.
 */
package com.eldanex.server.asset.admin.task;

import com.eldanex.asset.AssetDeleteCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveDeletedAssetsCountTask extends TeamsTask<Integer> {

    private final static Log log = LogFactory.getLog(RetrieveDeletedAssetsCountTask.class);
    
    @SuppressWarnings("unused")
	Integer pageNumber = null;
    @SuppressWarnings("unused")
	Integer pageSize = null; 
    private  AssetDeleteCriteria assetDeleteCriteria = null; 

    /**
     * The criteria is stored as given, and validation does not look at it, so a null value reaches
     * the storage manager unchanged.
     */
    public RetrieveDeletedAssetsCountTask(AssetDeleteCriteria assetDeleteCriteria) {
    	this.assetDeleteCriteria = assetDeleteCriteria;
    }

    @SuppressWarnings("deprecation")
	@Override
    protected TaskResult<Integer> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>RetrieveDeletedPagedAssetsTask : executeTask()");
        
        TaskResult<Integer> result = new TaskResult<Integer>();
        // The manager's count is set as the result object without a null check, so a null count
        // becomes a null result.
        Integer count = AssetEntityStorageManager.getInstance().retrieveDeletedAssetsCount(assetDeleteCriteria, session,
                request.getStorageContext());
        result.setResultObject(count);
                
        return result;
    }

    /**
     * Left empty, so neither the criteria nor the request is checked by this task.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

    }

}
