/*
 * Reads the public system configuration through a fresh TPrefJApi and returns its map from
 * PrefDataId to PrefData as the result object. Any exception is logged at warn level and rethrown
 * as a BaseTeamsException. It uses the same message key as the password-rules and single-setting
 * tasks. No parameters are checked.
 */
package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.common.prefs.TPrefJApi;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.system.Announcement;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve the system configuration.
 */
public class RetrievePublicSystemConfigurationTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(RetrievePublicSystemConfigurationTask.class);

    /**
     * Retrieve the system configuration.
     *
     * @param request task request
     * @param session security session
     * @return map of available settings
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          In the event of an error
     */
    @Override
    protected TaskResult<List<Announcement>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug(">>" + RetrievePublicSystemConfigurationTask.class.getSimpleName());
        }

        TaskResult taskResult = new TaskResult();

        try
        {
            // A new TPrefJApi is created on each execution, so no instance is shared between
            // calls.
            TPrefJApi pref = new TPrefJApi();
            Map<PrefDataId, PrefData> publicSettings = pref.retrievePublicSystemConfiguration();
            // The map is stored exactly as returned, null included. The single-setting task, by
            // contrast, guards against a null map.
            taskResult.setResultObject(publicSettings);
        }
        catch (Exception e)
        {
            log.warn("Error retrieving public settings:  " + e);
            throw new BaseTeamsException("message.error.system.settings.retrieval.failed",
                    "Error retrieving public system settings", e);
        }

        if (log.isDebugEnabled())
        {
            log.debug("<<" + RetrievePublicSystemConfigurationTask.class.getSimpleName());
        }

        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Nothing to validate
    }
}
