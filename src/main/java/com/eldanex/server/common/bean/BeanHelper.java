package com.eldanex.server.common.bean;

import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.exception.InvalidSecuritySessionException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.server.security.util.SecuritySessionValidationUtil;
import com.eldanex.server.storage.StorageContext;

import javax.ejb.EJBContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BeanHelper
{
    private static final Log log = LogFactory.getLog(BeanHelper.class);

    public static final boolean PERFORM_SECURITY_SESSION_VALIDATION = true;
    public static final boolean DONT_DO_SECURITY_SESSION_VALIDATION = false;

    public static final boolean PERFORM_SESSION_EXISTS_VALIDATION = true;
    public static final boolean DONT_DO_SESSION_EXISTS_VALIDATION = false;

    /**
     * Executes an arbitrary task
     * 
     * @param task the task to execute
     * @param request the task request paramemters
     * @param session the security session
     * @param validateSecuritySession flag saying whether or not to validate the security session
     * @param validateSessionExists flag saying whether or not to validate that the session exists
     * @param ejbContext the bean context for setting rollback
     * 
     * @return the TaskResult
     * @Throws BaseTeamsException in case of error
     */
    protected static <A> TaskResult<A> executeTask(
                                    TeamsTask<A> task, 
                                    TaskRequest request, 
                                    SecuritySession session, 
                                    boolean validateSecuritySession,
                                    boolean validateSessionExists,
                                    EJBContext ejbContext)
            throws BaseTeamsException
    {
        if (LogUtils.IS_SESSION_LOGGING_ENABLED)
        {
            LogUtils.setSessionLogData(
                            session,
                            "SERVER");            
        }

        log.trace("::executeTask()");
        TaskResult<A> result = null;

        try
        {
            try
            {
                // perform authentication of the session and validate integrity of
                // the session
                validateSession(request,
                                session, 
                                validateSecuritySession,
                                validateSessionExists);
    
                log.debug("Executing task...");
                result = task.execute(request, session);
                log.debug("Task complete.");

                // set our transaction to be rolled back if the
                // invocation fails
                if (request.getBulkErrorHandlingAction().compareTo(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING) == 0)
                {
                    // ok, we need to process specially in this case
                    if (result.getResultDetails().getResultCode() == 2)
                    {
                        log.info("Task failed. Rolling back transaction.");
    
                        rollbackTransaction(ejbContext);
                    }        
                }
                else
                {
                    // we can rely on overall success/failure of the task result
                    if (!result.isResultSuccessful())
                    {
                        log.info("Task failed. Rolling back transaction.");                    
        
                        rollbackTransaction(ejbContext);
                    }
                }
            }
            catch (BaseTeamsException e)
            {
                log.info("BaseTeamsException thrown during task invocation.");
    
                LogUtils.logException(e, null, true);
    
                // set our transaction to be rolled back as an unhandled exception
                // was thrown
                rollbackTransaction(ejbContext);
                throw e;
            }
            catch (Throwable t)
            {
                log.error("Unhandled exception: " + t.getMessage());
    
                BaseTeamsException bte = 
                    new BaseTeamsException(
                        "message.error.default", t.getMessage(), t);
    
                LogUtils.logException(bte, null, true);
    
                // set our transaction to be rolled back as an unhandled exception
                // was thrown
                rollbackTransaction(ejbContext);
                throw bte;
            }
        }
        finally
        {
            try
            {
                // close the storage context
                request.getStorageContext().close();
            }
            catch (BaseTeamsException te)
            {
                String msg = new StringBuffer("Unable to close storage context:")
                	.append(te).toString();
                
                log.error(msg, te);
            }

            if (LogUtils.IS_SESSION_LOGGING_ENABLED)
            {
                LogUtils.clearSessionLogData("SERVER");
            }
        }

        return result;
    }
    
    /**
     * Sets the rollback only indicator on the EJB context.
     * 
     * @param ejbContext the bean context for setting rollback
     */
    private static void rollbackTransaction(EJBContext ejbContext)
    {
        try
        {
            ejbContext.setRollbackOnly();
        }
        catch (IllegalStateException ise)
        {
            // will get this if trying to do setRollback only when we didn't come
            // in on an EJB method, so just eat the exception
            log.info("Set rollback only failed. EJB method was not called in the context of a transaction.");
        }
    }

    /**
     * Validates a security session
     * 
     * @param session the session to validate
     * @param validateSecuritySession whether or not to valiate the session
     * @throws BaseTeamsException in case of error
     */
    protected static void validateSession(
                                    TaskRequest request,
                                    SecuritySession session, 
                                    boolean validateSecuritySession,
                                    boolean validateSessionExists) 
            throws BaseTeamsException
    {
        if (validateSecuritySession)
        {
            // validate the session to ensure it was not hacked
            SecuritySessionValidationUtil.validateSecuritySessionWasNotAltered(session);
        }
        
        if (validateSessionExists)
        {
            // validate the session to ensure it exists
            validateSecuritySessionExists(
                    session, request.getStorageContext());
        }
    }

    /**
     * Validates a security session exists in the database
     * 
     * @param session the session to validate
     * @param context the current storage context
     * 
     * @throws BaseTeamsException in case of error
     */
    protected static void validateSecuritySessionExists(
                                    SecuritySession session, 
                                    StorageContext context)
        throws BaseTeamsException
    {
        log.trace(">>validateSecuritySessionExists()");

        if (!SecuritySessionStorageManager.getInstance().authenticateUserSession(session, context))
        {
            InvalidSecuritySessionException invalidSecurityException = 
                new InvalidSecuritySessionException("ComponentMsg393219", 
                                                    "No session exists with id " + session.getId());
        
            invalidSecurityException.setErrorCode(ErrorCode.SECURITY.INVALID_SECURITY_SESSION_KEY);
            
            throw invalidSecurityException;
        }

        log.trace("<<validateSecuritySessionExists()");
    }
    
}
