/*
 * Looks up the web applications base URL stored as the WEB_APPLICATIONS/CONFIG/WEB_APPS_BASE_URL
 * system setting and returns it as a string. It runs a RetrieveSystemSettingsByPrefDataIdTask for
 * that setting through its execute method, with a null request and the caller's session. A missing
 * setting gives a null URL, and any exception is wrapped in a BaseTeamsException with the
 * settings-retrieval error key.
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
 * Retrieve base url of server (typically for notification and help
 * emails).
 */
public class RetrieveBaseServerUrlTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(RetrieveBaseServerUrlTask.class);

    /**
     * Default constructor.
     */
    public RetrieveBaseServerUrlTask()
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
            log.debug(">>RetrieveBaseServerUrlTask");
        
        TaskResult<String> urlResult = new TaskResult<String>();
        try {
            // Get the system setting holding the WEB_APPS_BASE_URL value
            PrefDataId prefId = new PrefDataId( "WEB_APPLICATIONS", "CONFIG", "WEB_APPS_BASE_URL" );
            // The same delegation as the administrator email lookup, with a different setting
            // identifier.
            RetrieveSystemSettingsByPrefDataIdTask task = new RetrieveSystemSettingsByPrefDataIdTask(prefId);
            
            // Calls execute on the inner task, whereas the administrator email task calls
            // executeTask; the request passed is null.
            TaskResult<PrefData> settingValueResult = task.execute(null, session);
            PrefData prefDataResult = settingValueResult.getResultObject();            

            String url= null;
            // A missing setting leaves the URL null instead of raising an error, so callers must
            // check for null.
            if (prefDataResult != null){
                url = prefDataResult.getValue();
            }

            if (log.isDebugEnabled()) {
                    log.debug("Base server URL: " + url);
            }
            urlResult.setResultObject(url);
        }
        catch (Exception e)
        {
            log.warn("Error retrieving base server URL:  " + e);
            // Every exception is wrapped with this message key and kept as the cause, so callers
            // see one error type whatever failed.
            throw new BaseTeamsException("message.error.system.settings.retrieval.failed","Error retrieving base server URL",e);
        }

        if (log.isDebugEnabled()) {
            log.debug("<<RetrieveBaseServerUrlTask");
        }
        return urlResult;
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
