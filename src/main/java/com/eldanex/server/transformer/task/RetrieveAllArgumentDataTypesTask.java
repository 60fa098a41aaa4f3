/*
 * Task that returns every transformer argument data type keyed by its id. The map is read through
 * the TransformerStorageManager singleton, using the request's storage context.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.ArgumentDataType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * System task to retrieve all the valid transformer argument data types.
 */
public class RetrieveAllArgumentDataTypesTask
    extends TeamsTask<Map<Long,ArgumentDataType>> {

    public static final Log log = 
        LogFactory.getLog(RetrieveAllArgumentDataTypesTask.class);

    /**
     * Performs no checks, so any request and session are accepted.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

    }    
    
    @Override
    protected TaskResult<Map<Long,ArgumentDataType>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        TaskResult<Map<Long,ArgumentDataType>> result = new TaskResult<Map<Long,ArgumentDataType>>();
        Map<Long,ArgumentDataType> mapIdToArgumentDataType = new HashMap<Long,ArgumentDataType> ();
        
        // retrieve all data type map
        mapIdToArgumentDataType =
        	TransformerStorageManager.getInstance().
        	retrieveArgDataTypeMap(request.getStorageContext());
        
        result.setResultObject(mapIdToArgumentDataType);
        log.trace("<<executeTask()");
        return result;
    }

}
