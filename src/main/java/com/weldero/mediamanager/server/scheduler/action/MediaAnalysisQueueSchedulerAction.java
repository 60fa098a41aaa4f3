/*
 * Turns a scheduled trigger into a media-analysis job. It reads the saved search id from the
 * schedule data, wraps it in a job context, and builds a job request under the session's login. A
 * job-creation task then returns the new job id. Any exception is logged and not rethrown. The
 * task request's storage context, if one is set, is closed in the finally block whatever the
 * outcome.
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

public class MediaAnalysisQueueSchedulerAction extends BaseSchedulerAction  {

 
	private static final Log log = LogFactory.getLog(MediaAnalysisQueueSchedulerAction.class);

	
	@Override
	protected void execute(Map<String, Object> scheduleData, SecuritySession session) throws BaseTeamsException {
		
		// Declared outside the try so the finally block can reach it; it stays null if
		// construction throws, which the null check below covers.
		TaskRequest taskRequest = null;
		
		try {
			taskRequest = new TaskRequest();
			
			// A missing key yields null, which is passed on unchanged; a non-String value throws
			// ClassCastException, caught below.
			String savedSearchId = (String) scheduleData.get("saved_search_id");
			log.debug("Saved search to be used for Media Analysis : " + savedSearchId);
			
			JobRequest jobRequest = new JobRequest();
			jobRequest.setInitiatorLoginId(session.getLoginName());
			jobRequest.setJobType("MediaAnalysis");
			jobRequest.setJobName("MediaAnalysis");
			jobRequest.setJobClass(JobClass.MEDIA_ANALYSIS);
			
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("saved_search_id", savedSearchId);
			
			JobContext jobContext = new JobContext();
			jobContext.setData(data);
			jobRequest.setJobContext(jobContext);
			
			CreateAndInitiateJobTask task = new CreateAndInitiateJobTask(jobRequest);
			
			// The same taskRequest is passed in, so a storage context it holds afterwards is
			// closed in finally.
			Long jobId = task.execute(taskRequest, session).getResultObject();
			
			log.info("Scheduler initiated a job for generating media analysis data for assets with job id:"+jobId);
			
		} catch (Exception e) {
			log.error("An error occured while creating job for MediaAnalysis : ",e);
			return;
		} finally {
			
			// Close failures are only logged, so they never escape this method.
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
