/*
 * Consumes async export requests from a JMS queue. Each message is a MapMessage; the export list,
 * job data, request and a Boolean flag are deserialized from it, and a local session is opened for
 * the named user. The async content retrieval task is then started and the job is handed to the
 * status timer service, which carries it on. On any failure an export-job-failed event is sent,
 * using a server-user login when no session was created. The finally block logs out any session
 * created here, closes the task request's storage context and clears session log data.
 */
package com.eldanex.server.export.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.services.ExportStatusTimerServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.interfaces.AuthenticationServiceLocal;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.export.task.RetrieveExportContentAsyncTask;
import com.eldanex.server.export.util.ExportEventUtil;
import com.eldanex.server.security.session.task.LoginServerUserTask;
import com.eldanex.server.security.session.task.LogoutTask;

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

// Listen to a specific JMS Queue
@MessageDriven(activationConfig =
{
		@ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/eldanex/async-export-content"),		
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue="javax.jms.Queue"),
})
// shared resources
@Resources(
{
		@Resource(type=DataSource.class, name="jdbc/teamsdb", lookup="java:jboss/jdbc/teamsdb"),
		@Resource(type=ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory",lookup="java:jboss/jms/JmsXA"),
		@Resource(type=Destination.class, name="jms/eldanex/EventDest",lookup="java:global/jms/TEAMS/events")
		
})
public class ExportMessageBean implements MessageListener
{

	private static final Log log = LogFactory.getLog(ExportMessageBean.class);


	// Injected by the container and exposed to subclasses through getMessageDrivenContext.
	@Resource
	private MessageDrivenContext _context;

	protected MessageDrivenContext getMessageDrivenContext()
	{
		return _context;
	}

	public void onMessage(Message msg)
	{
		log.trace(">>onMessage()");
		// message fields
		TaskRequest taskRequest = new TaskRequest();
		ExportList exportList = null;
		ExportJobData exportJobData = null;		
		ExportRequest exportRequest = null;
		SecuritySession internalSession = null;
		boolean isJobSucess = true;
		

        AuthenticationServiceLocal authenticationServiceLocal = null;
		Context ctx = null;
		
		try
		{
			// A message that is not a MapMessage throws ClassCastException here, which the
			// Throwable handler catches. In that case exportList is still null, so no failed event
			// can be sent.
			MapMessage message = (MapMessage) msg;

			// The export list is read first because the failure path needs it to send a job-failed
			// event. If a later field fails to deserialize, the event can still go out.
			exportList = (ExportList) ObjectSerializationUtils.deserializeObject(message.getBytes("ExportList"));
			exportJobData = (ExportJobData) ObjectSerializationUtils.deserializeObject(message.getBytes("ExportJobData"));
			exportRequest = (ExportRequest) ObjectSerializationUtils.deserializeObject(message.getBytes("ExportRequest"));
			String loginName = message.getString("LoginName");

			boolean delegateJobTransformersBeforeDelivery = ((Boolean) ObjectSerializationUtils.deserializeObject(message.getBytes("delegateJobTransformersBeforeDelivery"))) 
	    		.booleanValue();
			
			if (log.isDebugEnabled())
			{
				log.debug("Processing export list: " + exportList);
				log.debug("Processing export job data: " + exportJobData);
				log.debug("Processing export request: " + exportRequest);
				log.debug("Processing export user name: " + loginName);
			}
			
			ctx = new InitialContext();
            authenticationServiceLocal = (AuthenticationServiceLocal) ctx.lookup("java:module/AuthenticationBean!com.eldanex.security.session.interfaces.AuthenticationServiceLocal");
            // Once this session is non-null, the finally block logs it out and the failure path
            // reuses it for the event.
            internalSession = authenticationServiceLocal.createLocalSession(loginName);

			if (LogUtils.IS_SESSION_LOGGING_ENABLED)
			{
				LogUtils.setSessionLogData(internalSession, "ASYNC-SERVER");
			}
			
			RetrieveExportContentAsyncTask task = new RetrieveExportContentAsyncTask(exportJobData, exportRequest, exportList);
			// Retrieval only starts here; it finishes asynchronously, so completion is not awaited
			// in this method.
			task.execute(taskRequest, internalSession);

			log.debug("Content restore requested. Starting content monitor...");
			// Hands the job to the timer service, which polls content status and resumes the
			// export when the content is ready.
			ExportStatusTimerServices.getInstance().monitorExportContent(exportRequest, exportJobData, exportList, loginName);
		}
		catch (Throwable ex)
		{
			
		    // Catching Throwable means runtime exceptions and errors also reach the failed-event
		    // logic, not only BaseTeamsException.
		    log.error("Unable to process async export for message " + msg + ": " + ex);
	        isJobSucess = false;
			// Falls back to the text "null" for messages when the job data could not be
			// deserialized.
			String jobId = exportJobData != null ? Long.toString(exportJobData.getJobId()) : "null";
			if (ex instanceof BaseTeamsException)
			{
				LogUtils.logException((BaseTeamsException) ex, "Unable to process async export job " + jobId, true);
			}
			
			if (exportList != null)
			{
				try
				{
					// send a export job failed event
					// fall back to the server user's credentials if there is no session
					SecuritySession session = internalSession;
					// The session is null when deserialization or session creation failed, so a
					// server-user login supplies credentials for the event.
					if (session == null)
					{
						LoginServerUserTask task = new LoginServerUserTask("export.message.cache");
						session = task.execute(taskRequest, null).getResultObject();
					}

					BaseTeamsException bte;
					if (ex instanceof BaseTeamsException)
					{
						bte = (BaseTeamsException) ex;
					}
					else
					{
						// Non-Teams failures are wrapped because sendExportJobFailedEvent takes a
						// BaseTeamsException; the original is kept as the cause.
						bte = new BaseTeamsException("message.error.common.internal-processing-error", "Async export processing failed", ex);
					}

					ExportEventUtil.sendExportJobFailedEvent(exportRequest, exportList, exportJobData, bte, session);
				}
				catch (BaseTeamsException bte)
				{
					LogUtils.logException(bte, "Unable to send failed job event for job " + jobId, false);
				}
			}
			else
			{
				log.error("Unable to recover export list for async processing. Cannot send job failed event.");
			}
		}
		finally 
		{
			// Only the session created for the message's user is logged out here.
			if (internalSession != null)
			{
				try
	            {
	                LogoutTask logoutTask = new LogoutTask(true, internalSession.getUserId().toString(), null, Integer.valueOf(internalSession.getId()), false);
	                logoutTask.execute(taskRequest, internalSession);
	            }
	            catch (BaseTeamsException e)
	            {
	                log.warn("An error occurred while logging out");
	                LogUtils.logException(e, null, false);
	            } 
			}
			
			try
            {
                // Runs on success and on failure, so storage opened by any task in this message is
                // closed.
                taskRequest.getStorageContext().close();
            }
            catch (BaseTeamsException e)
            {
                log.warn("An error occurred while sending complete job message");
                LogUtils.logException(e, null, false);
            }
						
			if(LogUtils.IS_SESSION_LOGGING_ENABLED)
			{
				LogUtils.clearSessionLogData("ASYNC-SERVER");
			}
		}
		log.trace("<<onMessage()");
	}

}
