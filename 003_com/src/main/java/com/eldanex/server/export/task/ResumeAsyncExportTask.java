/*
 * Finishes an asynchronous export that has already been set up, using the job data, export list
 * and request passed to the constructor. executeTask hands these to
 * ExportTaskHelper.completeExportProcessing and then sends the export end events. If either step
 * throws a BaseTeamsException, it sends a job-failed event and rethrows the exception. The success
 * hook and the failure hook both run the same cleanup, which removes the working and export
 * directories named in the job data's ExportResult. The three fields are set once and checked for
 * null before execution.
 */
package com.eldanex.server.export.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.util.ExportEventUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Content export runs unattended!
 * 
 * 
 */
public class ResumeAsyncExportTask extends TeamsTask<ExportResult>
{
	private static final Log log = LogFactory.getLog(ResumeAsyncExportTask.class);
	
	/**
	 * Source of the ExportResult whose working and export directories are removed by cleanup.
	 */
	private ExportJobData _exportJobData;
	private ExportList _exportList;
	private ExportRequest _exportRequest;
	
	/**
	 * Constructor that takes the export data for the new content export task.
	 * @param exportJobData the export data for the async export job
	 * @param exportList the export list for the export
	 * @param exportRequest the original export request
	 */
	public ResumeAsyncExportTask(ExportJobData exportJobData, ExportList exportList, ExportRequest exportRequest)
	{
		super();
		_exportJobData = exportJobData;
		_exportList = exportList;
		_exportRequest = exportRequest;
	}
	
	@Override
	protected TaskResult<ExportResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		ExportResult result;
		
		try
		{
			result = ExportTaskHelper.completeExportProcessing(_exportJobData, _exportList, _exportRequest, request, session);
			
			// End events are sent only after completeExportProcessing returns; an exception while
			// sending them also falls into the catch below and produces a failure event.
			ExportEventUtil.sendExportEndEvents(_exportRequest, _exportList, _exportJobData, session);
		}
		catch (BaseTeamsException bte)
		{
			// send failure event
			ExportEventUtil.sendExportJobFailedEvent(_exportRequest, _exportList, _exportJobData, bte, session);
			// Rethrown after the failure event has been sent, so the caller still receives the
			// original error.
			throw bte;
		}
		
		TaskResult<ExportResult> taskResult = new TaskResult<ExportResult>();
		taskResult.setResultObject(result);
		
		log.trace("<<executeTask()");
		return taskResult;
	}

	@Override
	protected void taskFailed(TaskRequest request, SecuritySession session)
	{
		super.taskFailed(request, session);
		// cleanup working directory and temp dir
		cleanupWorkingDirectory();
	}

	@Override
	protected void taskSuccessful(TaskResult result, TaskRequest request, SecuritySession session)
	{
		super.taskSuccessful(result, request, session);
		cleanupWorkingDirectory();
	}
	
	private void cleanupWorkingDirectory()
	{
		// Reads the directories from the job data's result rather than from the value returned by
		// executeTask, so success and failure clean up from the same source.
		ExportResult er = _exportJobData.getExportResult();
		ExportTaskHelper.cleanupWorkingDirectory(er.getWorkingDir(), er.getExportDir(), _exportRequest);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("exportJobData", _exportJobData);
		super.assertParameterNotNull("exportList", _exportList);
		super.assertParameterNotNull("exportRequest", _exportRequest);
	}
}
