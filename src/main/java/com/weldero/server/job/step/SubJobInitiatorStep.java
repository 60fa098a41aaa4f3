/*
 * Fans a parent job out into sub jobs, one per item of a context list. Each sub job's request
 * copies details from the parent job's parameters. The whole batch is persisted in one task before
 * the singleton SubJobProcessor is flagged and started. The parent's job instance id links every
 * sub job back to it.
 */
package com.weldero.server.job.step;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.net.HostnameUtils;
import com.eldanex.security.SecuritySession;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.job.subjob.SubJob;
import com.weldero.job.subjob.SubJobData;
import com.weldero.job.subjob.SubJobRequest;
import com.weldero.server.job.common.SubJobDecider;
import com.weldero.server.job.subjob.SubJobProcessor;
import com.weldero.server.job.task.StoreSubJobsTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Breaks a list of items into sub jobs. The item list is read from the job
 * context using the given key; for each item the sub job decider supplies the
 * sub job name and context, and a queued sub job is created. The sub jobs are
 * stored and the sub job processor is started.
 */
public class SubJobInitiatorStep extends AbstractBaseStep {

	private static final Log log = LogFactory
			.getLog(SubJobInitiatorStep.class);
	
	private DataSource dataSource;

	private String itemList;

	private SubJobDecider subJobDecider;

	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>executeStep");
		Long parentJobInstanceId = jobData.getJobInstanceId();
		// The itemList key must resolve to a ListContextWrapper; its list may be null, in which
		// case no sub jobs are created.
		List<Object> items = ((ListContextWrapper<Object>)getDataFromContext(getItemList(), jobContext)).getListData();

		//Just keep the step id into the job context as well
		jobContext.getData().put("subJobStepId", jobData.getStepId());
		// subJobStepId is set before this check, so it is in the context even when no sub jobs are
		// created.
		if (items != null) {
			log.debug("Iterating all the given items and invoking the sub job decider to get sub job name");

			List<SubJob> subJobs = new ArrayList<SubJob>();			
			for (Object item : items) {

				SubJobData subJobData = subJobDecider.getSubJobData(item,
						jobContext);

				SubJob subJob = new SubJob();
				// Each sub job starts QUEUED with the current time and this host's name, and is
				// tied to the parent instance id.
				subJob.setSubmitTime(new Date());
				subJob.setStatus("QUEUED");
				subJob.setJobInstanceId(parentJobInstanceId);
				subJob.setHostName(HostnameUtils.getHostname());

				SubJobRequest subJobRequest = new SubJobRequest();
				// jobClass, otmmJobId and persistentType come from the parent's job parameters, so
				// every sub job of one batch shares them. Only the name and context differ per
				// item, and the login id is the parent's initiator.
				subJobRequest
						.setJobClass((String) jobData.getJobParameters().get("jobClass"));
				subJobRequest.setJobName(subJobData.getJobName());
				subJobRequest.setJobContext(subJobData.getJobContext());
				subJobRequest.setLoginId(jobData.getInitiatorLoginId());
				subJobRequest.setOtmmJobId((Long) jobData.getJobParameters().get("otmmJobId"));
				subJobRequest.setPersistentType((String) jobData
						.getJobParameters().get("persistentType"));
				subJobRequest.setParentJobInstanceId(parentJobInstanceId);

				subJob.setSubJobRequest(subJobRequest);				
				
				subJobs.add(subJob);
				
			}

			// All sub jobs are stored before the processor is told that sub jobs are available and
			// is started, so it can pick them up. An empty item list still reaches this point with
			// an empty batch.
			StoreSubJobsTask subJobsTask = new StoreSubJobsTask(subJobs);

			subJobsTask.execute(this.getTaskRequest(), securitySession);
			
			SubJobProcessor subJobProcessor = SubJobProcessor.getInstance();	
			
			subJobProcessor.setSubJobsAvailable(true);
			
			subJobProcessor.startProcessing();
		} 
		log.trace("<<executeStep");
		return StepStatus.COMPLETED;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public String getItemList() {
		return itemList;
	}

	public void setItemList(String itemList) {
		this.itemList = itemList;
	}

	public SubJobDecider getSubJobDecider() {
		return subJobDecider;
	}

	public void setSubJobDecider(SubJobDecider subJobDecider) {
		this.subJobDecider = subJobDecider;
	}

}
