/*
 * Checks a security session against stored session data and returns the boolean outcome as the
 * result object. executeTask uses the session passed to it when that is not null, otherwise the
 * one given to the constructor, and keeps the chosen session in the field.
 * validateRequestAndParameters asserts that its own session argument is not null, not the field.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidateSessionTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(ValidateSessionTask.class);

    private SecuritySession session = null;

    public ValidateSessionTask(SecuritySession session)
    {
        this.session = session;
    }

    public ValidateSessionTask()
    {
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // The parameter shadows the field, so a session supplied only through the constructor does
        // not satisfy this check.
        super.assertParameterNotNull("session", session);
    }

    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        boolean isValid = false;
        
        if(session != null)
        {
            // Because the field is overwritten, a later execution with a null session would reuse
            // this session.
            this.session = session;
        }

        isValid = SecuritySessionStorageManager.getInstance().authenticateUserSession(this.session, request.getStorageContext());

        //populate result with the validation outcome
        TaskResult taskResult = new TaskResult();        
        // The boolean is autoboxed into the untyped result object.
        taskResult.setResultObject(isValid);
        log.trace("<<executeTask()");
        return taskResult;
    }
}
