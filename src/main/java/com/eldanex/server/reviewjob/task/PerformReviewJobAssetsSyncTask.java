/*
 * Starts an asynchronous assets sync job for one review job and records that it has started.
 * executeTask fills a JobContext with the sync state, an optional asset template, the folder id,
 * the review job's id and name, and the user id. It then builds a CUSTOM JobRequest whose type
 * comes from a system setting, and creates and starts the job. With the returned job id it sets
 * the assets sync status to IN_PROGRESS and publishes a sync-started event. The sync state and
 * folder id come from the constructor, but when null they are looked up and written back into the
 * fields.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.imprt.AssetTemplate;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.reviewjob.AssetsSyncStatus;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobHightailSyncState;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.UserIdentifier;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobRequest;
import com.weldero.server.job.task.CreateAndInitiateJobTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * This task launches an asynchronous activity for syncing assets with HightailSync
 */
public class PerformReviewJobAssetsSyncTask extends TeamsTask<Long> {
	private static final Log log = LogFactory.getLog(PerformReviewJobAssetsSyncTask.class);
	/**
	 * The only parameter that validateRequestAndParameters requires to be non-null.
	 */
	protected TeamsIdentifier reviewJobId;
	/**
	 * May be null at construction; executeTask then retrieves it and stores it here, so a later
	 * run of the same instance reuses that value.
	 */
	protected ReviewJobHightailSyncState reviewJobHightailSyncState;
	/**
	 * Optional; when null, no assetTemplate entry is added to the job context.
	 */
	protected Asset asset;
	/**
	 * Optional; when null, the review job's own folder id is used, and the folderId entry is left
	 * out if both are null.
	 */
	protected TeamsIdentifier folderId;

	public PerformReviewJobAssetsSyncTask(TeamsIdentifier reviewJobId, ReviewJobHightailSyncState reviewJobHightailSyncState, TeamsIdentifier folderId, Asset asset) {
		this.reviewJobId = reviewJobId;
		this.reviewJobHightailSyncState = reviewJobHightailSyncState;
		this.folderId = folderId;
		this.asset = asset;
	}

