/*
 * Saves a caller-supplied list of event configurations through EventStorageManager, then drops the
 * cached event configuration entry, and returns Boolean.TRUE. Validation walks the same list and
 * requires each configuration and its event id, external-enabled flag and legacy logging
 * destination to be non-null.
 */
package com.eldanex.server.event.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.EventConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.event.entity.EventStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateEventConfigurationsTask extends TeamsTask<Boolean>
{

    private static final Log log = LogFactory.getLog(UpdateEventConfigurationsTask.class);
    private List<EventConfiguration> listOfEventConfigurations = null;
    /**
     * Built from the EventStorageManager class name plus a fixed suffix; the eviction below only
     * takes effect if this equals the key the configurations were cached under in the EVENT_INFO
     * region.
     */
    private static final String EVENT_CONFIG_CACHE_KEY = EventStorageManager.class.getName() + "-EVENT_CONFIG";
    
    public UpdateEventConfigurationsTask(List<EventConfiguration> listOfEventConfigurations)
    {
        this.listOfEventConfigurations = listOfEventConfigurations;
    }

    /**
     * Update the list of event configurations
     */
    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>UpdateEventConfigurationsTask");

        // The write comes before the cache eviction. Evicting first would let a read between the
        // two steps cache the old configurations again.
        EventStorageManager.getInstance().updateEventConfigurations(listOfEventConfigurations, 
                request.getStorageContext());
        
        // Remove the event configurations from cache
        CacheManager.getInstance().removeCachedObject("EVENT_INFO", EVENT_CONFIG_CACHE_KEY);

        // The result is TRUE on every normal return; failures surface only as thrown exceptions.
        TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
        taskResult.setResultObject(Boolean.TRUE);
        
        log.trace("<<<UpdateEventConfigurationsTask");

        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException
    {
        // The first element that fails a check stops validation, so later elements are not
        // examined.
        for (EventConfiguration eventConfiguration : listOfEventConfigurations)
        {
            super.assertParameterNotNull("eventConfiguration", eventConfiguration);
            super.assertParameterNotNull("eventId", eventConfiguration.getEventId());
            super.assertParameterNotNull("isEnabledExternal", eventConfiguration.isEnabledExternal());
            super.assertParameterNotNull("loggingDestination", eventConfiguration.getLegacyLoggingDest());
        }      
    }
}
