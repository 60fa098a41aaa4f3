/*
 * Returns the administrator e-mail address stored in the public system configuration. It delegates
 * to RetrievePublicSystemSettingTask for that one key, and the result is null when the setting is
 * absent. Any failure is logged and rethrown under a settings-retrieval message key.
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

public class RetrieveAdministratorEmailAddressTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(RetrieveAdministratorEmailAddressTask.class);

    @Override
    protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug(">>" + RetrieveAdministratorEmailAddressTask.class.getSimpleName());
        }

        TaskResult<String> emailResult = new TaskResult<String>();

        try
        {
            // Key of the setting as category, section and name; it must match a key in the public
            // configuration map or the result is null.
            PrefDataId prefId = new PrefDataId("COMMON", "SERVER", "ADMIN_EMAIL_ADDRESS");
            RetrievePublicSystemSettingTask task = new RetrievePublicSystemSettingTask(prefId);
            // executeTask is protected; calling it directly works because both tasks share a
            // package.
            TaskResult<PrefData> settingValueResult = task.executeTask(request, session);

            PrefData prefDataResult = settingValueResult.getResultObject();

            // Stays null when the setting is not present, and null is then the task's result.
            String emailAddress = null;
            if (prefDataResult != null)
            {
                emailAddress = prefDataResult.getValue();
            }

            if (log.isDebugEnabled())
            {
                log.debug("Administrator email address: " + emailAddress);
            }

            emailResult.setResultObject(emailAddress);
        }
        catch (Exception e)
        {
            // Catching Exception also catches a BaseTeamsException from the inner task, which is
            // wrapped again here.
            log.warn("Error retrieving administrator email address:  " + e);
            throw new BaseTeamsException("message.error.system.settings.retrieval.failed",
                    "Error retrieving administrator email address", e);
        }

        if (log.isDebugEnabled())
        {
            log.debug("<<" + RetrieveAdministratorEmailAddressTask.class.getSimpleName());
        }

        return emailResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Nothing to validate
    }
}