	/**
	 * Prepares data and invokes sync activity
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected TaskResult<Long> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		//retrieve HightailSyncState, if not already provided
		if (reviewJobHightailSyncState == null) {
			// Runs as a nested task with the caller's request and session, and its result replaces
			// the null field.
			RetrieveHightailSyncStateTask retrieveHightailSyncStateTask = new RetrieveHightailSyncStateTask(reviewJobId);
			reviewJobHightailSyncState = retrieveHightailSyncStateTask.execute(request, session).getResultObject();
		}

		//put data in jobContext
		JobContext jobContext = new JobContext();
		jobContext.getData().put("reviewJobHightailSyncState", reviewJobHightailSyncState);
		if (asset != null) {
			// Only the metadata collection, security policies and metadata model id are copied
			// from the asset into the template given to the job.
			AssetTemplate assetTemplate = new AssetTemplate();
			assetTemplate.setMetadataCollection(asset.getMetadata());
			assetTemplate.setSecurityPolicies(asset.getSecurityPolicies());
			assetTemplate.setMetadataModelId(asset.getMetadataModelId());
			jobContext.getData().put("assetTemplate", assetTemplate);
		}

		//set folderId
		ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(reviewJobId, request.getStorageContext());
		if (folderId == null) {
			folderId = reviewJob.getFolderId();
		}
		if (folderId != null) {
			jobContext.getData().put("folderId", folderId);
		}

		//put other things in jobContext
		jobContext.getData().put("reviewJobId", reviewJobId);
		jobContext.getData().put("reviewJobName", reviewJob.getName());
		jobContext.getData().put("userId", session.getUserId());

		//create jobRequest
		JobRequest jobRequest = new JobRequest();
		// Job type is read from the JOB / CONFIG / DEFAULT_ASSETS_SYNC_JOB system setting, with
		// "HightailSync" passed as the default value.
		String jobType = SystemSettingTaskHelper.getStringSystemSetting("JOB", "CONFIG",
				"DEFAULT_ASSETS_SYNC_JOB", "HightailSync");

		log.debug("Launching sync activity. Activity type - " + jobType);
		jobRequest.setJobType(jobType);
		jobRequest.setJobName(reviewJob.getName());
		jobRequest.setInitiatorLoginId(session.getLoginName());
		jobRequest.setJobClass(JobClass.CUSTOM);
		jobRequest.setJobContext(jobContext);

		//create and initiate sync activity
		CreateAndInitiateJobTask createAndInitiateJobTask = new CreateAndInitiateJobTask(jobRequest);
		// The returned job id becomes this task's result and is also stored with the sync status
		// and sent in the event.
		Long jobId = createAndInitiateJobTask.execute(request, session).getResultObject();

		//Update Assets Sync status with In Progress
		AddOrUpdateAssetsSyncStatusTask addOrUpdateAssetsSyncStatusTask = new AddOrUpdateAssetsSyncStatusTask(reviewJobId, AssetsSyncStatus.IN_PROGRESS, jobId);
		// Called through executeTask rather than execute, unlike the two nested tasks above.
		addOrUpdateAssetsSyncStatusTask.executeTask(request, session);

		// Runs after the status update, so the event's IN_PROGRESS matches the stored status. A
		// BaseTeamsException raised while sending is logged inside the method, so the job id is
		// still returned.
		sendReviewJobAssetsSyncStartedEvent(reviewJob, session.getUserId(), jobId);

		//return
		log.debug("<<executeTask()");
		TaskResult<Long> taskResult = new TaskResult<Long>();
		taskResult.setResultObject(jobId);
		return taskResult;
	}

	/**
	 * @param request
	 * @param session
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("reviewJobId", reviewJobId);
	}

	/**
	 * Sending sync started event to the receipents
	 * @param reviewJob	the review job being synced
	 * @param userId		session owner, who launched the sync
	 * @param jobId		sync activity
	 */
	private void sendReviewJobAssetsSyncStartedEvent(ReviewJob reviewJob, UserIdentifier userId, Long jobId) {
		log.trace(">>sendReviewJobAssetsSyncStartedEvent()");
		// Created outside the try so that its event id is still available to the error log in the
		// catch.
		Event teamsEvent = new Event(EventConstants.EventContextType.INFO, 22, WorkflowEvents.REVIEWJOB_ASSETS_SYNC_STARTED_WF);
		try {
			List<NameValue> dataList = new ArrayList<NameValue>(2);
			dataList.add(new NameValue("SYNC_STATUS", AssetsSyncStatus.IN_PROGRESS.getPrompt()));
			dataList.add(new NameValue("REVIEW_JOB_ID", reviewJob.getId().asString()));
			// The activity id is added as a long value, while the other two entries are strings.
			dataList.add(new NameValue("ACTIVITY_ID", jobId.longValue()));

			teamsEvent.setObjectData(reviewJob.getId().asString(), reviewJob.getName(), "REVIEWJOB");
			teamsEvent.setData(dataList);
			teamsEvent.setUserId(userId);
			teamsEvent.setMessage("Hightail sync is started.");

			ArrayList<Map<String, Object>> msgList = null;
			// The event is turned into a message map for the session user's id and sent as a
			// one-element list to the Teams event topic through the XA connection factory.
			Map<String, Object> eventMap = EventUtils.createEventMap(teamsEvent, userId.asString());
			msgList = new ArrayList<Map<String, Object>>(1);
			msgList.add(eventMap);
			JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, EventConstants.TEAMS_EVENT_TOPIC, "Teams Event", msgList, false, true);
		}
		catch (BaseTeamsException e) {
			log.error("Unable to send event with id:" + teamsEvent.getEventId() + " for the review job:" + reviewJob.getId());
			LogUtils.logException(e);
		}
		log.trace("<<sendReviewJobAssetsSyncStartedEvent()");
	}
}
