package com.eldanex.server.common.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.task.LoginUserTask;
import com.eldanex.server.security.session.task.LogoutCleanupTask;
import com.eldanex.server.storage.internal.StorageContext;

import javax.annotation.Resource;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Eldanex implementation of message-driven bean class.
 * 
 *  ASSUMPTIONS:
 *      1) Assumes that the message is a map-message.
 *      2) If a security session is to be built up as part of the 
 *         message processing, then:
 *         	a) The user is assumed to have rights to build up the security 
 *               session
 *         	b) The following mapped message parameters are expected:
 *              SECURITY_PARAMETER__LOGIN_NAME
 *              SECURITY_PARAMETER__MESSAGE_DIGEST
 *              SECURITY_PARAMETER__CLIENT_HOST
 */
public abstract class EldanexMessageBean implements MessageListener
{

    private static final Log log = LogFactory.getLog(EldanexMessageBean.class);
    
    @Resource
    protected MessageDrivenContext _context;
    
    /**
     * Default constructor.
     */
    public EldanexMessageBean()
    {
    }

    /**
     * Returns the message driven context
     * 
     * @return MessageDrivenContext the current message driven context
     */
    protected MessageDrivenContext getMessageDrivenContext()
    {
        return _context;
    }

    /**
     * This method implements the behaviour for processing a JMS message.
     * 
     * @param message the message
     */
    public void onMessage(Message message)
    {
        log.trace(">>onMessage()");
        
        if (log.isDebugEnabled())
        {
        	log.debug("Recieved message " + message.toString());
        }
        
        boolean success = true;
        SecuritySession session = null;
        TaskRequest request = null;

        try
        {
        	MapMessage mapMessage = (MapMessage)message;
        	
        	TeamsTask task = this.getTaskToExecute(mapMessage);

        	request = buildTaskRequest();

        	if(isSecuritySessionInfoInMessage())
        	{
        		session = 
            		createSecuritySessionFromMessage(request, mapMessage);
        	}

            BeanHelper.executeTask(task, 
                                   request,
                                   session, 
                                   BeanHelper.DONT_DO_SECURITY_SESSION_VALIDATION, 
                                   BeanHelper.DONT_DO_SESSION_EXISTS_VALIDATION,
                                   _context);
        }
        catch (BaseTeamsException bte)
        {
            LogUtils.logException(bte);
            success = false;
        }
        catch (Throwable t)
        {
            log.error("Task execution failed: " + t, t);
            success = false;
        }
        finally
        {
        	if ((session != null) && success)
        	{
        	    try
        	    {
                    TeamsTask logoutTask = new LogoutCleanupTask(
                                                session.getId(), 
                                                session.getUserId().asString());
                    
                    BeanHelper.executeTask(logoutTask, 
                                           buildTaskRequest(),
                                           session, 
                                           BeanHelper.DONT_DO_SECURITY_SESSION_VALIDATION, 
                                           BeanHelper.DONT_DO_SESSION_EXISTS_VALIDATION,
                                           _context);        	        
        	    }
        	    catch (BaseTeamsException e)
        	    {
        	        log.warn("An error occurred during logout: " + e);
        	        LogUtils.logException(e);
        	    }
        	}
            
            if (request != null)
            {
                try
                {
                    // close the storage context ON THIS THREAD
                    request.getStorageContext().close();
                }
                catch (BaseTeamsException e)
                {
                    log.debug("caught BaseTeamsException while closing connection" + e);
                }
            }
        }
        log.trace("<<onMessage()");

    }
    
    public abstract boolean isSecuritySessionInfoInMessage();

    public abstract TeamsTask getTaskToExecute(MapMessage mapMessage) 
    		throws JMSException, BaseTeamsException;

    protected TaskRequest buildTaskRequest()
    {
        return new TaskRequest(new StorageContext());
    }

    /**
     * Builds a security session based on the credentials sent us
     * in the map message
     * 
     * @param request the task request
     * @param mapMsg the map-based message
     *
     * @return the security session
     * 
     * @exception BaseTeamsException in case of error
     */
    private SecuritySession createSecuritySessionFromMessage(
                                    TaskRequest request,
                                    MapMessage mapMsg)
        throws BaseTeamsException
    {
        log.trace(">>createSecuritySessionFromMessage()");

        SecuritySession session = null;

        try
        {
            String loginName = mapMsg.getString("SECURITY_PARAMETER__LOGIN_NAME");
            String messageDigest = mapMsg.getString("SECURITY_PARAMETER__MESSAGE_DIGEST");
            String clientHost = mapMsg.getString("SECURITY_PARAMETER__CLIENT_HOST");
            
            LoginUserTask loginUserTask = new LoginUserTask(loginName, null, messageDigest, clientHost);

            // skip the password check
            loginUserTask.setSkipPasswordCheck(true);

            TaskResult taskResult = 
                loginUserTask.execute(request, null);

            session = (SecuritySession)taskResult.getResultObject();
        }
        catch (JMSException e)
        {
            log.error("Unable to retrieve security information from JMS message: " + e);
            throw new BaseTeamsException(
                    "message.error.message.invalid-message",
                    "Unable to retrieve security information from JMS message: " + e,
                    e);
        }

        log.trace("<<createSecuritySessionFromMessage()");

        return session;
    }
}
