/*
 * Prepares and starts an export job from the export request and export list held in a job
 * request's context. Validation requires the context, both objects and a non-empty list, and it
 * rejects exporting supporting content without master content. Execution supplies a default
 * delivery template when none is set and collects asset ids from the list's asset elements. For
 * the email-URL transformer it only saves an export URL and returns 0. Otherwise it settles the
 * job type, name and id, stores the non-container asset ids in the context, and starts the job
 * through InitiateJobTask, returning the job id.
 */
package com.weldero.server.job.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportContentRequest;
import com.eldanex.export.ExportElement;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.task.SaveExportURLTask;
import com.eldanex.server.export.template.RetreiveDeliveryTemplateTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.transformer.TransformerConstants;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobRequest;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.util.JobUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateAndInitiateExportJobTask extends TeamsTask<Long>{
	
	private static final Log log = LogFactory.getLog(CreateAndInitiateExportJobTask.class);
	
	/**
	 * executeTask changes this shared request (type, name, id and the "assetIds" context entry)
	 * before passing it to InitiateJobTask, which then reads those values.
	 */
	private JobRequest jobRequest;
	
	public CreateAndInitiateExportJobTask(JobRequest jobRequest){
		this.jobRequest = jobRequest;
	}

	@Override
	protected TaskResult<Long> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		JobContext jobContext = jobRequest.getJobContext();
		
		// These are the same context keys that validateRequestAndParameters checks, so both
		// objects are non-null here once validation has passed.
		ExportRequest exportRequest = (ExportRequest)jobContext.getData().get(JobUtils.getKeyForContext("{exportRequest}"));
		ExportList exportList = (ExportList)jobContext.getData().get(JobUtils.getKeyForContext("{exportList}"));
		
		List<AssetIdentifier> assetIds  = new ArrayList<AssetIdentifier>();
	
		// The default comes from the EXPORT/SERVER/DEFAULT_DOWNLOAD_DELIVERY_TEMPLATE system
		// setting and is looked up as a delivery template by that id.
		if(exportRequest.getDeliveryTemplate() == null){
			
			String deliveryTemplateIdString = SystemSettingTaskHelper
					.getSystemSetting(
							"EXPORT",
							"SERVER",
							"DEFAULT_DOWNLOAD_DELIVERY_TEMPLATE",
							"ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD.DEFAULT");
			
			log.debug("Default delivery template id - " + deliveryTemplateIdString);
			
			RetreiveDeliveryTemplateTask retreiveDeliveryTemplateTask = new RetreiveDeliveryTemplateTask(new TeamsIdentifier(deliveryTemplateIdString));
			  
			TaskResult<DeliveryTemplate> teamplateTaskResult =  retreiveDeliveryTemplateTask.execute(request, session);
	
			DeliveryTemplate deliveryTemplate = teamplateTaskResult.getResultObject();
			
			// Writing the template back onto the request lets the transformer check below, and the
			// job started later, see it.
			exportRequest.setDeliveryTemplate(deliveryTemplate);
		}	
		
		for(ExportElement element : exportList.getElementList()){
			
			// Elements of other kinds contribute no asset id.
			if(element instanceof AssetExportElement){
				assetIds.add(((AssetExportElement)element).getAssetId());
			}
		}
		
		// In the email-URL case no job is created or started. The result carries 0 and result code
		// 0 instead of a job id.
		if (exportRequest.getDeliveryTemplate().getTransformerId() != null && TransformerConstants.TRANSFORMER_ID_EMAIL_URL
				.equals(exportRequest.getDeliveryTemplate().getTransformerId().asString())) {
			SaveExportURLTask task = new SaveExportURLTask(exportRequest.getDeliveryTemplate(),assetIds,true,null);
			task.execute(request, session);
			TaskResult<Long> exportURLTaskResult = new TaskResult<Long>();
			exportURLTaskResult.getResultDetails().setResultObject(0L);
			exportURLTaskResult.getResultDetails().setResultCode(0);
			return exportURLTaskResult;
		}
		
		// The job type is taken from the export request, or from the JOB/CONFIG/DEFAULT_EXPORT
		// system setting when the request has none.
		String exportJobName = exportRequest.getJobType();
		
		if(exportJobName == null){
			exportJobName = SystemSettingTaskHelper
					.getStringSystemSetting(
							"JOB",
							"CONFIG",
							"DEFAULT_EXPORT",
							"Export");
		}
		
		log.debug("Export job name - " + exportJobName);
		
		jobRequest.setJobType(exportJobName);
		
		// When the export request gives no job name, the name falls back to the job type just
		// chosen.
		if(exportRequest.getJobName() == null){
			jobRequest.setJobName(exportJobName);
		}else{
			jobRequest.setJobName(exportRequest.getJobName());
		}
		
		
		// The job id is taken in this order: the job request's id, then the export request's id,
		// and only when both are null a newly created EXPORT job.
		Long jobId = jobRequest.getJobId();	
		
		if(jobId == null ){
			jobId = (exportRequest.getJobId() != null) ? exportRequest.getJobId().asLong() : null;
		}
		
		if(jobId == null){
			
			CreateJobTask createJobTask = new CreateJobTask(jobRequest.getJobName(),jobRequest.getJobType(),JobClass.EXPORT);
			
			TaskResult<Long> taskResult = createJobTask.execute(request, session);
			
			jobId = taskResult.getResultObject();
		}	
			
		// Asset ids are resolved only once. An "assetIds" entry already in the context is kept as
		// it is.
		if(jobContext.getData().get("assetIds") == null){
			
			List<AssetIdentifier> jobAssetIds = new ArrayList<AssetIdentifier>();
				
			if(assetIds !=null && assetIds.size() > 0){
					
				RetrieveAssetsTask assetsTask = new RetrieveAssetsTask(assetIds);
				AssetEntity[] assetEntities = assetsTask.execute(request, session).getResultObject();
		
				if(assetEntities != null){
					for(AssetEntity asset : assetEntities){
						// Null entries, entries without an asset and containers are skipped.
						// Example: three asset elements, one of them a container, store two ids.
						if(asset != null && asset.getAsset() != null && ! (asset.getAsset() instanceof Container)){
							jobAssetIds.add (asset.getAsset().getAssetId());
						}
					}
				}
			}
			
			@SuppressWarnings("rawtypes")
			ListContextWrapper<AssetIdentifier> listContextWrapper = new ListContextWrapper();
			listContextWrapper.setListData(jobAssetIds);
			jobContext.getData().put("assetIds", listContextWrapper);
		}
		
		// The id is set on both requests before InitiateJobTask runs, because that task takes the
		// job request and the export request travels inside its context.
		jobRequest.setJobId(jobId);
		exportRequest.setJobId(new TeamsNumberIdentifier(jobId));

		InitiateJobTask initiateJobTask = new InitiateJobTask(jobRequest);
		
		initiateJobTask.execute(request, session);
		
		// Unlike the email-URL branch, no result code is set on this result.
		TaskResult<Long> taskResult = new TaskResult<Long>();
		
		taskResult.setResultObject(jobId);
		
		log.trace("<<executeTask()");
		
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("jobRequest", jobRequest);
		super.assertParameterNotNull("jobContext", jobRequest.getJobContext());
		
		ExportList exportList = (ExportList)jobRequest.getJobContext().getData()
				.get(JobUtils.getKeyForContext("{exportList}"));
		ExportRequest exportRequest = (ExportRequest)jobRequest.getJobContext().getData()
				.get(JobUtils.getKeyForContext("{exportRequest}"));
		super.assertParameterNotNull("exportRequest", exportRequest);
		super.assertParameterNotNull("exportList", exportList);	
		
		// A null or empty element list is rejected before any template or job work starts.
		if(exportList.getElementList() == null || exportList.getElementList().isEmpty()){
			throw new BaseTeamsException("message.error.export.invalid-request",
					"Cannot export an empty export list. Exporting items either marked as deleted or doesn't have permissions.");
		}
		
		ExportContentRequest contentReq = exportRequest.getContentRequest();
		
		// Exporting supporting files requires that the master file is exported too; a content
		// request without these flags passes.
		if(contentReq != null && contentReq.isExportSupportingContent() && !contentReq.isExportMasterContent()) {
			throw new BaseTeamsException("message.error.common.invalid-request", "The export content request is invalid: cannot export supporting files without exporting master file");
		}
	}
}
