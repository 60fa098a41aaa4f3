/*
 * Task that reads one TPref setting, identified by component, section and key, and returns it as
 * SystemConfigurationData. It first tries to read the setting as a string, and only if that fails
 * tries it as an integer, recording which type matched. If neither lookup succeeds, the task still
 * reports result code 0 with a null result object. A failure to construct TPrefJApi is the only
 * error it rethrows, wrapped in a BaseTeamsException.
 */
package com.eldanex.server.security.legacy.session.task;

import com.eldanex.common.SystemConfigurationData;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PreferenceException;
import com.eldanex.common.prefs.TPrefJApi;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveSystemConfigDataTask 
    extends TeamsTask<SystemConfigurationData>
{
    private final static Log log = LogFactory.getLog(RetrieveSystemConfigDataTask.class);
    private String component;
    private String section;
    private String key;
    
    public RetrieveSystemConfigDataTask(String component, String section, String key) 
    {
        this.component = component;
        this.section = section;
        this.key = key;
        // The debug message is built only when debug is enabled, which avoids the string work on
        // every construction.
        if(log.isDebugEnabled())
        {
            StringBuffer buff = new StringBuffer("Getting System Config value for ");
            buff.append(component).append("/").append(section).append("/")
                .append(key);
            log.debug(buff.toString());
        }
    }
    
    protected Object validateUserCanExecuteTask(SecuritySession session) 
    {
        return null;
    }

    @Override
    protected TaskResult<SystemConfigurationData> executeTask(
        TaskRequest request, SecuritySession session) 
            throws BaseTeamsException 
    {
        log.trace(">>>RetrieveSystemConfigDataTask");
        SystemConfigurationData result = null;
        TPrefJApi xpref = null;
        try
        {
            // A RuntimeException thrown while allocating TPrefJApi is converted into a
            // BaseTeamsException with the original as its cause, so callers see the checked task
            // exception.
            xpref = new TPrefJApi();
        }
        catch (RuntimeException e)
        {
            BaseTeamsException bte = new BaseTeamsException("message.error.security.internal.error", "RetrieveSystemConfigDataTask could not allocate TPrefJApi.");
            bte.initCause(e);
            throw bte;
        }

        try
        {
            // The string lookup comes first. If it succeeds, the value is kept as text with the
            // string data type, and the numeric lookup below is skipped.
            String value = xpref.TPrefGetString(component, section, key);
            result = new SystemConfigurationData(component, section, key);
            result.setValue(value);
            result.setDataType(SystemConfigurationData.DATA_TYPE__STRING);
        }
        catch(PreferenceException e)
        {
            log.debug("Did not find requested value as string.");
        }
        
        // Reached with a null result only when the string lookup threw PreferenceException. For
        // example, a stored integer 42 becomes the value "42" with the numeric data type.
        if(result == null)
        {
            try
            {
                int value = xpref.TPrefGetInt(component, section, key);
                result = new SystemConfigurationData(component, section, key);
                result.setValue("" + value);
                result.setDataType(SystemConfigurationData.DATA_TYPE__NUMERIC);
            }
            catch(PreferenceException e)
            {
                StringBuffer buff = new StringBuffer("Did not find requested ");
                buff.append("System Config value for ").append(component)
                    .append("/").append(section).append("/").append(key);
                // Both lookups failed, which is logged at warn level. The result stays null
                // instead of raising an error.
                log.warn(buff.toString());
            }
        }
        
        TaskResult<SystemConfigurationData> taskResult = 
            new TaskResult<SystemConfigurationData>();
        // Result code 0 is set even when the result is null, so callers must null-check the result
        // object to detect a missing setting.
        taskResult.getResultDetails().setResultCode(0);
        taskResult.getResultDetails().setResultObject(result);
        log.trace("<<<RetrieveSystemConfigDataTask");
        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(
        TaskRequest request, SecuritySession session)
            throws BaseTeamsException 
    {
    }
}
