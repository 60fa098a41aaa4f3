package com.eldanex.server.common.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.task.LoginUserTask;
import com.eldanex.server.security.session.task.LogoutCleanupTask;
import com.eldanex.server.storage.StorageContext;

import javax.annotation.Resource;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Base MessageDrivenBean class for Eldanex server-side JMS Messages.
 * 
 */
public abstract class EldanexMessageBean implements MessageListener
{
    /**
     * A Log for this class
     */
    private static final Log log = LogFactory.getLog(EldanexMessageBean.class);

    
    /**
     * Message-Driven Context injected by AS
     */
    @Resource protected MessageDrivenContext _context;

    /**
     * Retrieve the MessageDrivenContext of this bean
     * 
     */
    protected MessageDrivenContext getMessageDrivenContext()
    {
        return _context;
    }


    /**
     * <p>
     * Entry-point for the JMS processing engine implementing the
     * javax.jms.MessageListener interface to listen for JMS messages from a
     * configured JMS Queue or Topic. The logic for executing the
     * Task is delegated to method implementations of subclasses. Any
     * Task exceptions are swallowed and logged by this method.
     * </p>
     * 
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */  
     @SuppressWarnings("deprecation")
    public void onMessage(Message message)
     {
         log.trace(">>onMessage()");
         if(log.isDebugEnabled()) {
             log.debug("Recieved message " + message.toString());
         }
         
         boolean success = true;
         SecuritySession session = null;
         try {
             MapMessage mapMessage = (MapMessage)message;
             
             // Determine what task to execute
             TeamsTask task = getTaskToExecute(mapMessage);
             
             TaskRequest request = buildTaskRequest();
             if( isSecuritySessionInfoInMessage() ) {
                 session = createSecuritySessionFromMessage(request, mapMessage);
             }
             
             BeanHelper.executeTask(task, request, session, false, false, _context);
         }
         catch(BaseTeamsException bte) {
             LogUtils.logException(bte);
             success = false;
         }
         catch(Throwable t) {
             //We catch Throwable instances to swallow up exceptions and log them.
             log.error("Task execution failed: " + t, t);
             success = false;
         }
         finally {
            if( session != null && success ) {
                try {
                    TeamsTask task = new LogoutCleanupTask(session.getId(), session.getUserId().asString());
                    BeanHelper.executeTask(task, buildTaskRequest(), session, false, false, _context);
                }
                catch(BaseTeamsException e) {
                    log.warn("An error occurred during logout: "+e);
                    LogUtils.logException(e);
                }
            }
         }
         log.trace("<<onMessage()");
    }

     /**
      * Indicates whether the MapMessage has security session information.
      * @return boolean true if security session information in included in
      *                 Message.
      */
    public abstract boolean isSecuritySessionInfoInMessage();
     
     /**
      * Retrieve the Task to execute based upon the MapMessage
      * 
      * @param mapMessage The message that contains parameters for the Task
      * @return Task The populated TeamsTask object
      * @throws BaseTeamsException Thrown if an error occurs.
      */
    public abstract TeamsTask getTaskToExecute(MapMessage mapMessage) throws JMSException, BaseTeamsException;

    /**
      * Build a basic TaskRequest (without SecuritySession)
      * 
      * @return TaskRequest  The TaskRequest object
      */
     protected TaskRequest buildTaskRequest()
     {
         return new TaskRequest(new StorageContext());
     }

     /**
      * Creates a SecuritySession object based upon information contained in 
      * the MapMessage. 
      * 
      * @param request The TaskRequest used to log the user in.
      * @param mapMsg The MapMessage containing parameters to build
      *     SecuritySession object
      * @return SecuritySession based upon inputs.
      * @throws BaseTeamsException An error occured.
      */
     private SecuritySession createSecuritySessionFromMessage(TaskRequest request, MapMessage mapMsg)
         throws BaseTeamsException
     {
         log.trace(">>createSecuritySessionFromMessage()");
         SecuritySession session;
         try {
             String loginName = mapMsg.getString("SECURITY_PARAMETER__LOGIN_NAME");
             String messageDigest = mapMsg.getString("SECURITY_PARAMETER__MESSAGE_DIGEST");
             String clientHost = mapMsg.getString("SECURITY_PARAMETER__CLIENT_HOST");
             LoginUserTask loginUserTask = new LoginUserTask(loginName, null, messageDigest, clientHost);
             loginUserTask.setSkipPasswordCheck(true);
             
             session = (SecuritySession) loginUserTask.execute(request, null).getResultObject();

         }
         catch (JMSException e) {
             log.error("Unable to retrieve security information from JMS message: "+e);
             throw new BaseTeamsException("message.error.message.invalid-message",
                     "Unable to retrieve security information from JMS message: "+e, e);
         }
         log.trace("<<createSecuritySessionFromMessage()");
         return session;
     }
}
