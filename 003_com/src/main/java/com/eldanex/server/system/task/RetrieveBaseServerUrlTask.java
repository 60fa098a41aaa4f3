/*
 * Returns the configured base URL of the web applications from the public system configuration. It
 * delegates to RetrievePublicSystemSettingTask for that one key and yields null when the setting
 * is missing. Any error becomes a BaseTeamsException with the settings-retrieval key.
 */
package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveBaseServerUrlTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(RetrieveBaseServerUrlTask.class);

    @Override
    protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug(">>" + RetrieveBaseServerUrlTask.class.getSimpleName());
        }

        TaskResult<String> urlResult = new TaskResult<String>();

        try
        {
            // Key as category, section and name; a mismatch simply gives a null URL.
            PrefDataId prefId = new PrefDataId("WEB_APPLICATIONS", "CONFIG", "WEB_APPS_BASE_URL");
            RetrievePublicSystemSettingTask task = new RetrievePublicSystemSettingTask(prefId);
            // Direct executeTask call on a task in the same package.
            TaskResult<PrefData> settingValueResult = task.executeTask(request, session);

            PrefData prefDataResult = settingValueResult.getResultObject();

            // Null unless the setting exists, so callers must handle a null URL.
            String url = null;
            if (prefDataResult != null)
            {
                url = prefDataResult.getValue();
            }

            if (log.isDebugEnabled())
            {
                log.debug("Base server URL: " + url);
            }

            urlResult.setResultObject(url);
        }
        catch (Exception e)
        {
            // The exception is logged through its toString, so no stack trace appears in this
            // warning.
            log.warn("Error retrieving base server URL:  " + e);
            throw new BaseTeamsException("message.error.system.settings.retrieval.failed",
                    "Error retrieving base server URL", e);
        }

        if (log.isDebugEnabled())
        {
            log.debug("<<" + RetrieveBaseServerUrlTask.class.getSimpleName());
        }

        return urlResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Nothing to validate
    }
}
