/*
 * Records whether the server is locked by binding a string under a fixed JNDI name. executeTask
 * first requires the caller's session to belong to a system administrator. It then creates an
 * InitialContext and rebinds the name to "true" or "false", according to the flag given at
 * construction. rebind replaces any earlier binding, so the last successful call decides the
 * state. A naming failure is logged and rethrown as a BaseTeamsException; on success the result
 * holds Boolean true with code 0.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Eldanex Server global lock
 *
 */

public class UpdateServerLockTask extends TeamsTask<Boolean>
{
    private static final Log log = LogFactory.getLog(UpdateServerLockTask.class);
    
    /**
     * The lock state is bound under this name as one of the two strings below, not as a Boolean.
     */
    public static final String LOCK_SERVER_JNDI_NAME = "java:global/server/EldanexServerLock";
    public static final String LOCKED = "true";
    public static final String UNLOCKED = "false";

    private  boolean _lock;

    /**
     * With this constructor the flag keeps its default false, so executing the task unlocks the
     * server.
     */
    public UpdateServerLockTask()
    {

    }

    public UpdateServerLockTask(boolean lock)
    {
        _lock = lock;
    }
    
    /**
     * override abstract method
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Nothing is checked here; the only input is the boolean flag.
        return;
    }   
    
    /**
     * Binds the server lock state in JNDI; only allowed for system administrators.
     *
     * @param request
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>UpdateServerLockTask");

        // verify session user is system admin
        if (!session.isSystemAdministrator())
        {
            // The permission check runs before any JNDI access, so a caller who is not an
            // administrator changes nothing.
            throw new BaseTeamsException("message.error.security.invalid.permission.edit", "User does not have permission to access the server lock: " +
                                                                    session.getLoginName());
        }

        // update/insert the server lock
        try
        {
            // No environment properties are passed, so the context uses the default
            // initial-context settings.
            InitialContext initContext = new InitialContext();
            if(_lock)
            {
                initContext.rebind(LOCK_SERVER_JNDI_NAME, LOCKED);
                log.info("Eldanex Server is successfully locked.");
            }
            else
            {
                initContext.rebind(LOCK_SERVER_JNDI_NAME, UNLOCKED);
                log.info("Eldanex Server is successfully unlocked.");
            }

        }
        catch(NamingException namingEx)
        {
            log.error("Error updating server lock: " + namingEx);
            log. error(LOCK_SERVER_JNDI_NAME + " is not a bound JNDI resource");
            // The original NamingException is kept as the cause of the thrown exception.
            throw new BaseTeamsException("message.error.security.internal.error", namingEx.toString(), namingEx);
        }

        //populate result with true
        TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
        // True is returned whenever no exception occurred; the result does not say which state was
        // set.
        taskResult.setResultObject(new Boolean(true));
        taskResult.getResultDetails().setResultCode(0);
        
        log.debug("<<UpdateServerLockTask");
        return taskResult;
    }
}
