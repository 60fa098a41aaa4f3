/*
 * Consumes map messages from a JMS topic and either runs an existing job instance or starts a new
 * job from a serialized request. A message without a jobRequest string is handed, with its
 * jobInstanceId and jobName, to the plugin service that JobFactory supplies. A message with one is
 * deserialized from XML into a JobRequest and initiated under a local session opened for the
 * message's loginId, which is logged out afterwards; that branch always closes its task request's
 * storage context.
 */
package com.weldero.server.job.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.security.session.task.LogoutCleanupTask;
import com.weldero.job.JobPluginService;
import com.weldero.job.JobRequest;
import com.weldero.server.job.factory.JobFactory;
import com.weldero.server.job.task.InitiateJobTask;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@MessageDriven(activationConfig = { @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/opentext/JobExecutor"),
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic") })
@Resources({
		@Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:jboss/jdbc/teamsdb"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName = "java:global/jms/TEAMS/events") })
public class JobExecutorMDBean implements MessageListener {

	private static final Log log = LogFactory.getLog(JobExecutorMDBean.class);

	/**
	 * Executes the job named in the received map message.
	 * 
	 * @param msg
	 *            Message
	 */
	public void onMessage(Message msg) {

		log.trace(">>onMessage");

		try {
			MapMessage message = (MapMessage) msg;

			// getObject and getString return null for an absent item, so a missing id or name
			// reaches the job service as null.
			Long jobInstanceId = (Long) message.getObject("jobInstanceId");
			String jobName = message.getString("jobName");
			log.debug("Job Instance Id: " + jobInstanceId);
			log.debug("Job Name: " + jobName);

			JobPluginService jobService = JobFactory.getInstance().getJobService();
			if (message.getString("jobRequest") == null) {
				jobService.executeJob(jobInstanceId, jobName);
			} else {
				// a step's request for a new job (ImportFilesFromShutterstockStep, SyncContentStep,
				// CreateCollaborationWorkspaceStep): initiated as the step's user
				TaskRequest request = new TaskRequest();
				try {
					// The session is created with no existing session and is then passed to both
					// the initiate and logout tasks, all three sharing one TaskRequest.
					SecuritySession session = new CreateLocalSessionTask(message.getString("loginId")).execute(request, null).getResultObject();
					new InitiateJobTask(new JAXBSerializer().deserialize(message.getString("jobRequest"), JobRequest.class)).execute(request, session);
					// Logout runs only after initiation returns normally; if either earlier task
					// throws, the finally block still closes the storage context.
					new LogoutCleanupTask(session.getId(), session.getUserId().toString()).execute(request, session);
				} finally {
					request.getStorageContext().close();
				}
			}

		} catch (JMSException e) {
			// Only JMSException and BaseTeamsException are caught and logged; other runtime
			// exceptions, such as a ClassCastException for a non-map message, leave onMessage.
			log.error(e);
		} catch (BaseTeamsException e) {
			log.error(e);
		}
		log.trace("<<onMessage");
	}
}
