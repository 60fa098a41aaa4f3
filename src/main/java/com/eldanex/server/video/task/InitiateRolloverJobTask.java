/*
 * Starts a background rollover job for one asset, unless the VIDEO/CONFIG/ENABLE_ROLLOVER system
 * setting does not read true or a rollover transcode job for the asset is still running. A running
 * job blocks a new one only while it is less than a day old, so a job that has a start time but
 * never got an end time stops blocking after 24 hours. The job is built as a JobRequest that
 * carries the asset id in its context and is handed to CreateAndInitiateJobTask. That task's
 * result, holding the new job id, is returned as this task's result.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.video.entity.VideoTranscodeJobStorageManager;
import com.eldanex.video.VideoTranscodeJob;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobRequest;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.task.CreateAndInitiateJobTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitiateRolloverJobTask extends TeamsTask<Long> {

	public static final Log log = LogFactory.getLog(InitiateRolloverJobTask.class);
	private AssetIdentifier assetId;
	
	public InitiateRolloverJobTask(AssetIdentifier assetId){
		this.assetId = assetId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("assetId", assetId);
	}

	@Override
	protected TaskResult<Long> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		TaskResult<Long> taskResult = new TaskResult<Long>();
		String enableRolloverStr = SystemSettingTaskHelper.getStringSystemSetting("VIDEO", "CONFIG", "ENABLE_ROLLOVER", "true");
		// Boolean.parseBoolean yields true only for the text "true" in any letter case; anything
		// else, null included, disables rollover.
		Boolean enableRollover = Boolean.parseBoolean(enableRolloverStr);
		if(enableRollover){
			VideoTranscodeJob job = VideoTranscodeJobStorageManager.getInstance().retrieveTranscodeJobsByAssetId(assetId, "ROLLOVER", request.getStorageContext());
			// A job counts as in progress when it has a start time but no end time.
			if(job != null && job.getStartTime() != null && job.getEndTime() == null){
				// 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int before being widened to
				// long.
				long MILLIS_PER_DAY = 24 * 3600 * 1000;
				// For example, a job started 30 hours ago gives 108,000,000 ms, which is over the
				// limit, so a new job is created anyway; a job started 2 hours ago (7,200,000 ms)
				// makes the task return an empty result.
				boolean moreThanDay = Math.abs((new Date().getTime() - job.getStartTime().getTime())) > MILLIS_PER_DAY;
				if(!moreThanDay){
					log.info("Found an inprogress rollover job. So, ignoring the rollover content generation request.");
					return taskResult;
				}
			}
			
			JobRequest jobRequest = new JobRequest();
			jobRequest.setInitiatorLoginId(session.getLoginName());
			jobRequest.setJobType("Rollover");
			jobRequest.setJobName("Rollover");
			jobRequest.setJobClass(JobClass.ROLLOVER);
			
			List<AssetIdentifier> validAssetIdList = new ArrayList<AssetIdentifier>();
			// The asset id goes into the job context twice: as a string under "assetId", and
			// inside a one-element list wrapper under "assetIds".
			ListContextWrapper<AssetIdentifier> listContextWrapper = new ListContextWrapper<AssetIdentifier>();
			validAssetIdList.add(assetId);
			listContextWrapper.setListData(validAssetIdList);

			Map<String, Object> data = new HashMap<String, Object>();
			data.put("assetId", assetId.asString());
			data.put("assetIds", listContextWrapper);
			JobContext jobContext = new JobContext();		
			jobContext.setData(data);
			jobRequest.setJobContext(jobContext);
			CreateAndInitiateJobTask createAndInitiateJobTask = new CreateAndInitiateJobTask(jobRequest);
			TaskResult<Long> result = createAndInitiateJobTask.execute(request, session);
			log.info("Initiated a job for generating rollover content for asset with job id:" + result.getResultObject());
			return result;
		}else{
			log.info("Rollover is not enabled. So, ignoring the rollover content generation request.");
		}
		log.trace("<<executeTask()");
		return taskResult;
	}
}
