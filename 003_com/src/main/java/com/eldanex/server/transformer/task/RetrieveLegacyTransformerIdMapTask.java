/*
 * Fetches the map from legacy integer transformer ids to their current TeamsIdentifier values
 * through TransformerStorageManager, using the request's storage context, and returns it as the
 * task result.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve legacy transformer ids to new ids
 * @exclude
 */

public class RetrieveLegacyTransformerIdMapTask extends TeamsTask<Map<Integer, TeamsIdentifier>>{
    private static final Log log = LogFactory.getLog(RetrieveLegacyTransformerIdMapTask.class);
         
    /**
     * Constructor
     */
    public RetrieveLegacyTransformerIdMapTask(){
    }

    /**
     * The task takes no parameters, so there is nothing to check before execution.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    }
    
  
    @Override
    protected TaskResult<Map<Integer, TeamsIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>Execute. RetrieveLegacyTransformerIdMapTask");
       
        // Whatever the storage manager returns, null included, is passed on as the result object
        // without further checks.
        Map<Integer, TeamsIdentifier> idMap = TransformerStorageManager.retrieveLegacyTransformerIdMap(request.getStorageContext());
        

        // Create task result
        TaskResult<Map<Integer, TeamsIdentifier>> taskResult = new TaskResult<Map<Integer, TeamsIdentifier>>();
        taskResult.setResultObject(idMap);
        
        log.trace("<<<Execute. RetrieveLegacyTransformerIdMapTask");
        
        return taskResult;
    }

    
  
}
