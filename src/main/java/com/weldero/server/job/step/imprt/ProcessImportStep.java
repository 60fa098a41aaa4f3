/*
 * Runs the import job held under {importJob} through ProcessImportJobTask and publishes its
 * outcome for later steps: the identifiers of successfully imported assets go into the context as
 * "assetIds", wrapped in a list, and the whole AssetImportResult goes in as "assetImportResult".
 * InitiatorUserStep, for one, looks up {assetIds} to attach those identifiers to its task.
 */
package com.weldero.server.job.step.imprt;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.imprt.task.ProcessImportJobTask;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processes the ImportJob present in the job context.
 * Sets the results "assetIds" and "assetImportResult" in the job context
 */
@SuppressWarnings("rawtypes")
public class ProcessImportStep extends AbstractBaseStep {
	
	private static final Log log = LogFactory.getLog(ProcessImportStep.class);

	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext context,
			SecuritySession session) throws BaseTeamsException {
		if (log.isTraceEnabled()) {
			log.trace(">>executeStep()");
		}
		
		ImportJob importJob = (ImportJob) getDataFromContext("{importJob}", context);
		log.debug("Processing Import Job. Import Job Id: " + importJob.getImportJobId().asLong());
		ProcessImportJobTask processImportJobTask = new ProcessImportJobTask(importJob);
		TaskResult< AssetImportResult> jobTaskResult = processImportJobTask.execute(getTaskRequest(), session);
		AssetImportResult assetImportResult = jobTaskResult.getResultObject();
		// Only the values of the successful-asset map are kept, so failed imports contribute no
		// identifiers; they are copied into a new ArrayList so the wrapper holds its own list, not
		// a view of the result's map.
		Collection<AssetIdentifier> assetIdCollection = assetImportResult.getSuccessfulAssetIdMap().values();
		ArrayList<AssetIdentifier> assetIdentifiers = new ArrayList<AssetIdentifier>(assetIdCollection); 
		setDataToContext("assetIds", new ListContextWrapper(assetIdentifiers), context);
		setDataToContext("assetImportResult", assetImportResult, context);
		if (log.isTraceEnabled()) {
			log.trace("<<executeStep()");
		}
		return StepStatus.COMPLETED;
	}

}
