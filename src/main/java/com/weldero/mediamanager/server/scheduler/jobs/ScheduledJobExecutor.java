package com.weldero.mediamanager.server.scheduler.jobs;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.MessageConstants;
import com.eldanex.common.message.util.JmsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

// Responsible for executing all Quartz Scheduled jobs (all scheduled job
// instances). When a job instance
// is set to run at a particular time (as for any Quartz service), the Quartz
// Scheduler instantiates this job

// In order to persist the jobData between job executions, we should annotate
// the job with
// '@PersistJobDataAfterExecution'. See the Quartz docs for more info about this
@PersistJobDataAfterExecution
public class ScheduledJobExecutor implements Job {
	private static final Log log = LogFactory.getLog(ScheduledJobExecutor.class);

	public ScheduledJobExecutor() {
	}

	/**
	 * Sends the job data of the scheduled job to a JMS queue for processing.
	 * Failures are logged and not rethrown.
	 * 
	 * @param jobContext
	 *            JobExecutionContext
	 * @throws JobExecutionException
	 */
	public void execute(JobExecutionContext jobContext) throws JobExecutionException {
		log.debug("Quartz schedule executing for the scheduled job:" + jobContext.getJobDetail().getKey().getName());
		try {
			sendJobExecutionMessage(jobContext.getJobDetail().getJobDataMap());

		} catch (Throwable th) {
			log.error("Unable to execute the scheduled job with name:" + jobContext.getJobDetail().getKey().getName());
			log.error(ExceptionUtils.getFullStackTrace(th));
		}
	}

	/**
	 * Builds and sends the JMS message
	 * 
	 * @param jobData
	 *            JobDataMap
	 * @throws BaseTeamsException
	 * @throws IOException
	 */
	private void sendJobExecutionMessage(JobDataMap jobData) throws BaseTeamsException, IOException {
		log.trace(">>sendJobExecutionMessage");
		Map<String, Object> messageMap = new HashMap<>();
		if (jobData != null) {
			messageMap.put("job_data",
					ObjectSerializationUtils.serializeObject(jobData));
		}

		log.debug("Sending message to JMS queue for executing the scheduled job");

		JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, MessageConstants.QUEUE_NAME__SCHEDULE_JOBS,
				"MESSAGE_TYPE__SCHEDULER_JOBS", JmsUtil.buildMessageListForOneMessageMap(messageMap),
				false, false);

		log.trace("<<sendJobExecutionMessage");
	}
}
