/*
 * Task that reads one TPref setting as an integer and returns it widened to a Long. If the key
 * cannot be read, a warning is logged and the task returns result code 0 with a null result
 * object.
 */
package com.eldanex.server.security.legacy.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PreferenceException;
import com.eldanex.common.prefs.TPrefJApi;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Legacy implementation of retrieving system configuration data (TPref).
 *
 */
public class RetrieveSystemConfigNumericTask 
    extends TeamsTask<Long>
{
    private final static Log log = LogFactory.getLog(RetrieveSystemConfigNumericTask.class);
    private String component;
    private String section;
    private String key;
    
    public RetrieveSystemConfigNumericTask(String component, String section, String key)
    {
        this.component = component;
        this.section = section;
        this.key = key;
    }

    @Override
    protected TaskResult<Long> executeTask(
        TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>RetrieveSystemConfigNumericTask");

        Long result = null;
        try
        {
            // A new TPrefJApi is created on each execution. Only PreferenceException is caught
            // below, so a RuntimeException from construction propagates to the caller.
            TPrefJApi xpref = new TPrefJApi();
            int value = xpref.TPrefGetInt(component, section, key);
            // The int from TPrefGetInt is boxed into a Long. Every value is exactly representable,
            // for example -5 becomes -5L.
            result = new Long(value);
            if(log.isDebugEnabled())
            {
                StringBuffer buff = new StringBuffer();
                buff.append("Get system config string - component [")
                    .append(component)
                    .append("], section [")
                    .append(section)
                    .append("], key [")
                    .append(key)
                    .append("], value [")
                    .append(value)
                    .append("].");
                
                log.debug(buff.toString());
            }
        }
        catch (PreferenceException e)
        {
            // A missing or non-integer setting is only logged, leaving the result null.
            log.warn("Did not find system configuration string: " + e.getMessage());
        }

        TaskResult<Long> taskResult = new TaskResult<Long>();
        // The success code is reported whether or not a value was found. Callers tell "not found"
        // apart only by the null result.
        taskResult.getResultDetails().setResultCode(0);
        taskResult.getResultDetails().setResultObject(result);
        log.trace("<<<RetrieveSystemConfigNumericTask");
        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(
        TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
    }

}
