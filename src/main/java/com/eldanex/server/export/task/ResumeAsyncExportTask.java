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
 * Final step of an asynchronous export. It completes processing for data captured at construction,
 * then always removes the working directory on both success and failure.
 */
public class ResumeAsyncExportTask extends TeamsTask<ExportResult> 
{

	private static final Log log = LogFactory.getLog(ResumeAsyncExportTask.class);

	// set at construction time
	private ExportJobData _exportJobData;
	private ExportList _exportList;
	private ExportRequest _exportRequest;

	
	public ResumeAsyncExportTask(ExportJobData exportJobData
			, ExportList exportList
			, ExportRequest exportRequest)
	{
		_exportJobData = exportJobData;
		_exportList = exportList;
		_exportRequest = exportRequest;
	
	}
	
	@Override
	protected TaskResult<ExportResult> executeTask(
			TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		ExportResult result = null;
		
		
		try
		{
			// End events are sent only after processing returns normally. Any failure skips them
			// and reaches the catch block instead.
			result = ExportTaskHelper.completeExportProcessing(_exportJobData
															, _exportList
															, _exportRequest
															, request
															, session);
			
			// async job is complete, so send out the related
			// messages and include that this was the end
			// of an asynchronous job
			ExportEventUtil.sendExportEndEvents(_exportRequest, _exportList, _exportJobData, session, true);
		}
		catch(Throwable t)
		{
			// Catching Throwable means errors and runtime exceptions are also wrapped. Callers
			// therefore only ever see a BaseTeamsException, after the job-failed event has gone
			// out.
			BaseTeamsException bte = 
				new BaseTeamsException("message.error.common.internal-processing-error",
									   "Async export processing failed", 
									   t);
			
			// send the JobFailed events
			ExportEventUtil.sendExportJobFailedEvent(_exportRequest, _exportList, _exportJobData, bte, session);
			
			throw bte;
		}
		
		log.trace("<<executeTask()");
		
		TaskResult<ExportResult> taskResult = new TaskResult<ExportResult>();
		taskResult.setResultObject(result);
		
		return taskResult;
	}

	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#taskFailed(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void taskFailed(TaskRequest request, SecuritySession session)
	{
		super.taskFailed(request, session);

		
		// make sure to cleanup the original working directory
		
		// cleanup any server resources used for this job (garbage collection)
		cleanupWorkingDirectory();
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#taskSuccessful(com.eldanex.server.common.task.TaskResult, com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void taskSuccessful(TaskResult result, TaskRequest request,
			SecuritySession session)
	{
		super.taskSuccessful(result, request, session);
		
		// make sure to cleanup the original working directory
		
		// cleanup any server resources used for this job (garbage collection)
		cleanupWorkingDirectory();
	}
	
	/**
	 * Shared by the success and failure hooks. It reads the directories from the job's
	 * ExportResult, so that result must be non-null by the time either hook runs.
	 */
	private void cleanupWorkingDirectory()
	{
		ExportResult er = _exportJobData.getExportResult();
		
		ExportTaskHelper.cleanupWorkingDirectory(er.getWorkingDir(), er.getExportDir(), _exportRequest);
	}
	
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
				SecuritySession currentSession) throws BaseTeamsException
	{
		// All three values come from the constructor, so they are checked here rather than on the
		// incoming request.
		super.assertParameterNotNull("exportJobData", _exportJobData);
		super.assertParameterNotNull("exportList", _exportList);
		super.assertParameterNotNull("exportRequest", _exportRequest);
	}
}
