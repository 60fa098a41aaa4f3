/*
 * Looks up the administrator email address stored as the COMMON/SERVER/ADMIN_EMAIL_ADDRESS system
 * setting and returns it as a string. It builds a RetrieveSystemSettingsByPrefDataIdTask for that
 * setting and calls its executeTask directly, with a null request and the caller's session. A
 * missing setting yields a null address rather than an error, while any exception is wrapped in a
 * BaseTeamsException with the settings-retrieval error key.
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

/**
 * Retrieve email address of "Administrator" (typically for notification and help
 * emails).
 */
public class RetrieveAdministratorEmailAddressTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(RetrieveAdministratorEmailAddressTask.class);

    /**
     * Default constructor.
     */
    public RetrieveAdministratorEmailAddressTask()
    {
                
    }
    
    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (log.isDebugEnabled())
            log.debug(">>RetrieveAdministratorEmailAddressTask");
        
        TaskResult<String> emailResult = new TaskResult<String>();
        try {
            // Get the system setting holding the administrator email address
            PrefDataId prefId = new PrefDataId("COMMON", "SERVER", "ADMIN_EMAIL_ADDRESS");
            // The lookup is delegated to another task so that the setting is read the same way as
            // any other single setting.
            RetrieveSystemSettingsByPrefDataIdTask task = new RetrieveSystemSettingsByPrefDataIdTask(prefId);
            
            // Calls executeTask directly, not execute, and passes null for the request; only the
            // session is passed through.
            TaskResult<PrefData> settingValueResult = task.executeTask(null, session);
            PrefData prefDataResult = settingValueResult.getResultObject();            

            String emailAddress = null;
            // When no setting is found the result object stays null, so callers must handle a null
            // address.
            if (prefDataResult != null){
                emailAddress = prefDataResult.getValue();
            }

            if (log.isDebugEnabled()) {
                    log.debug("Administrator email address: "
                                    + emailAddress);
            }
            emailResult.setResultObject(emailAddress);
        }
        catch (Exception e)
        {
            log.warn("Error retrieving administrator email address:  " + e);
            // Every exception, including a BaseTeamsException from the inner task, is wrapped in a
            // new one with this message key, and the original is kept as the cause.
            throw new BaseTeamsException("message.error.system.settings.retrieval.failed","Error retrieving administrator email address",e);
        }

        if (log.isDebugEnabled()) {
            log.debug("<<RetrieveAdministratorEmailAddressTask");
        }
        return emailResult;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

    }
}
