/*
 * Looks up one public system setting by the PrefDataId given to the constructor. It loads the
 * whole public configuration map through TPrefJApi and returns only that entry. A null map and an
 * absent key both give a null result object, so callers cannot tell them apart. Errors are logged
 * and rethrown as BaseTeamsException.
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

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrievePublicSystemSettingTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(RetrievePublicSystemSettingTask.class);

    /**
     * The key is fixed at construction and matched using the returned map's own key lookup.
     */
    private PrefDataId _prefId;

    public RetrievePublicSystemSettingTask(PrefDataId prefId)
    {
        _prefId = prefId;
    }

    @Override
    protected TaskResult<PrefData> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug(">>" + RetrievePublicSystemSettingTask.class.getSimpleName());
        }

        TaskResult taskResult = new TaskResult();

        try
        {
            TPrefJApi pref = new TPrefJApi();
            Map<PrefDataId, PrefData> publicSettings = pref.retrievePublicSystemConfiguration();

            // Stays null unless the map exists and holds the key. For example, a map without
            // _prefId leaves setting null, and that null is returned as a normal result rather
            // than an error.
            PrefData setting = null;
            if (publicSettings != null)
            {
                setting = publicSettings.get(_prefId);
            }

            taskResult.setResultObject(setting);
        }
        catch (Exception e)
        {
            log.warn("Error retrieving public settings:  " + e);
            throw new BaseTeamsException("message.error.system.settings.retrieval.failed",
                    "Error retrieving public system settings", e);
        }

        if (log.isDebugEnabled())
        {
            log.debug("<<" + RetrievePublicSystemSettingTask.class.getSimpleName());
        }

        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Nothing to validate
    }
}
