/*
 * Turns a scheduled trigger into a smart-compose job. It reads the saved search id and an override
 * flag from the schedule data and copies both into the job context. A job-creation task then
 * creates the job under the session's login and returns its id. Any exception is logged and not
 * rethrown. The task request's storage context, if one is set, is closed in the finally block.
 */
package com.weldero.mediamanager.server.scheduler.action;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobRequest;
import com.weldero.server.job.task.CreateAndInitiateJobTask;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmartComposeSchedulerAction extends BaseSchedulerAction  {


	private static final Log log = LogFactory.getLog(SmartComposeSchedulerAction.class);


	@Override
	protected void execute(Map<String, Object> scheduleData, SecuritySession session) throws BaseTeamsException {

		// Declared outside the try so the finally block can close its storage context; it stays
		// null if construction fails.
		TaskRequest taskRequest = null;

		try {
			taskRequest = new TaskRequest();

			String savedSearchId = (String) scheduleData.get("saved_search_id");
			// The flag may be absent, so it is null rather than false. The job data stores it
			// under the key "overrideData", not the schedule key.
			Boolean overrideData = (Boolean) scheduleData.get("override_smart_compose_data");
			log.debug("Saved search to be used for performing smart compose :" + savedSearchId);

			JobRequest jobRequest = new JobRequest();
			jobRequest.setInitiatorLoginId(session.getLoginName());
			jobRequest.setJobType("SmartCompose");
			jobRequest.setJobName("SmartCompose");
			jobRequest.setJobClass(JobClass.SMART_COMPOSE);

			Map<String, Object> data = new HashMap<String, Object>();
			data.put("saved_search_id", savedSearchId);
			data.put("overrideData", overrideData);
			
			JobContext jobContext = new JobContext();
			jobContext.setData(data);
			jobRequest.setJobContext(jobContext);

			CreateAndInitiateJobTask task = new CreateAndInitiateJobTask(jobRequest);

			// Passing this taskRequest lets the finally block close whatever storage context it
			// holds after the task runs.
			Long jobId = task.execute(taskRequest, session).getResultObject();

			log.info("Scheduler initiated a job for generating smart compose data for assets with job id:"+jobId);

		} catch (Exception e) {
			log.error("An error occured while creating SmartCompose job : " + e);
			return;
		} finally {

			// A null context means there is nothing to close; close errors are logged and
			// swallowed.
			if( taskRequest != null && taskRequest.getStorageContext() != null) {
				try {
					taskRequest.getStorageContext().close();
				} catch (BaseTeamsException bte) {
					log.warn("An error occurred while closing connections");
					LogUtils.logException(bte, null, false);
				}
			}
		}
	}

}
