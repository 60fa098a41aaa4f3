/*
 * Receives a map message from the cluster sync topic and runs one sync task on this node: branding
 * files, localization files or a credential update. The "WebAdminSyncNodeTask" entry picks the
 * task, compared without regard to case against the enum names. If the message carries a login
 * name, a local session is created first and used to run the task. The finally block logs that
 * session out and closes the storage contexts of both task requests. Task errors are logged and
 * not rethrown.
 */
package com.eldanex.server.common.admin.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.MessageConstants;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.credentials.Credentials;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.task.SyncBrandingUiFilesTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.localization.task.SyncLocalizationResourceFilesTask;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.security.session.task.LogoutCleanupTask;
import com.eldanex.server.security.task.UpdateCredentialsTask;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles JMS messages for the purpose of triggering sync operations on 
 * other nodes in a clustered deployment. Each tasks that needs to do a 
 * sync operation on all clustered nodes is stored as text name in JMS Map Message
 */
@MessageDriven(messageListenerInterface = MessageListener.class, 
		activationConfig = {
	@ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/TEAMS/SyncNodesTasks"),
	@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic")})
public class AdminSyncNodesMDBean implements MessageListener {
	private static final Log log = LogFactory.getLog(AdminSyncNodesMDBean.class);
	
	/**
	 * Acts upon message received from JMS.
	 */
	public void onMessage(Message message) {
		log.info("Teams admin start Syncing on this node...");
		MapMessage mapMessage = (MapMessage) message;
		String loginName = null;		
		SecuritySession internalSession = null;
		// Two separate requests are kept: one for creating the session and one shared by the sync
		// task and the logout. Each has its own storage context, and the finally block closes
		// both.
		TaskRequest taskRequest = new TaskRequest();
        TaskRequest localSesssionCreationTaskRequest = new TaskRequest();
        String taskName = null;
		try{
			// create session for Teams internal processes
			if(mapMessage.getObject("PARAMETER__LOGIN_NAME") != null){
				log.debug("Creating Eldanex local session.");
				loginName = mapMessage.getString("PARAMETER__LOGIN_NAME");
				CreateLocalSessionTask createLocalSessionTask = new CreateLocalSessionTask(loginName);
				// The session task runs with a null session because no session exists yet; its
				// result becomes the session that every later task here runs under.
				TaskResult<SecuritySession> taskResult = createLocalSessionTask.execute(localSesssionCreationTaskRequest, null);
				internalSession = taskResult.getResultObject();
			}
			
			// A missing task name throws into the catch below. Any session already created is
			// still logged out by the finally block.
			if(mapMessage.getObject("WebAdminSyncNodeTask") == null){
				log.error("Unable to retrieve web admin sync task name from JMS message");
				throw new BaseTeamsException("message.error.message.invalid-message", 
						"Unable to retrieve security information from JMS message.");
			}
			// toString is used, so a non-string map value is still accepted as a task name.
			taskName= mapMessage.getObject("WebAdminSyncNodeTask").toString();
			// A name that matches none of the three branches below runs nothing and logs no error.
			log.debug("Task from JMS message is: " + taskName);
			
			// Invoke task based on task name in JMS message
			if(MessageConstants.WebAdminSyncNodeTaskEnum.SYNC_BRANDING.toString().equalsIgnoreCase(taskName)){
				log.debug("Executing sync branding....");
				SyncBrandingUiFilesTask syncBrandingTask = new SyncBrandingUiFilesTask();
				syncBrandingTask.execute(taskRequest, internalSession);
			}else if(MessageConstants.WebAdminSyncNodeTaskEnum.SYNC_LOCALIZATIONS.toString().equalsIgnoreCase(taskName)){
				log.debug("Executing sync localizations....");
				SyncLocalizationResourceFilesTask syncLocalizationsTask = new SyncLocalizationResourceFilesTask();
				syncLocalizationsTask.execute(taskRequest, internalSession);
			}else if(MessageConstants.WebAdminSyncNodeTaskEnum.SYNC_CREDENTIALS.toString().equalsIgnoreCase(taskName)){
				log.debug("Executing sync credential files....");							
				// Each credential entry must be present. A missing one makes toString throw, and
				// the catch below logs it.
				String credentialId = mapMessage.getObject("SYNC_JMS_CREDENTIAL_ID").toString();
				log.debug("credential id: " + credentialId);
				String credentialDescription = mapMessage.getObject("SYNC_JMS_CREDENTIAL_DESC").toString();
				String credentialUsername = mapMessage.getObject("SYNC_JMS_CREDENTIAL_USER_NAME").toString();
				String credentialPassword = mapMessage.getObject("SYNC_JMS_CREDENTIAL_PWD").toString();
				Credentials credentials = new Credentials();
				credentials.setId(credentialId);
				credentials.setDescription(credentialDescription);

				// Only the id and description go on the Credentials object; the user name and
				// password are passed to the task on their own.
				UpdateCredentialsTask updateCredentialsTask = new UpdateCredentialsTask(credentials, credentialUsername, credentialPassword, false);
				updateCredentialsTask.execute(taskRequest, internalSession);				
			}			
		} catch (Throwable t) {
			// taskName is still null here if the failure happened before the name was read, for
			// example while creating the session.
			log.error("Unable to Perform Task " + taskName +  ":");
			if(t instanceof BaseTeamsException){
				LogUtils.logException((BaseTeamsException)t);
			}else{
				log.error(ExceptionUtils.getStackTrace(t));
			}
		} finally {
			// Perform clean up activities i.e. session cleanup and connection close
			try {
				
				// Logout runs only when a login name was given and a session was actually
				// returned. Without a login name there is nothing to clean up.
				if(loginName != null && internalSession != null){
					log.debug("logging out the new session created ");
					// The logout runs on the sync task's request, so it uses that storage context
					// before it is closed below.
					new LogoutCleanupTask(internalSession.getId(), internalSession.getUserId().toString()).execute(taskRequest, internalSession);
					log.debug("logged out the new session created ");
				}
					
				
				// Both contexts are closed even if the task path never used them.
				localSesssionCreationTaskRequest.getStorageContext().close();
				taskRequest.getStorageContext().close();
			} catch (BaseTeamsException bte) {
				log.warn("An error occurred while closing connections");
				LogUtils.logException(bte, null, false);
			}
			
			if(LogUtils.IS_SESSION_LOGGING_ENABLED){
				// Clears per-session log data filed under the "ASYNC-SERVER" key, but only when
				// session logging is switched on.
				LogUtils.clearSessionLogData("ASYNC-SERVER");
			}
		}
		log.info("Finished Syncing on this node.....");
	}
}
