/*
 * Spring Batch listener that, when a review job ends as COMPLETED, ABANDONED or FAILED, reports
 * the outcome as a teams event. afterJob takes the activity id from the job parameters and the
 * review job id, name, user and sync status from the stored job context, then passes them to
 * sendReviewJobAssetsSyncCompletedEvent, which builds the event map and publishes it over JMS.
 * Other end states, such as STOPPED, send nothing, and beforeJob does nothing.
 */
package com.weldero.server.job.listener;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.reviewjob.AssetsSyncStatus;
import com.eldanex.user.UserIdentifier;
import com.weldero.job.JobContext;
import com.weldero.server.job.service.DefaultJobPluginServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.batch.core.JobParameters;

import evsara.common.common.WorkflowEvents;

public class ReviewJobExecutionListener implements JobExecutionListener {
	
	private static final Log log= LogFactory.getLog(ReviewJobExecutionListener.class);
	
	public void afterJob(JobExecution jobExecution)
	{
		log.trace(">>afterJob");
		JobContext jobContext = null;
		// A plain instance created on each call, used only to load the stored job context.
		DefaultJobPluginServiceImpl defaultJobPluginServiceImpl = new DefaultJobPluginServiceImpl();
		if (BatchStatus.COMPLETED.equals(jobExecution.getStatus()) ||
				BatchStatus.ABANDONED.equals(jobExecution.getStatus())||
				BatchStatus.FAILED.equals(jobExecution.getStatus())
				)
		{
			try {
				JobParameters jobParameters = jobExecution.getJobParameters();
				Long activityId = 0L;
				if(jobParameters != null) {
					activityId = jobParameters.getLong("otmmJobId");
				}
				// Looked up by job id, so this is the context saved for the job instance rather
				// than for a single execution.
				jobContext = defaultJobPluginServiceImpl.retrieveJobContext(jobExecution.getJobId());
				TeamsIdentifier reviewJobId = (TeamsIdentifier)jobContext.getData().get("reviewJobId");
				String reviewJobName = (String) jobContext.getData().get("reviewJobName");
				TeamsIdentifier userId = (TeamsIdentifier)jobContext.getData().get("userId");
				// A status already written into the context takes precedence; only when it is
				// absent is it derived from the batch status, with both FAILED and ABANDONED
				// mapping to the FAILED prompt.
				String syncStatus = (String) jobContext.getData().get("SYNC_STATUS");		
				if(syncStatus == null) {
					if(jobExecution.getStatus() == BatchStatus.COMPLETED) {
						syncStatus = AssetsSyncStatus.COMPLETED.getPrompt();
					} else if(jobExecution.getStatus() == BatchStatus.FAILED) {
						syncStatus = AssetsSyncStatus.FAILED.getPrompt();
					} else if(jobExecution.getStatus() == BatchStatus.ABANDONED) {
						syncStatus = AssetsSyncStatus.FAILED.getPrompt();
					}
				}
				// reviewJobId, userId and activityId must be non-null here, because the send
				// method dereferences each one outside any handler for runtime exceptions.
				sendReviewJobAssetsSyncCompletedEvent(reviewJobId, reviewJobName, userId, activityId, syncStatus);
			} catch (BaseTeamsException e) {
				log.error(e);
			}
		}
		log.trace("<<afterJob");
	}
	
	/**
	 * Publishes a teams event reporting that the review job's asset sync has finished.
	 * 
	 * @param reviewJobId
	 * @param reviewJobName
	 * @param userId 
	 * @param activityId
	 * @param syncStatus
	 */
	private void sendReviewJobAssetsSyncCompletedEvent(TeamsIdentifier reviewJobId,
											 String reviewJobName,
											 TeamsIdentifier userId, 
											 Long activityId, 
											 String syncStatus) {
		log.trace(">>sendReviewJobAssetsSyncCompletedEvent()");
		// INFO-context event of the review-job sync completed workflow type.
		Event teamsEvent = new Event(EventConstants.EventContextType.INFO, 22, WorkflowEvents.REVIEWJOB_ASSETS_SYNC_COMPLETED_WF); 
		try{
			// Capacity 3 matches the three name/value pairs added below.
			List<NameValue> dataList = new ArrayList<NameValue>(3);
			dataList.add(new NameValue("SYNC_STATUS", syncStatus));
			dataList.add(new NameValue("REVIEW_JOB_ID", reviewJobId.asString()));
			dataList.add(new NameValue("ACTIVITY_ID", activityId.longValue()));
			teamsEvent.setObjectData(reviewJobId.asString(), reviewJobName, "REVIEWJOB");
			teamsEvent.setData(dataList);
			teamsEvent.setUserId(new UserIdentifier(userId.asString()));
			teamsEvent.setMessage("Hightail sync is completed.");
			Map<String, Object> eventMap = null;
			ArrayList<Map<String, Object>> msgList = null;
			// Serialises the event into the map form that the topic consumers read, keyed to the
			// same user set on the event.
			eventMap = EventUtils.createEventMap(teamsEvent, userId.asString());
			msgList = new ArrayList<Map<String, Object>>(1);
			msgList.add(eventMap);
			JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME,
								 EventConstants.TEAMS_EVENT_TOPIC,
					 			 "Teams Event", 
								 msgList, false, true);			
		}catch(BaseTeamsException e){
			log.error("Unable to send event with id:"+teamsEvent.getEventId()+" for the review job:"+reviewJobId);
			LogUtils.logException(e);
		}	
		log.trace("<<sendReviewJobAssetsSyncCompletedEvent()");
	}
	
	@Override
	public void beforeJob(JobExecution jobExecution) {
		log.trace(">>beforeJob()");
		log.trace("<<beforeJob()");
	}
}
