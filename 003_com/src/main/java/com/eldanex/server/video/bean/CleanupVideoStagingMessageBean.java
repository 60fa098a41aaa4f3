/*
 * Handles queue messages that carry a serialized list of staged file names and a serialized user
 * identifier. onMessage deserializes both, gets a server session impersonating that user from
 * createImpersonatedSecuritySession, and runs CleanupVideoStagingContentTask on the list under
 * that session. Its finally block logs the session out and closes the storage context. The same
 * TaskRequest goes to the session, cleanup and logout tasks, so all three share one storage
 * context, which is closed only at the end.
 */
package com.eldanex.server.video.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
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

@MessageDriven(activationConfig = 
{
	@ActivationConfigProperty(propertyName = "destination", propertyValue = "jms/eldanex/cleanup-video-staging"),
	@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")
}
)
@Resources(
{ 
	@Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
	@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
	@Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName = "TEAMS/events") 
})
/**
 * Message Driven EJB to clean up the staged files in the cleanup video staging queue
 *
 */
public class CleanupVideoStagingMessageBean implements MessageListener {

	private static final Log log = LogFactory.getLog(CleanupVideoStagingMessageBean.class);
	

	@Resource
	private MessageDrivenContext _context;

	protected MessageDrivenContext getMessageDrivenContext() {
		return _context;
	}

	/*
	 * (non-Jsdoc)
	 * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
	 */
	public void onMessage(Message message) {
		
		log.debug(">>CleanupVideoStagingMessageBean Processing CleanupVideoStaging area received.");
		
		byte[] messageObject = null;
		SecuritySession internalSession = null;
		UserIdentifier userId = null;


		// entry for the new task request
		TaskRequest taskRequest = new TaskRequest();
		
		// Starts empty so that a message without STAGED_FILES_LIST still runs the cleanup task,
		// with an empty list.
		List<String> filesList = new ArrayList<String>();
		try {
			// A message that is not a MapMessage throws ClassCastException here, which the
			// Throwable handler below logs.
			MapMessage mapMessage = (MapMessage) message;

			// getObject returns null for an absent key, so getBytes is called only when the entry
			// exists.
			if (mapMessage.getObject("STAGED_FILES_LIST") != null) {
				messageObject = mapMessage.getBytes("STAGED_FILES_LIST");
				// Unchecked cast: the bytes must deserialize to an ArrayList, or a
				// ClassCastException is logged and no cleanup runs.
				filesList = (ArrayList<String>)ObjectSerializationUtils.deserializeObject(messageObject);
			}
			
			if (mapMessage.getObject("PARAMETER__USER_ID") != null) {
				messageObject = mapMessage.getBytes("PARAMETER__USER_ID");
				// If PARAMETER__USER_ID is absent, userId stays null, is still passed to the
				// session task, and the logout below is skipped.
				userId = (UserIdentifier)ObjectSerializationUtils.deserializeObject(messageObject);
			}
			
			// Get the impersonated user session
			internalSession = createImpersonatedSecuritySession(taskRequest, userId);

			// now initialize the cleanup media task
			CleanupVideoStagingContentTask cleanupTask = new CleanupVideoStagingContentTask(filesList);
			cleanupTask.execute(taskRequest, internalSession);

		} catch (Throwable t) {
			// Every error, checked or not, is logged and not rethrown, so onMessage returns
			// normally.
			String message2 = "Unable to process async cleanup of video staging message " + message + ": ";
			log.error(message2, t);
		}finally {
			try {

				// Runs even when the cleanup failed, so the impersonated session is logged out
				// whenever one was created for a known user.
				if (userId != null && internalSession != null) {
					log.debug("logging out the new session created ");
					// log out the internal session
					LogoutCleanupTask logoutTask = new LogoutCleanupTask(internalSession.getId(), userId.getTeamsId());
					logoutTask.execute(taskRequest, internalSession);
					log.debug("logged out the new session created ");
				}
				// Closed after the logout because the logout task uses the same taskRequest and
				// its storage context.
				taskRequest.getStorageContext().close();
			} catch (BaseTeamsException bte) {
				// Only BaseTeamsException is caught here; any other exception from logout or close
				// propagates out of onMessage.
				log.warn("An error occurred while closing connections");
				LogUtils.logException(bte, null, false);
			}
		}
		
		log.debug("<<CleanupVideoStagingMessageBean Processing CleanupVideoStaging area received.");
		
	}
	
	/**
	 * Creates a server session impersonating the given user.
	 * @param taskRequest
	 * @param userId
	 * @return the impersonated security session
	 * @throws BaseTeamsException
	 */
	private SecuritySession createImpersonatedSecuritySession(TaskRequest taskRequest, UserIdentifier userId) throws BaseTeamsException {
		SecuritySession internalSession = null;
		log.debug("creating new user session for user  " + userId);

		// Executed with a null session because no session exists yet; the taskRequest given is the
		// one later reused for cleanup and logout.
		CreateImpersonatedServerSessionTask impersonatedSessionTask = new CreateImpersonatedServerSessionTask(userId);

		// execute the task
		TaskResult result = impersonatedSessionTask.execute(taskRequest, null);

		// get the user session
		internalSession = (SecuritySession) result.getResultObject();

		log.debug("created new session for the user");
		return internalSession;
	}

}
