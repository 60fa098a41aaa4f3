/*
 * Runs one transformer on the chain entry chosen by the iterator step. A context flag keeps it
 * from running twice in one iteration. It then fills the current TransformationJobData from the
 * job parameters and the rename map, loads the asset and its mime type, and lets a configured
 * content pre-process skip the transformer. Next it executes the import transformation task,
 * sending started and failed events when a system setting enables them. Finally it maps the task
 * result to a step status, setting iterationComplete when the result stops the chain.
 */
package com.weldero.server.job.step.transform;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.MimeType;
import com.eldanex.content.MimeTypes;
import com.eldanex.event.EventConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.imprt.task.PerformAssetImportTransformationTask;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.task.RetrieveAllMimeTypesTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.TransformationUtil;
import com.eldanex.server.transformer.contentpreprocess.ContentPreProcessFactory;
import com.eldanex.transformer.ContentPreProcess;
import com.eldanex.transformer.TransformationJobData;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.context.MapContextWrapper;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transform asset will perform the transformation.
 */
public class TransformAssetStep extends BaseTransformerStep
{

	/** The Constant log. */
	private static final Log log = LogFactory.getLog(TransformAssetStep.class);

	/**
	 * Performs the transformation.
	 * 
	 * @param jobData
	 *            the job data
	 * @param jobContext
	 *            the job context
	 * @param securitySession
	 *            the security session
	 * 
	 * @return the step status
	 * 
	 * @throws BaseTeamsException
	 *             the base teams exception
	 */
	@Override
	public StepStatus execute(JobData jobData, JobContext jobContext,
			SecuritySession securitySession)
			throws BaseTeamsException
	{
		log.trace(">>execute()");
		 
		// TransformationChainIteratorStep resets this flag to false each time it advances, so a
		// repeat call within the same iteration returns at once.
		Boolean transformAssetStepInitated = (Boolean) getDataFromContext("{transformAssetStepInitated}",
				jobContext); 
		if ((transformAssetStepInitated != null) && 
		    transformAssetStepInitated.booleanValue()) 
		{
		   return StepStatus.COMPLETED;
		} 
		// The flag is set before any work, so if a later line throws, a rerun in the same
		// iteration is still skipped.
		setDataToContext("transformAssetStepInitated", new Boolean(true),
		    jobContext); 
		
		// This is the entry chosen by the iterator step; a null value throws NullPointerException
		// on the next line.
		TransformationJobData data = (TransformationJobData) getDataFromContext("{currentValue}", jobContext);
		data.setJobType(JobClass.IMPORT.getPrompt());
		// Falls back to the jobName parameter when no parentJobName is given.
		data.setParentJobName(jobData.getJobParameters().get("parentJobName") != null ? (String)jobData.getJobParameters()
				.get("parentJobName") : (String)jobData.getJobParameters()
				.get("jobName"));
		data.setSubJobId((Long) jobData.getJobParameters().get("subJobId"));

		@SuppressWarnings("unchecked")
		MapContextWrapper<String> originalToRenamedFiles = (MapContextWrapper<String>)jobContext.getData().get("originalToRenamedFiles");
		// The rename map is copied only when it holds at least one entry.
		if(originalToRenamedFiles != null && originalToRenamedFiles.getMapData() != null && !originalToRenamedFiles.getMapData().isEmpty()) {
			data.setOriginalToRenamedFiles(originalToRenamedFiles.getMapData());
		}
		
		AssetEntity assetEntity = retrieveAsset(assetId, securitySession);

		Asset asset = assetEntity.getAsset();

		MimeTypes mimeTypes = new RetrieveAllMimeTypesTask().execute(getTaskRequest(), securitySession).getResultObject();
		// The data's mime type must be known, or mt is null and the next line throws
		// NullPointerException.
		MimeType mt = mimeTypes.getMimeTypeByName(data.getMimeType());

		// invoke ConditionalTransformer in mimetype
		if (mt.getContentPreProcessMap() != null)
		{
			// Defaults to true, so a missing class name or a factory that returns null lets the
			// transformer run.
			boolean continueTransformation = true;
			String contentPreProcessClassName = mt.getContentPreProcessMap().get(
					data.getTransformerId().asString());

			log.debug("Transformer Id: " + data.getTransformerId().asString());
			log.debug("Conditional Transfomer Class Name: " + contentPreProcessClassName);

			if (contentPreProcessClassName != null)
			{
				ContentPreProcess contentPreProcess = ContentPreProcessFactory.getInstance()
						.getContentPreProcess(contentPreProcessClassName);

				if (contentPreProcess != null)
				{
					continueTransformation = contentPreProcess.preCondition(asset, data.getWorkingDir(),
							data.getMimeType());
				}
			}

			if (!continueTransformation)
			{
				// A skipped transformer returns without setting iterationComplete, so the chain
				// moves on to its next entry.
				return StepStatus.COMPLETED;
			}
		}


		// Get transformation event enabled system setting.
		String eventEnabled = SystemSettingTaskHelper.getSystemSetting(
				"TRANSFORMER",
				"CONFIG",
				"TRANSFORMATION_EVENT_ENABLED", "FALSE");

		boolean isTransformationEventEnabled = false;
		// Any value other than "TRUE", in any case, leaves events disabled; an unset value falls
		// back to "FALSE".
		if (eventEnabled.equalsIgnoreCase("TRUE"))
		{
			isTransformationEventEnabled = true;
		}

		if (isTransformationEventEnabled)
		{

			TransformationUtil.sendTransformationEvent(asset, EventConstants.TRANSFORMATION_STARTED_EVENT_ID,
					data.getTransformerId().asString(), data.getMimeType(), securitySession);

		}

		ImportTransformationResult result;
		try
		{
			PerformAssetImportTransformationTask task = new PerformAssetImportTransformationTask(
					data, assetEntity, isTransformationEventEnabled);

			TaskResult<ImportTransformationResult> taskResult = task.execute(getTaskRequest(),
					securitySession);

			result = taskResult.getResultObject();
		}
		catch (BaseTeamsException e)
		{

			// The failed event is sent before the original exception is rethrown unchanged.
			if (isTransformationEventEnabled)
			{
				TransformationUtil.sendTransformationEvent(asset, EventConstants.TRANSFORMATION_FAILED_EVENT_ID,
						data.getTransformerId().asString(), data.getMimeType(), securitySession);
			}

			throw e;
		}

		// With no result, the flag set on this entry by createTransformationChain decides between
		// going on and stopping.
		if (result == null)
		{
			// Decide what to return.
			if (data.isContinueTransformationChain())
			{
				return StepStatus.COMPLETED;
			}
			else
			{
				return StepStatus.STOP;
			}
		}

		if (!result.isContinueTransformation())
		{
			// The iterator step then skips further advancing, and the chain iterator decider
			// answers "YES".
			setDataToContext("{iterationComplete}", true, jobContext);
			log.debug("Transformation chain stopped.");
			return StepStatus.COMPLETED;
		}

		log.trace("<<execute()");

		return StepStatus.COMPLETED;
	}
}
