package com.eldanex.server.common.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import javax.annotation.Resource;
import javax.ejb.SessionContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for TEAMS session beans
 * 
 */
public abstract class TeamsSessionBean
{

    private static final Log log = LogFactory.getLog(TeamsSessionBean.class);

    private static final boolean DEFAULT_SECURITY_SESSION_VALIDATION = BeanHelper.PERFORM_SECURITY_SESSION_VALIDATION;

    @Resource    
    private SessionContext _sessionContext;

    /**
     * Returns the session context
     * 
     * @return SessionContext the session context
     */
    protected SessionContext getSessionContext()
    {
        return _sessionContext;
    }

    /**
     * Builds a Read only TaskRequest
     * 
     * @return TaskRequest the task request
     */
    protected TaskRequest buildReadOnlyTaskRequest()
    {
        StorageContext context = new com.eldanex.server.storage.internal.StorageContext();

        context.setReadOnlyMode(true);

        return new TaskRequest(context);
    }

    protected <ResultType> TaskResult<ResultType> executeTask(TeamsTask<ResultType> task, 
                                                              SecuritySession session)
        throws BaseTeamsException
    {
        return BeanHelper.executeTask(task, 
                                      new TaskRequest(new com.eldanex.server.storage.internal.StorageContext()), 
                                      session, 
                                      DEFAULT_SECURITY_SESSION_VALIDATION,
                                      performDefaultSessionExistsValidation(),
                                      _sessionContext);
    }

    /**
     * Same as execute() method, except with no validation performed
     */
    protected <ResultType> TaskResult<ResultType> executeTaskWithoutValidation(TeamsTask<ResultType> task, 
                                                              SecuritySession session)
        throws BaseTeamsException
    {
        return BeanHelper.executeTask(task, 
                                      new TaskRequest(new com.eldanex.server.storage.internal.StorageContext()), 
                                      session, 
                                      BeanHelper.DONT_DO_SECURITY_SESSION_VALIDATION,
                                      BeanHelper.DONT_DO_SESSION_EXISTS_VALIDATION,
                                      _sessionContext);
    }

    protected <ResultType> TaskResult<ResultType> executeTask(TeamsTask<ResultType> task, 
                                                              SecuritySession session, 
                                                              boolean validateSecuritySession,
                                                              boolean validateSessionExists)
        throws BaseTeamsException
    {
        return BeanHelper.executeTask(task, 
                                      new TaskRequest(new com.eldanex.server.storage.internal.StorageContext()), 
                                      session, 
                                      validateSecuritySession,
                                      validateSessionExists,
                                      _sessionContext);
    }

    /**
     * Executes an arbitrary task.
     * 
     * @param task the task to execute
     * @param request the task request
     * @param session the security session
     * 
     * @return the TaskResult
     * @Throws BaseTeamsException in case of error
     */
    protected <ResultType> TaskResult<ResultType> executeTask(TeamsTask<ResultType> task, 
                                                              TaskRequest request, 
                                                              SecuritySession session)
        throws BaseTeamsException
    {
        return BeanHelper.executeTask(task, 
                                      request, 
                                      session, 
                                      DEFAULT_SECURITY_SESSION_VALIDATION, 
                                      performDefaultSessionExistsValidation(),
                                      _sessionContext);
    }

    /**
     * Builds a BaseTeamsException from a failed task result.
     * 
     * @param result the failed task result
     * @param messageId the message id used if a new exception is created
     * @param debugMessage the debug message used if a new exception is created
     * @return the exception
     */
    protected BaseTeamsException extractBaseTeamsExceptionFromFailedTaskResult(TaskResult result, 
                                                                               String messageId, 
                                                                               String debugMessage)
    {
        log.trace(">>extractBaseTeamsExceptionFromFailedTaskResult()");
        
        BaseTeamsException bte = null;

        // first check to see if aggregate exception filled in...
        if (result.getResultDetails().getAggregateException() != null)
        {
            // use aggregate exception if it was filled in
            Exception e = result.getResultDetails().getAggregateException();

            if (e instanceof BaseTeamsException)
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
            // build an exception based on the passed-in parameters
            bte = new BaseTeamsException(messageId, debugMessage);
        }
        
        log.trace("<<extractBaseTeamsExceptionFromFailedTaskResult()");
        return bte;
    }

    /**
     * Returns TRUE if the database setting for the "validate session exists" method is to validate.
     * FALSE otherwise.
     * 
     * @return true if the database setting for the "validate session exists" method is to validate.
     */
    private static boolean performDefaultSessionExistsValidation()
    {
        return SystemSettingTaskHelper.getSystemSetting("COMMON",
                "SERVER", "VALIDATE_SESSION_EXISTS", "true")
                .equalsIgnoreCase("true");
    }
}
