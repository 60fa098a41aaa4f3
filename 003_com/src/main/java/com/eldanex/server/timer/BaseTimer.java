package com.eldanex.server.timer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.task.LoginServerUserTask;
import com.eldanex.server.security.session.task.LoginUserTask;
import com.eldanex.server.security.session.task.LogoutTask;

/**
 * 
 * Base class with common functions 
 * for any timer that needs to implement the 
 * {@link EldanexTimer} interface
 *
 */
public abstract class BaseTimer implements EldanexTimer 
{

    /**
     * Internal security session member which gets created if
     * one is not set. 
     */
    private SecuritySession _internalSecuritySession ;
    

    /**
     * Retrieves or create a security session
     * and returns it.  
     * 
     * @param request
     * @return SecuritySession object
     * @throws BaseTeamsException
     */
    protected SecuritySession getInternalSecuritySession(TaskRequest request) throws BaseTeamsException 
    {
        // The session is created lazily on first use and then reused for every later task until
        // timerCancelled clears it.
        if (_internalSecuritySession == null) 
        {
            LoginUserTask loginUserTask = createLoginTask() ;             
            // Logs in with a null session; the returned session is kept in the field.
            _internalSecuritySession = (SecuritySession) loginUserTask.execute(request, null).getResultObject() ;
            
        }
        return _internalSecuritySession ;
    }
    
    
    /**
     * Set an security session for the timer to use if a 
     * session should already be created.
     * 
     * @param internalSecuritySession
     */
    protected void setInternalSecuritySession(SecuritySession internalSecuritySession)
    {
        _internalSecuritySession = internalSecuritySession ;
    }
    
    
    /**
     * Executes a teams task. 
     * 
     * @param taskToExecute
     * @throws BaseTeamsException
     */
    protected void executeTask(TeamsTask taskToExecute) throws BaseTeamsException
    {

        TaskRequest taskRequest = new TaskRequest() ;
        try
        {
            // The internal session is fetched with the same request, so a login on first use
            // shares this request's storage context.
            taskToExecute.execute(taskRequest, getInternalSecuritySession(taskRequest));
        }
        finally
        {
            // Closes the request's storage context whether or not the task threw, so a failing
            // tick does not leave it open.
            if (taskRequest.getStorageContext() != null) 
            {
                try 
                {
                    taskRequest.getStorageContext().close();
                }
                catch (BaseTeamsException bte) 
                {
                    // A close failure is only logged so it cannot hide an exception thrown by the
                    // task.
                    LogUtils.logException(bte, "Unable to close storage context", false) ;
                }
            }
        }
    }
    

    /**
     * Create a login task to use. 
     * @return LoginUserTask
     */
    protected LoginUserTask createLoginTask()
    {
        return new LoginServerUserTask() ;
    }
    
    
    @Override
    public void initialize() throws BaseTeamsException
    {

    }

    
    @Override
    public void timerCancelled()
    {
        // When no session was ever created there is nothing to log out.
        if (_internalSecuritySession != null) 
        {
            // Logout here so we don't have inactive user security sessions continually created.  If a user is needed again the session is recreated.
            
            TaskRequest taskRequest = new TaskRequest() ;
            // Suppress the event so the logout doesn't actually get reported
            taskRequest.setEventSendingSuppressed(true);
            try
            {
                new LogoutTask(false).execute(taskRequest, _internalSecuritySession) ;
                
                // Cleared only after a successful logout; if logout fails the session is kept and
                // a later cancel retries it.
                _internalSecuritySession = null ;
            }
            catch (BaseTeamsException e)
            {
                LogUtils.logException(e, "Unable to logout existing user", true) ;
            }
            
        }
        
    }
    
}
