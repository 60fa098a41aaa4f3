/*
 * Reads the event configurations from EventStorageManager as a map keyed by identifier and returns
 * it in a TaskResult, substituting an empty map when storage returns null.
 */
package com.eldanex.server.event.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.EventConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.event.entity.EventStorageManager;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that retrieves the event configurations, keyed by their identifiers.
 */
public class RetrieveEventConfigurationsTask extends TeamsTask<Map<TeamsIdentifier, EventConfiguration>>
{
    /** The logger. */
    private static final Log log = LogFactory.getLog(RetrieveEventConfigurationsTask.class);


    /**
     * The task has no constructor arguments or fields to check, so this method does nothing.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) 
        throws BaseTeamsException
    {
        //No parameters to validate.
    }


    protected TaskResult<Map<TeamsIdentifier, EventConfiguration>> executeTask( TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>executeTask()");


        // The lookup uses the storage context from the request; the map is passed on as returned,
        // without copying.
        Map<TeamsIdentifier, EventConfiguration> eventMap =  
            EventStorageManager.getInstance().retrieveEventConfigurationMap(request.getStorageContext());

        // A null map from storage becomes Collections.emptyMap(), so callers can iterate the
        // result without a null check, but in that case the map rejects any modification.
        if (eventMap == null)
        {
            eventMap = Collections.emptyMap();
        }

        TaskResult<Map<TeamsIdentifier, EventConfiguration>> result = new TaskResult<Map<TeamsIdentifier, EventConfiguration>>();
        result.setResultObject(eventMap);

        log.trace("<<executeTask()");

        return result;
    }
}
