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
 * A TeamsTask used to create a collection for transient assets.
 *
 */
public class CreateTransientAssetsTask extends TeamsTask<Long>
{
    private final static Log log = LogFactory.getLog(CreateTransientAssetsTask.class);
    private AssetIdentifier[] assetIds = null;
    private Long timeout = null;
    
    /**
     * Constructor.
     * 
     * @param assetIds A list of assets that are transient in nature.
     * @param timeout The length of time to allow assets to remain in the collection.
     */
    public CreateTransientAssetsTask(AssetIdentifier[] assetIds, Long timeout)
    {
        // The array and timeout are kept as given; validation runs later, before executeTask, not
        // here.
        super();
        this.assetIds = assetIds;
        this.timeout = timeout;
    }
    
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // Validate input parameters
        assertParameterNotNull("Asset Id Array", assetIds);
        // A null timeout is rejected here, but an empty asset array passes and is handed to
        // storage as is.
        assertParameterNotNull("Timeout", timeout);
    }

    @Override
    protected TaskResult<Long> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>ExecuteTask.");  
        
        // Create collection of transient assets
        Long collectionId = AssetAdminStorageManager.getInstance().createTransientAssets(assetIds, timeout, request.getStorageContext(), session);
        
        
        // The guard keeps the string concatenation from being built when debug logging is off.
        if(log.isDebugEnabled()) 
        {    
            log.debug("Created transient asset collectin [" + collectionId  + "].");
        }
        
        // Create the task result
        TaskResult<Long> taskResult = new TaskResult<Long>();
        taskResult.setResultObject(collectionId);
        // Result code 0 is always set; failures surface only as a BaseTeamsException from storage.
        taskResult.getResultDetails().setResultCode(0);

        log.trace("<<<ExecuteTask.");

        return taskResult;
    }

   
}
