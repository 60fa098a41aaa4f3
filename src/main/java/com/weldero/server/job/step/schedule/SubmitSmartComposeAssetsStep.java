/*
 * Queues every asset identifier from a job-context list for intelligent-crop media analysis and
 * then returns STOP, so the job pauses after submission. On the next run, the step sees the
 * jobSubmittedToQueue flag it set, clears it and returns COMPLETED. The context key for the list
 * comes from the itemList property. The batch goes to AddAssetstoMediaAnalysisQueueTask together
 * with the job's otmmJobId parameter.
 */
package com.weldero.server.job.step.schedule;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.mediaanalysis.MediaAnalysisJobType;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.mediaanalysis.MediaAnalysisQueuePriority;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.mediaanalysis.task.AddAssetstoMediaAnalysisQueueTask;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubmitSmartComposeAssetsStep extends AbstractBaseStep {
	private static final Log log = LogFactory.getLog(SubmitSmartComposeAssetsStep.class);	
	
	private DataSource dataSource;
	private String itemList;

	@Override
	protected StepStatus executeBaseStep(JobData jobData,
			JobContext jobContext, SecuritySession securitySession)
			throws BaseTeamsException {
		
		log.trace(">>executeBaseStep SubmitSmartComposeAssetsStep");

		// The flag is set below only after a successful submission, so a null or false value means
		// this is a first pass and falls through to building the queue entries.
		Boolean subJobsAlreadyInitiated = (Boolean)getDataFromContext("{jobSubmittedToQueue}", jobContext);
		if(subJobsAlreadyInitiated != null && subJobsAlreadyInitiated){
			// Resetting the flag lets a later pass with the same job context submit again instead
			// of completing at once.
			setDataToContext("jobSubmittedToQueue",(Boolean) false, jobContext);
			return StepStatus.COMPLETED;
		}
		
		// itemList names a context entry whose list data must hold AssetIdentifier objects; any
		// other element type fails with a ClassCastException at the cast inside the loop.
		ListContextWrapper<Object> listContextWrapper = (ListContextWrapper) getDataFromContext(getItemList(), jobContext);
		List<Object> items = listContextWrapper != null ? (List) listContextWrapper.getListData() : null;
		
		// With nothing to queue, the step completes without calling the task and without setting
		// the flag.
		if(items == null || items.isEmpty()){
			return StepStatus.COMPLETED;
		}
		
		log.debug("Iterating all the given items and adding to media analysis queue for smartcrop processing.");
		List<MediaAnalysisQueue> analysisList = new ArrayList<MediaAnalysisQueue>();
		for(Object item : items){
			MediaAnalysisQueue queue = new MediaAnalysisQueue();
			queue.setAssetId((AssetIdentifier)item);
			queue.setStatus(MediaAnalysisQueueStatus.QUEUED);
			queue.setPriority(MediaAnalysisQueuePriority.NONE);
			// Each entry takes its own current time when it is built, so entries in one batch may
			// differ by a few milliseconds.
			queue.setQueuedTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));
			queue.setJobUserId(securitySession.getUserId().toString());
			queue.setJobType(MediaAnalysisJobType.INTELLIGENT_CROP);
			analysisList.add(queue);
		}
		// The parameter must be a Long, or this cast throws; if it is absent, null is passed to
		// the task.
		Long otmmJobId = (Long) jobData.getJobParameters().get("otmmJobId");
		AddAssetstoMediaAnalysisQueueTask task = new AddAssetstoMediaAnalysisQueueTask(analysisList,otmmJobId);
		task.execute(getTaskRequest(),securitySession);
		// The flag is set only after execute returns, so if the task throws, the next run submits
		// the whole list again.
		setDataToContext("jobSubmittedToQueue", new Boolean(true), jobContext);
		log.trace("<<executeStep SubmitSmartComposeAssetsStep");
		return StepStatus.STOP;
	}
	public DataSource getDataSource() {
		return dataSource;
	}
	public void setDataSource(DataSource dataSource){
		this.dataSource = dataSource;
	}
	public String getItemList() {
		return itemList;
	}
	public void setItemList(String itemList) {
		this.itemList = itemList;
	}
}
