package com.weldero.server.job.step.export;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.net.HostnameUtils;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportJobData;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.AssetTransformationElement;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.job.subjob.SubJob;
import com.weldero.job.subjob.SubJobRequest;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.subjob.SubJobProcessor;
import com.weldero.server.job.task.StoreSubJobsTask;
import com.weldero.server.job.util.JobUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportTransSubJobInitiatorStep extends AbstractBaseStep {
	
	private static final Log log = LogFactory.getLog(ExportTransSubJobInitiatorStep.class);
	
	private DataSource dataSource;
	private String itemList;
	private String exportJobId;
	
	@Override
    public StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException 
    {
		
		log.trace(">>executeStep");
	
		// The step runs twice: first it queues the sub jobs and returns STOP; after the last sub
		// job it runs again and reports the result.
		Boolean subJobsAlreadyInitiated = (Boolean) getDataFromContext("{subJobsAlreadyInitiated}", jobContext);
		
		// subJobsAlreadyInitiated flag will be used to determine whether 
		// there is a need to execute this step or skip.
		// This flag is set to true, only if sub job is initiated from this step,
		// meaning that there are some still pending assets for transformation.
		// And it is reset as the last time when this step gets executed again after receiving the last job response. 
		if (subJobsAlreadyInitiated != null && subJobsAlreadyInitiated)
		{
			// The flag is reset first, so a later run of this step queues sub jobs again instead
			// of reading results.
			setDataToContext("subJobsAlreadyInitiated", Boolean.FALSE, jobContext);
			
			String response = TransformerStorageManager.getInstance().retrieveFailedTransformationJobResponse(
					(Long)jobData.getJobParameters().get("otmmJobId"), null, getTaskRequest().getStorageContext());
			if(response != null)
			{
				TransformationJobResponse jobResponse = JacksonSerializationUtil.deserializeString(response, new TransformationJobResponse());
				if(jobResponse.getStatus() != null)
				{
					String message = jobResponse.getStatus().getMessage();
					if(message != null)
						setDataToContext("statusMessage", message, jobContext);
					
					String details = jobResponse.getStatus().getDetails();
					if(details != null)
						setDataToContext("statusDetails", details, jobContext);
				}
				
				log.info("Setting step status as 'FAILED'. Job id - " + (Long)jobData.getJobParameters().get("otmmJobId")
						+ " step name - " + jobData.getStepName());
				
				return StepStatus.FAILED;
			}else
			{
				log.info("EXPORT ASSET LEVEL TRANSFORMATIONS ARE COMPLETED. JOB ID - ["
						+ jobData.getJobParameters().get("otmmJobId") +"]");

				return StepStatus.COMPLETED; // last sub job step completed, hence return completed status
			}	
		}
		
		ExportJobData exportData = (ExportJobData) getDataFromContext("{exportJobData}", jobContext);
		// Stored in a field so buildSubJobData can put it into each sub job context. This makes
		// the step instance stateful while it runs.
		exportJobId = String.valueOf(exportData.getJobId());
		
		// read the list of export assets to transform
		ListContextWrapper<ExportAsset> itemsWrapper = (ListContextWrapper<ExportAsset>)getDataFromContext(getItemList(), jobContext);
		// getItemList() is a context key expression set through the setter. The wrapper must
		// exist, and an empty list still queues no sub jobs but returns STOP.
		List<ExportAsset> items = itemsWrapper.getListData();
		
		// add the sub job step id to the sub job context, this needed to
		// send the info to the sub job about which sub-job-step needs to be executed
		jobContext.getData().put("subJobStepId", jobData.getStepId());
		
		// iterate through the items and build a sub job for each one
		log.debug("Iterating all the given items and invoking the sub job decider to get sub job name");
		
		List<SubJob> subJobs = new ArrayList<SubJob>();
		
		// One sub job is created per export asset, all with the same job name.
		for (ExportAsset item : items) {

			// the same sub job name is used for all the items
			String jobName = "ExportAssetTransformationJob";
			// build the sub job data
			SubJob subJob = buildSubJobData(jobData, jobContext, jobName, item);
			subJobs.add(subJob);
		}
		
		// store the sub jobs
		StoreSubJobsTask subJobsTask = new StoreSubJobsTask(subJobs);
		// Sub jobs must be stored before the processor is signalled, or it could find nothing
		// queued.
		subJobsTask.execute(getTaskRequest(), securitySession);
		
		// starts the SubJobProcessor so it can proceed with the execution of sub job
		SubJobProcessor subJobProcessor = SubJobProcessor.getInstance();
		subJobProcessor.setSubJobsAvailable(true);
		subJobProcessor.startProcessing(); // single instance of SubJobProcessor
		
		// we are creating sub job, there could be possibility that all sub jobs are procesing now,
		// but we don't care about it, we come out of the execution on this step immediately
		// with STOP status so this step could be executed again after the last sub job step that we have
		// created is executed
		
		// set the sub job spawn flag, this flag will be checked up in the beginning of
		// the step to set the correct step execution status
		setDataToContext("subJobsAlreadyInitiated", new Boolean(true), jobContext);
		
		log.trace("<<executeStep");

		// set the status to STOP so that after the last step in this step family gets executed
		// we execute this step again
		return StepStatus.STOP;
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
	
	/**
	 * Private helper to build sub job data
	 * @param jobData
	 * @param jobContext
	 * @param jobName
	 * @param exportAsset
	 * @return
	 */
	private SubJob buildSubJobData(JobData jobData, JobContext jobContext, String jobName, ExportAsset exportAsset) {
		
		log.trace(">>buildSubJobData");
		
		Long parentJobInstanceId = jobData.getJobInstanceId();
		
		//Generate the Asset Transformation element from the exportAsset
		AssetTransformationElement ate = new AssetTransformationElement();
		ate.setAssetId(exportAsset.getAssetId());
		// The master file must be non-null, because its parent dir becomes the root content
		// directory for the transformation.
		ate.setRootContentDirectory(exportAsset.getMasterFile().getParent());
		
		// build the job context
		JobContext newJobContext = new JobContext();
		newJobContext.getData().put("assetId", exportAsset.getAssetId().asString());
		newJobContext.getData().put("subJobStepId", jobData.getStepId());
		newJobContext.getData().put("exportAsset", exportAsset);
		newJobContext.getData().put("assetTransElement", ate);
		newJobContext.getData().put("exportJobId", exportJobId);
		// Each sub job gets the parent's original-to-renamed map, so files renamed for
		// transformation can be traced back to their originals.
		newJobContext.getData().put("originalToRenamedFiles", JobUtils.getDataFromContext("{originalToRenamedFiles}", jobContext));
		
		// prepare the SubJob data for this item
		SubJob subJob = new SubJob();
		subJob.setSubmitTime(new Date());
		subJob.setStatus("QUEUED");
		subJob.setJobInstanceId(parentJobInstanceId);
		subJob.setHostName(HostnameUtils.getHostname());
		
		SubJobRequest subJobRequest = new SubJobRequest();
		subJobRequest.setJobClass((String)jobData.getJobParameters().get("jobClass"));
		subJobRequest.setJobName(jobName);
		subJobRequest.setJobContext(newJobContext);
		subJobRequest.setLoginId(jobData.getInitiatorLoginId());
		subJobRequest.setOtmmJobId((Long)jobData.getJobParameters().get("otmmJobId"));
		subJobRequest.setPersistentType((String)jobData.getJobParameters().get("persistentType"));
		
		// set the parent job id, so with the help of this info,
		// sub job processor while picking up the sub jobs from queue,
		// can check if the sub job entry is eligible for processing
		// as per the parallelism level set at parent job
		subJobRequest.setParentJobInstanceId(parentJobInstanceId);
		subJobRequest.setParentJobName((String)jobData.getJobParameters().get("jobName"));
		
		subJob.setSubJobRequest(subJobRequest);  
		
		log.trace("<<buildSubJobData");
		return subJob;
	}
}
