/*
 * Restarts a job when a map message arrives on a JMS queue, taking the job id from the message's
 * own fields or, failing those, from the attributes of an event carried in it. The id, an optional
 * job context and data map, and a flag telling whether a JobId field supplied the id are passed to
 * RestartJobTask, run with no security session. A false result or any exception marks the
 * container transaction for rollback through the MessageDrivenContext, whether injected or set
 * from outside.
 */
package com.weldero.server.job.bean;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.event.EventContext;
import com.weldero.job.JobContext;
import com.weldero.server.job.task.RestartJobTask;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@MessageDriven(activationConfig = { @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/opentext/restart-job"),
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") }) 
@Resources({ @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory",
				lookup = "java:jboss/jms/JmsXA"),  })
public class RestartJobMDBean implements MessageListener {

	private static final Log log = LogFactory.getLog(RestartJobMDBean.class);

	// Injected by the container; it is the context used to mark the transaction for rollback on
	// failure.
	@Resource private MessageDrivenContext context;
	
	protected MessageDrivenContext getMessageDrivenContext() {
		return context;
	}

	/**
	 * Sets the container context when this handler is run by another bean (the dead-letter bean).
	 */
	public void setContext(MessageDrivenContext context) {
		this.context = context;
	}

	public void onMessage(Message msg) {
		try {
			MapMessage message = (MapMessage) msg;

			// Set to true whenever a JobId field or attribute is read and never reset, so if an
			// event carries both JobId and JOB_INSTANCE_ID the flag stays true even when the later
			// JOB_INSTANCE_ID value wins.
			boolean isOTMMJobId = false;
			
			//try to get map message data
			Long jobId = -1L;
			JobContext jobContext = null;
			Map<String, Object> dataMap = null;
			// JobId is checked first, so it is used when both fields are present. The -1 sentinel
			// means no id; a field that itself holds -1 counts as missing and the event content is
			// searched.
			if (message.itemExists("JobId")) {
				jobId = message.getLong("JobId");
				isOTMMJobId = true;
			}
			else if (message.itemExists("JOB_INSTANCE_ID")) {
				jobId = message.getLong("JOB_INSTANCE_ID");
			}
			
			// no job id in the message itself: look into the event content
			if (jobId == -1L) {

				String eventId = message.getString("_eventIdKey");
				if (eventId != null) {
					// An export-finished event is ignored unless its context type is ERROR; the
					// message is then consumed with neither a restart nor a rollback.
					if(eventId.equalsIgnoreCase(EventConstants.EXPORT_JOB_FINISHED_EVENT_ID.asString()) &&
							message.itemExists("_eventContextIdKey")) {
						int contextId = message.getInt("_eventContextIdKey");
						// The int is used as an ordinal into EventContextType.values(); an
						// out-of-range value throws and ends in the catch below with rollback.
						EventConstants.EventContextType type = EventConstants.EventContextType.values()[contextId];
						if( type != EventConstants.EventContextType.ERROR) {
							return;
						}
					}
				}

				String xmlString = null;
				if (message.itemExists("_appMsgKey")) {
					// The bytes are decoded with the platform default charset.
					xmlString = new String(message.getBytes("_appMsgKey"));
				}
					
				if (xmlString != null) {
					NameValue[] nameValues = EventUtils.extractAttributesFromEventXmlContent(xmlString);

					if (nameValues != null) {
						// Attributes are applied in order, so if several set the job id the last
						// one wins; e.g. JobId=5 then JOB_INSTANCE_ID=9 gives id 9 with the flag
						// still true.
						for (NameValue nameValue : nameValues) {
							if (nameValue.getName().equals("JobId")) {
								jobId = Long.parseLong(nameValue.getValue());
								isOTMMJobId = true;
							}
							else if (nameValue.getName().equals("DATA_MAP")) {
								String encodedContext = nameValue.getValue();
								if (StringUtils.isNotBlank(encodedContext)) {
									// The value is Base64 text of a Java-serialized map; a blank
									// value leaves the map null.
									dataMap = (HashMap<String, Object>) ObjectSerializationUtils.deserializeObject(Base64.decodeBase64(encodedContext));
								}
							}
							else if (nameValue.getName().equals("JOB_CONTEXT")) {
								String encodedContext = nameValue.getValue();
								if (StringUtils.isNotBlank(encodedContext)) {
									jobContext = (JobContext) ObjectSerializationUtils.deserializeObject(Base64.decodeBase64(encodedContext));
								}
							}
							else if (nameValue.getName().equals("JOB_INSTANCE_ID")) {
								jobId = Long.parseLong(nameValue.getValue());
							}
						}
					}
				}
			}
			// Reached even when no id was found; restartJob returns at once for -1.
			restartJob(jobId, jobContext, dataMap, isOTMMJobId);
		} catch (Throwable t) {
			log.error("Task execution failed: " + t, t);
			// Catches every Throwable, including parse, decode and cast failures, logs it and
			// marks the transaction for rollback instead of rethrowing.
			this.context.setRollbackOnly();
		}
	}
	
	private void restartJob(Long jobId, JobContext jobContext, Map<String, Object> data, boolean isOTMMJobId) throws BaseTeamsException {
		if (jobId == -1L) {
			return;
		}
		
		EventContext eventContext = new EventContext();
		try {
			RestartJobTask	restartJobTask = new RestartJobTask(jobId, jobContext, data, isOTMMJobId);
			// Runs the task on the event context's own task request with a null security session.
			TaskResult<Boolean> taskResult = restartJobTask.execute(eventContext.getTaskRequest(), null);

			Boolean isJobRestarted = taskResult.getResultObject();
			
			// A false result is not an exception but still marks rollback; a null Boolean would
			// throw on unboxing and reach onMessage's catch, which also marks rollback.
			if (!isJobRestarted) {
				context.setRollbackOnly();
			}
		} finally {
			// The storage context is closed only if one exists, and a close failure is logged
			// rather than thrown so it cannot replace an exception from the task.
			if (eventContext.getTaskRequest().getStorageContext() != null) {
				try {
					eventContext.getTaskRequest().getStorageContext().close();
				} catch (BaseTeamsException e) {
					log.warn("An error occurred while closing connections"); 
					LogUtils.logException(e, null, false);
				}
			}
		}
	}
}
