/*
 * Runs one step of an export job. It pulls the content for the export list out of the repository
 * through ExportTaskHelper and hands that list back twice: once by storing it on the shared
 * ExportJobData, and once as the task result. All three inputs are fixed at construction.
 */
package com.eldanex.server.export.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentResult;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveExportContentAsyncTask extends TeamsTask<List<ContentResult>> 
{

	private static final Log log = LogFactory.getLog(RetrieveExportContentAsyncTask.class);

	// set at construction time
	private ExportJobData _exportJobData;
	private ExportRequest _exportRequest;
	private ExportList _exportList;

	
	public RetrieveExportContentAsyncTask(ExportJobData exportJobData
			, ExportRequest exportRequest
			, ExportList exportList)
	{
		_exportJobData = exportJobData;
		_exportRequest = exportRequest;
		_exportList = exportList;
	}
	
	@Override
	protected TaskResult<List<ContentResult>> executeTask(
				TaskRequest request, SecuritySession session)
					throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		log.debug("Starting content restoration...");
		
		// The helper receives the request's own isProcessAsynchronously value, so the mode of
		// retrieval follows the request rather than anything set on this task.
		List<ContentResult> contentList = 
			ExportTaskHelper.exportContentFromRepository(_exportRequest
					, _exportJobData			
					, _exportList
					, _exportRequest.isProcessAsynchronously()
					, request
					, session);

		// The list is stored on the job data as well as returned, so any other holder of this
		// ExportJobData sees the retrieved content.
		_exportJobData.setRetrievedContent(contentList);
		
		log.debug("Content restoration started...");
	
		TaskResult<List<ContentResult>> result = new TaskResult<List<ContentResult>>();
		result.setResultObject(contentList);

		log.trace("<<executeTask()");
		
		return result;
	}


	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
				SecuritySession currentSession) throws BaseTeamsException
	{
		// All three constructor arguments are required, and a null in any of them fails
		// validation.
		super.assertParameterNotNull("exportTaskData", _exportJobData);
		super.assertParameterNotNull("exportRequest", _exportRequest);
		super.assertParameterNotNull("exportList", _exportList);
	}
}
