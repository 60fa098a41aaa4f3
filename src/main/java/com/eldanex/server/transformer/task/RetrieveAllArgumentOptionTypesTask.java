package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.ArgumentOptionType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve all argument option types data
 *
 */
public class RetrieveAllArgumentOptionTypesTask extends TeamsTask<Map<Long, ArgumentOptionType>>
{

    // static initializations
    public static final Log log = LogFactory.getLog(RetrieveAllArgumentOptionTypesTask.class);

    /**
     * Takes no parameters because every argument option type is returned; there is nothing to
     * validate before running.
     */
    public RetrieveAllArgumentOptionTypesTask()
    {
    }

    /**
     * Method to validate the request and parameters
     *
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }

    /**
     * sub class implementation to execute the request data and respond a result
     *
     * @param request
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    @Override
    protected TaskResult<Map<Long, ArgumentOptionType>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

        log.trace(">>executeTask()");

        TaskResult<Map<Long, ArgumentOptionType>> result = new TaskResult<Map<Long, ArgumentOptionType>>();

        // This empty map is replaced by the storage call below, so it never reaches the result.
        Map<Long, ArgumentOptionType> mapIdToArgumentOptionType = new HashMap<Long, ArgumentOptionType>();

        //Retrieve all argument option types keyed by id
        mapIdToArgumentOptionType = TransformerStorageManager.getInstance().retrieveArgOptionTypeMap(request.getStorageContext());

        // The map from storage is passed through unchanged, including a null or empty one.
        result.setResultObject(mapIdToArgumentOptionType);

        log.trace("<<executeTask()");

        return result;

    }
}
