/*
 * Looks up the asset identifiers held in a transient asset collection, identified by the
 * collection id given at construction. Validation requires that id to be non-null. Execution
 * passes it with the request's storage context and the session to the asset admin storage manager,
 * then wraps the returned array in a result with result code 0.
 */
package com.eldanex.server.asset.admin.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.admin.entity.AssetAdminStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A TeamsTask used to retrieve all transient assets in a collection.
 *
 */
public class RetrieveTransientAssetsTask extends TeamsTask<AssetIdentifier[]>
{
    private final static Log log = LogFactory.getLog(RetrieveTransientAssetsTask.class);
    /**
     * Set once by the constructor, and a null value is caught in validation rather than here.
     */
    private Long collectionId = null;
    
    /**
     * Constructor.
     * 
     * @param collectionId The id of the transient asset collection.
     */
    public RetrieveTransientAssetsTask(Long collectionId)
    {
        super();
        this.collectionId = collectionId;
    }
    
    
    /**
     * The label passed with the check names which parameter is being tested.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // Validate input parameters
        assertParameterNotNull("Asset Collection Id", collectionId);
    }

    @Override
    protected TaskResult<AssetIdentifier[]> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>ExecuteTask.");  
        
        // Retrieve transient assets
        AssetIdentifier[] assetIds = AssetAdminStorageManager.getInstance().RetrieveTransientAssets(collectionId, request.getStorageContext(), session);
        
        
        // Create the task result
        TaskResult<AssetIdentifier[]> taskResult = new TaskResult<AssetIdentifier[]>();
        taskResult.setResultObject(assetIds);
        // Result code 0 is set explicitly, the same as in the task that creates these collections.
        taskResult.getResultDetails().setResultCode(0);

        log.trace("<<<ExecuteTask.");

        return taskResult;
    }

   
}
