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

/**
 * Contains static methods for hosting business logic that should be
 * shared between business services (BaseService) and message beans.
 * 
 *
 */
public class BeanHelper {
    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(BeanHelper.class);
    /**
     * Do a security session validation
     */
    public static final boolean PERFORM_SECURITY_SESSION_VALIDATION = true;
    /**
     * Do not do a security session validation
     */
    public static final boolean DONT_DO_SECURITY_SESSION_VALIDATION = false;
    /**
     * Validate that the session exists in the storage layer
     */
    public static final boolean PERFORM_SESSION_EXISTS_VALIDATION = true;
    /**
     * Do not validate that the session exists in the storage layer
     */
    public static final boolean DONT_DO_SESSION_EXISTS_VALIDATION = false;

    /**
     * Execute a given task.
     * 
     * This helper execute a worker Task and perform checks to see if the Task should be rolled back
     * based upon result state or exception.
     * 
     * @param task The TeamsTask to execute
     * @param request The TaskRequest of the task
     * @param securitySession The SecuritySession associated with the task
     * @param validateSecuritySession Indicates whether SecuritySession should be validated for tampering.
     * @param validateSessionExists indicates whether the session that generated the request should be validated for existence in the storage layer.
     * @param ejbContext The EJBContext of the ejb bean that is calling the task.
     * @param <A> return object from the task
     * @return TaskResult of the task
     */
    protected static <A> TaskResult<A> executeTask(TeamsTask<A> task,
            TaskRequest request, SecuritySession securitySession,
            boolean validateSecuritySession, boolean validateSessionExists, 
            EJBContext ejbContext) throws BaseTeamsException {
    	if(LogUtils.IS_SESSION_LOGGING_ENABLED) {
    		LogUtils.setSessionLogData(securitySession);
    	}
        log.trace("::executeTask()");
		TaskResult<A> result = null;
        try {
        	TaskResult<A> taskResult = null;
            try {
                validateSession(request, securitySession, validateSecuritySession, validateSessionExists);

                log.debug("Executing task...");

                taskResult = task.execute( request, securitySession );

                log.debug("Task complete.");

                if(request.getBulkErrorHandlingAction().compareTo(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING) == 0){
                    //If bulk error handling is set to continue and process remaining items then check for Validation errors and rollback the transaction.
                    if(taskResult.getResultDetails().getResultCode() == 2){
                        log.info("Task failed. Rolling back transaction.");
                        rollbackTransaction(ejbContext);
                    }
                }
                else{
                	if(!taskResult.isResultSuccessful()){
                		log.info("Task failed. Rolling back transaction.");
                		rollbackTransaction(ejbContext);
                	}
                }
            }
            catch(BaseTeamsException e) {
                log.info("BaseTeamsException thrown during task invocation.");
                LogUtils.logException( e, null, true );
                rollbackTransaction(ejbContext);
                //rethrow
                throw e;
            }
            catch(Throwable t) {
                log.error("Unhandled exception: "+t.getMessage());
                //wrap in an annon BaseTeamsException
                BaseTeamsException bte = new BaseTeamsException("message.error.default", t.getMessage(), t);
                LogUtils.logException(bte, null, true);
                rollbackTransaction(ejbContext);
                //propagate to caller
                throw bte;
            }
            finally {
            	if(taskResult != null) {
            		result = taskResult;
                    
            	}
            }
        } finally {
            try
            {
                request.getStorageContext().close();
            }
            catch(BaseTeamsException te) {
                String msg = new StringBuffer("Unable to close storage context:").append(te).toString();
                log.error(msg, te);
            }
            if(LogUtils.IS_SESSION_LOGGING_ENABLED) {
                LogUtils.clearSessionLogData();
            }
        }
        return result;
    }//.. end executeTask()
    
    /**
     * Helper to set a transaction as rollback only.
     * @param ejbContext The EJBContext of the bean to rolback.
     */
    private static void rollbackTransaction( EJBContext ejbContext ) {
        try {
            ejbContext.setRollbackOnly();
        }
        catch(IllegalStateException ise) {
            //This happens when the method is called but is not in the scope of
            //a transaction - ie, the EJB does not demarcate its own transactions
            log.info("Set rollback only failed. EJB method was not called in the context of a transaction.");
        }
    }
    

    /**
     * Validates a session. 
     * @param request The TaskRequest associated with the task
     * @param securitySession The SecuritySession associated with the task
     * @param validateSecuritySession Indicates whether SecuritySession should be validated for tampering.
     * @param validateSessionExists indicates whether the session that generated the request should be validated for existence in the storage layer.
     * @throws BaseTeamsException  An error occured during validation.
     */
    protected static void validateSession(TaskRequest request,  SecuritySession securitySession, boolean validateSecuritySession, boolean validateSessionExists) throws BaseTeamsException {
                
        if( validateSecuritySession ) {
            //Tampered with session check (validation 1 of 2)
        	SecuritySessionValidationUtil.validateSecuritySessionWasNotAltered( securitySession );
        }
        if( validateSessionExists ) {
            //Invalid session check (validation 2 of 2) 
            validateSecuritySessionExists(securitySession, request.getStorageContext());
        }
    }
    /**
     * Validate SecuritySession 
     * @param session   Incoming security session
     * @param context Storage context
     * @throws BaseTeamsException Thrown if the session object could not be authenticated.
     */
     protected static void validateSecuritySessionExists( SecuritySession session,
            StorageContext context )
     throws BaseTeamsException
     {
         log.trace(">>validateSecuritySessionExists()");
         if( !SecuritySessionStorageManager.getInstance().authenticateUserSession(session, context) ) {
             InvalidSecuritySessionException invalidSecurityException = new InvalidSecuritySessionException( 
                                    "ComponentMsg393219", "No session exists with id " + session.getId() );
             invalidSecurityException.setErrorCode( ErrorCode.SECURITY.INVALID_SECURITY_SESSION_KEY );
             throw invalidSecurityException;
         }
         
         log.trace("<<validateSecuritySessionExists()");
     }
}
