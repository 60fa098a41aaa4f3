package com.eldanex.server.common.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;

import javax.annotation.Resource;
import javax.ejb.SessionContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for all TEAMS Session beans - provides reusable functionality
 */
public abstract class TeamsSessionBean
{
    private static final Log log = LogFactory.getLog(TeamsSessionBean.class);

    /**
     * Never read in this class; every overload without explicit flags passes a literal true for
     * security session validation instead.
     */
    private static final boolean DEFAULT_SECURITY_SESSION_VALIDATION = true;
    /**
     * Read once at class load, so changing the preference needs a restart. Any value other than
     * "true" (ignoring case) turns the check off.
     */
    private static final boolean DEFAULT_SESSION_EXISTS_VALIDATION =
            Preferences.getPreference("COMMON", "SERVER", "VALIDATE_SESSION_EXISTS", "true").equalsIgnoreCase("true");

    @Resource
    private SessionContext _sessionContext;

    /**
     * Get the session context
     *
     * @return
     */
    protected SessionContext getSessionContext()
    {
        return _sessionContext;
    }

    /**
     * Build a task request object whose storage context is in read only mode
     *
     * @return
     */
    protected TaskRequest buildReadOnlyTaskRequest()
    {
        // Each call builds a fresh storage context, so read-only mode never leaks into other
        // requests.
        StorageContext context = new StorageContext();
        context.setReadOnlyMode(true);

        return new TaskRequest(context);
    }

    /**
     * Execute the task with the default value of "true" for security session validation and 
     * default value for session exists based on preferences
     *
     * @param task
     * @param session
     * @param <ResultType>
     * @return
     * @throws BaseTeamsException
     */
    protected <ResultType> TaskResult<ResultType> executeTask(TeamsTask<ResultType> task, SecuritySession session) throws BaseTeamsException
    {
        // Security session validation is always on here, while the session-exists check follows
        // the preference read at class load.
        return BeanHelper.executeTask(task, new TaskRequest(new StorageContext()), session,
                true, DEFAULT_SESSION_EXISTS_VALIDATION, _sessionContext);
    }

    /**
     * This method will run task against DB without any SecuritySession Validation.
     *
     * @param task
     * @param session
     * @param <ResultType>
     * @return
     * @throws BaseTeamsException
     */
    protected <ResultType> TaskResult<ResultType> executeTaskWithoutValidation(TeamsTask<ResultType> task, SecuritySession session) throws BaseTeamsException
    {
        // Both checks are off, so the task runs even for a session that would otherwise be
        // rejected.
        return BeanHelper.executeTask(task, new TaskRequest(new StorageContext()), session,
                false, false, _sessionContext);


    }

    /**
     * Execute task with customized security session validation and session exists validation
     *
     * @param task
     * @param session
     * @param validateSecuritySession
     * @param validateSessionExists
     * @param <ResultType>
     * @return
     * @throws BaseTeamsException
     */
    protected <ResultType> TaskResult<ResultType> executeTask(TeamsTask<ResultType> task, SecuritySession session,
                                                              boolean validateSecuritySession, boolean validateSessionExists)
            throws BaseTeamsException
    {
        return BeanHelper.executeTask(task, new TaskRequest(new StorageContext()), session,
                validateSecuritySession, validateSessionExists, _sessionContext);
    }

    /**
     * Execute the task using the default of true for the security validation
     *
     * @param task
     * @param request
     * @param session
     * @param <ResultType>
     * @return
     * @throws BaseTeamsException
     */
    protected <ResultType> TaskResult<ResultType> executeTask(TeamsTask<ResultType> task, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // The caller supplies the request, for example one from buildReadOnlyTaskRequest, so its
        // storage context settings are kept.
        return BeanHelper.executeTask(task, request, session, true, DEFAULT_SESSION_EXISTS_VALIDATION, _sessionContext);
    }

    /**
     * Helper method which extracts a BaseTeamsException instance from the task result. If the task failed with a BaseTeamsException,
     * then return it, otherwise wrap the exception in a BaseTeamsException using the messageId specified.
     *
     * @param result task result from a previously failed task.
     * @param messageId
     * @param debugMessage
     * @return
     */
    protected BaseTeamsException extractBaseTeamsExceptionFromFailedTaskResult(TaskResult result, String messageId, String debugMessage)
    {
        log.trace(">>extractBaseTeamsExceptionFromFailedTaskResult()");
        BaseTeamsException bte = null;
        // A task result without an aggregate exception still yields a new exception carrying only
        // the message id and debug message.
        if(result.getResultDetails().getAggregateException() != null)
        {
            Exception e = result.getResultDetails().getAggregateException();
            // An existing BaseTeamsException is returned as is, so its own message id wins over
            // the one passed in.
            if(e instanceof BaseTeamsException)
            {
                bte = (BaseTeamsException)e;
            }
            else
            {
                bte = new BaseTeamsException(messageId, debugMessage, e);
            }
        }
        else
        {
            bte = new BaseTeamsException(messageId, debugMessage);
        }
        log.trace("<<extractBaseTeamsExceptionFromFailedTaskResult()");
        return bte;
    }
}
