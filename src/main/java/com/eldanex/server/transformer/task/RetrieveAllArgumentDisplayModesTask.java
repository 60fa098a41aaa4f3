package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.ArgumentDisplay;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve ArgumentDisplayMode data
 *
 */
public class RetrieveAllArgumentDisplayModesTask extends TeamsTask<Map<Long, ArgumentDisplay>>
{

    // static initializations
    public static final Log log = LogFactory.getLog(RetrieveAllArgumentDisplayModesTask.class);

    /**
     * Takes no parameters because every argument display mode is returned; there is nothing to
     * validate before running.
     */
    public RetrieveAllArgumentDisplayModesTask()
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
    protected TaskResult<Map<Long, ArgumentDisplay>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

        log.trace(">>executeTask()");

        // The result object is the map returned by the storage manager, so any null or emptiness
        // it has passes through unchanged.
        TaskResult<Map<Long, ArgumentDisplay>> result = new TaskResult<Map<Long, ArgumentDisplay>>();

        // This empty map is replaced by the storage call below, so it never reaches the result.
        Map<Long, ArgumentDisplay> mapIdToArgumentDisplay = new HashMap<Long, ArgumentDisplay>();

        // Retrieve all argument display modes keyed by id
        mapIdToArgumentDisplay = TransformerStorageManager.getInstance().retrieveArgDisplayMap(request.getStorageContext());

        result.setResultObject(mapIdToArgumentDisplay);

        log.trace("<<executeTask()");

        return result;

    }
}
