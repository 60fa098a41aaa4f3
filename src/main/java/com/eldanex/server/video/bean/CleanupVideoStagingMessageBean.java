package com.eldanex.server.video.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.CreateImpersonatedServerSessionTask;
import com.eldanex.server.security.session.task.LogoutCleanupTask;
import com.eldanex.server.video.task.CleanupVideoStagingContentTask;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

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
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Message Driven bean to handle asynchronous updates through
 * JMS.
 *
 */
@Resources(
		{
			@Resource(type = DataSource.class,name = "jdbc/teamsdb",lookup ="java:jboss/jdbc/teamsdb"),
			@Resource(type=ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory",  lookup = "java:jboss/jms/JmsXA"),
			@Resource(type=Destination.class, name="jms/eldanex/EventDest",  lookup = "java:global/jms/TEAMS/events")
		}
		)
@MessageDriven
	(
		activationConfig = 
			{
				@ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/eldanex/cleanup-video-staging"),
				@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")
			}
		)
public class CleanupVideoStagingMessageBean implements MessageListener
{

	private static final Log log = LogFactory.getLog(CleanupVideoStagingMessageBean.class);
	

	/**
	 * MessageDrivenContext.
	 */
	@Resource
	private MessageDrivenContext _context;

	
	/**
	 * Returns the MessageDrivenContext.
	 * @return the MessageDrivenContext.
	 */
	protected MessageDrivenContext getMessageDrivenContext()
	{
		return _context;
	}


	/**
	 * This method is called by the container when a
	 * message arrives in the queue.
	 *
	 * @param message
	 */
	public void onMessage(Message message)
	{
		log.debug(">>CleanupVideoStagingMessageBean Processing CleanupVideoStaging area received.");
		SecuritySession internalSession = null;
		UserIdentifier userId = null;
		String jobId = null;
		
		
		TaskRequest taskRequest = new TaskRequest();
		try
		{


			MapMessage mapMessage = (MapMessage)message;
			List<String> filesList = new ArrayList<String>();
			
			//retreive the data posted with the message
			if( mapMessage.getObject("STAGED_FILES_LIST") != null)
			{
				
				filesList = (ArrayList<String>)ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("STAGED_FILES_LIST"));								
			}

			if (mapMessage.getObject("PARAMETER__USER_ID") != null)
			{
				userId = (UserIdentifier)ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("PARAMETER__USER_ID"));
			}

			if (mapMessage.getObject("PARAMETER__TRANSCODE_JOB_ID") != null)
			{
				jobId = (String)ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("PARAMETER__TRANSCODE_JOB_ID"));
			}
			
			// create an internal security session
			internalSession = createImpersonatedSecuritySession(taskRequest, userId);
			if(LogUtils.IS_SESSION_LOGGING_ENABLED)
		    	LogUtils.setSessionLogData(internalSession, "ASYNC-SERVER");
			
			//-----------------------------------------------------------------------------
			// create the task and execute it, the task will perform the cleanup of video staging
			//-----------------------------------------------------------------------------
			CleanupVideoStagingContentTask updateTask = new CleanupVideoStagingContentTask(filesList,jobId);
			updateTask.execute(taskRequest, internalSession);
			//-----------------------------------------------------------------------------
		}
		catch (Throwable t)
		{
			log.error("Unable to process async cleanup of video staging message " + message + ": ", t);
		}
		finally
		{
			try
			{
				try
				{
				// end user session if it was created
				if(userId != null && internalSession != null)
				{
					log.debug("logging out the new session created ");
					new LogoutCleanupTask(internalSession.getId(), userId.getTeamsId()).execute(taskRequest, internalSession);
					log.debug("logged out the new session created ");
				}
				}
				finally
				{
				// close the storage context
				taskRequest.getStorageContext().close();
				}
			}
			catch (BaseTeamsException bte)
			{
				// ignore this on the async calls
				log.warn("An error occurred while closing connections");
                LogUtils.logException(bte, null, false);
			}
			
			if(LogUtils.IS_SESSION_LOGGING_ENABLED)
		    	LogUtils.clearSessionLogData("ASYNC-SERVER");		}
		log.debug("<<CleanupVideoStagingMessageBean Processing CleanupVideoStaging area received.");
		
		
	}
	/**
	 * This method creates a security session for impersonated user and returns it.
	 * 
	 * @param taskRequest the task request.
	 * @param userId the user to impersonate.
	 * @return a new security session.
	 * @throws BaseTeamsException
	 */
	private SecuritySession createImpersonatedSecuritySession(TaskRequest taskRequest, UserIdentifier userId) throws BaseTeamsException
	{
		log.debug("creating new user session for user  "  + userId);
		SecuritySession internalSession = new CreateImpersonatedServerSessionTask(userId).execute(taskRequest,
				null).getResultObject();
		log.debug("created new session for the user");


		return internalSession;
	}

}
