/*
 * Fetches the password rules for one user partition through OtdsUtil and returns them as the task
 * result. The partition is either given to the constructor or taken from the OTMM_USER_PARTITION
 * preference. Any exception from the lookup is logged and rethrown as a BaseTeamsException, so the
 * result object is set only on success.
 */
package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.system.PasswordRules;
import com.weldero.mediamanager.otds.OtdsUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve the password rules from OTDS
 */
public class RetrievePasswordRulesTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(RetrievePasswordRulesTask.class);

    private String _userPartition;

    /**
     * Static and not final, and read a single time when the class initialises, so later preference
     * changes do not reach it. The no-arg constructor copies whatever value it holds when the task
     * is created.
     */
    public static String OTMM_USER_PARTITION = Preferences.getPreference("OTDS", "GENERAL", "OTMM_USER_PARTITION");

    public RetrievePasswordRulesTask()
    {
        // Logged at warn level each time the default partition is chosen, which marks callers that
        // named no partition.
        log.warn("Retrieving Passord Policy for default partition");
        _userPartition = OTMM_USER_PARTITION;
    }

    public RetrievePasswordRulesTask(String userPartition)
    {
        _userPartition = userPartition;
    }

    /**
     * Retrieve the password rules from OTDS
     *
     * @param request task request
     * @param session security session
     * @return password rules
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          In the event of an error
     */
    @Override
    protected TaskResult<PasswordRules> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug(">>" + RetrievePasswordRulesTask.class.getSimpleName());
        }

        TaskResult<PasswordRules> result = new TaskResult<PasswordRules>();

        // The catch takes every failure of the lookup, unchecked ones included, so callers get one
        // message key for all of them.
        try
        {
            PasswordRules rules = OtdsUtil.retrievePasswordRules(_userPartition);
            result.setResultObject(rules);
        }
        catch (Exception e)
        {
            log.warn("Error retrieving password rules:  " + e);
            throw new BaseTeamsException("message.error.system.settings.retrieval.failed",
                    "Error retrieving password rules", e);
        }

        if (log.isDebugEnabled())
        {
            log.debug("<<" + RetrievePasswordRulesTask.class.getSimpleName());
        }

        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Nothing to validate
    }
}
