/*
 * Starts an export of the context's export list, using the context's export request, which is
 * switched to asynchronous processing and bound to this job instance. The returned ExportResult is
 * wrapped in an ExportJobData and stored under "{exportJobData}". ExportSubJobDecider later reads
 * the working directory from it.
 */
package com.weldero.server.job.step.export;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.task.PerformExportTask;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitiateProcessExportStep extends AbstractBaseStep {

	private static final Log log = LogFactory
			.getLog(InitiateProcessExportStep.class);

	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>executeStep(): InitiateProcessExportStep");

		ExportList exportList = (ExportList) getDataFromContext("{exportList}",
				jobContext);
		ExportRequest exportRequest = (ExportRequest) getDataFromContext(
				"{exportRequest}", jobContext);
		// The same ExportJobData object is handed to the task and then given the task's result.
		ExportJobData exportJobData = new ExportJobData();

		// Both settings change the request held in the context in place, and they must happen
		// before the task is built from it.
		exportRequest.setProcessAsynchronously(true);
		exportRequest.setJobInstanceId(jobData.getJobInstanceId());

		PerformExportTask performExporttask = new PerformExportTask(
				exportList, exportRequest, exportJobData);

		TaskResult<ExportResult> taskResult = performExporttask.executeTask(
				getTaskRequest(), securitySession);

		ExportResult exportResult = taskResult.getResultObject();

		// Set only after the task returns; ExportSubJobDecider later reads the working directory
		// from this result.
		exportJobData.setExportResult(exportResult);

		setDataToContext("{exportJobData}", exportJobData, jobContext);

		log.trace("<<executeStep(): InitiateProcessExportStep");

		return StepStatus.COMPLETED;
	}

}
