/*
 * Consumes a queued map message that carries a serialized bulk-edit job, opens a local session for
 * the login named in the message, and runs the bulk edit task under that session. onMessage holds
 * all per-message state in locals. Its finally block logs out any session that was created, closes
 * any storage context attached to the shared TaskRequest, and clears session log data.
 */
package com.eldanex.server.asset.bean;

import com.eldanex.asset.BulkEditJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.interfaces.AuthenticationServiceLocal;
import com.eldanex.server.asset.task.BulkEditAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.LogoutTask;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Message driven bean responsible for handling asynchronous messages.  These
 * messages are processed asynchronously by executing the BulkEditAssetsTask.
 *
 */
@MessageDriven(activationConfig={
        @ActivationConfigProperty(propertyName="destination", propertyValue="java:global/jms/eldanex/bulk-edit"),
        @ActivationConfigProperty(propertyName="destinationType", propertyValue="javax.jms.Queue")
        })
@Resources({
	@Resource(type=DataSource.class,name="jdbc/teamsdb", lookup="java:jboss/jdbc/teamsdb"),
	@Resource(type=ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory", lookup="java:jboss/jms/JmsXA"),
	@Resource(type=Destination.class, name="jms/eldanex/EventDest", lookup="java:global/jms/TEAMS/events")
})
public class BulkEditMessageBean implements MessageListener {
    private static final Log log = LogFactory.getLog(BulkEditMessageBean.class);
    
    // Injected by the container and exposed only through getMessageDrivenContext; onMessage does
    // not use it.
    @Resource private MessageDrivenContext _context;

    protected MessageDrivenContext getMessageDrivenContext(){
        return _context;
    }

    public void onMessage(Message message) {
        log.trace(">>onMessage()");
        // Created before the try so the finally block can close any storage context that the task
        // opened on it.
        TaskRequest taskRequest = new TaskRequest();
        BulkEditJob bulkEditJob = null;
        SecuritySession internalSession = null;
        String loginName = null;
        AuthenticationServiceLocal authenticationServiceLocal = null;
        Context ctx  = null;
        try {
        	MapMessage mapMessage = (MapMessage) message;
            // The job arrives as serialized bytes under BULK_EDIT_JOB, so the sender must use the
            // same key and a compatible class.
            bulkEditJob = (BulkEditJob)ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("BULK_EDIT_JOB"));
            loginName = mapMessage.getString("PARAMETER__LOGIN_NAME");
            ctx  = new InitialContext();
       	    authenticationServiceLocal = (AuthenticationServiceLocal) ctx.lookup("java:module/AuthenticationBean!com.eldanex.security.session.interfaces.AuthenticationServiceLocal");
            // The edit runs as the login named in the message, through a server-side session
            // rather than the sender's own.
            internalSession = authenticationServiceLocal.createLocalSession(loginName);
            //handle session logging
            if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
                LogUtils.setSessionLogData(internalSession, "ASYNC-SERVER");
            }
            BulkEditAssetsTask task = new BulkEditAssetsTask(bulkEditJob);
            // All the editing work happens inside this task, and any storage context it needs is
            // attached to taskRequest for cleanup.
            task.execute(taskRequest, internalSession);
        } catch (Throwable t) {
        	// Failures are logged with a full stack trace, and the method then returns normally
        	// without requesting a rollback.
        	log.error("error processing message"+t.getMessage());
        	StringWriter sw = new StringWriter();
        	PrintWriter pw = new PrintWriter(sw);
        	t.printStackTrace(pw);
        	log.error(sw.toString());
        }
        finally{
        	   // Logout comes before closing the storage context because LogoutTask also executes
        	   // against taskRequest.
        	   try {
        	        // no session to log out of if session creation failed
        	        if (internalSession != null) {
        	            (new LogoutTask(true, internalSession.getUserId().toString(), null,  Integer.valueOf(internalSession.getId()), false)).execute(taskRequest, internalSession);
        	        }
        	    }
        	    catch (BaseTeamsException ex) {
        	        log.warn("An error occurred while logging out");
        	        LogUtils.logException(ex, null, false);
        	    }
        	    try {
        	        if (taskRequest.getStorageContext() != null) {
        	            taskRequest.getStorageContext().close();
        	        }
        	    }
        	    catch (BaseTeamsException ex) {
        	        log.warn("An error occurred while closing connections");
        	        LogUtils.logException(ex, null, false);
        	    }
        	    // Clears the per-thread session log data on every path, since container threads
        	    // are reused for later messages.
        	    if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
        	        LogUtils.clearSessionLogData("ASYNC-SERVER");
        	    }
        }
        log.trace("<<onMessage()");
    }

}
