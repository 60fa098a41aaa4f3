/*
 * Loads the mapping from integer legacy transformer ids to TeamsIdentifier values and returns it
 * as the task result. The task takes no parameters, so validation accepts every request.
 * executeTask only forwards the request's storage context to the TransformerStorageManager
 * singleton and wraps the returned map in a TaskResult.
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
 * Retrieves the map of legacy transformer ids to transformer identifiers.
 */
public class RetrieveLegacyTransformerIdMapTask
        extends TeamsTask<Map<Integer, TeamsIdentifier>>
{
    private static final Log log = LogFactory.getLog(RetrieveLegacyTransformerIdMapTask.class);

    public RetrieveLegacyTransformerIdMapTask()
    {
    }

    /**
     * There are no constructor arguments to check, so nothing is validated here.
     */
    @Override
    protected void validateRequestAndParameters(
            TaskRequest request,
            SecuritySession session)
            throws BaseTeamsException
    {
    }

    @Override
    protected TaskResult<Map<Integer, TeamsIdentifier>> executeTask(
            TaskRequest request,
            SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>Execute. RetrieveLegacyTransformerIdMapTask");

        //Retrieves the map of legacy transformer ids to transformer identifiers
       Map<Integer, TeamsIdentifier> idMap = TransformerStorageManager.getInstance().retrieveLegacyTransformerIdMap(request.getStorageContext());

        //Sets the data to result
        TaskResult<Map<Integer, TeamsIdentifier>> taskResult = new TaskResult<Map<Integer, TeamsIdentifier>>();
        // The map from storage is handed on as is, keyed by the integer id.
        taskResult.setResultObject(idMap);

        log.trace("<<<Execute. RetrieveLegacyTransformerIdMapTask");
        return taskResult;
    }



}
