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

/**
 * Retrieves the export content from the repository asynchronously
 * 
 * 
 */
public class RetrieveExportContentAsyncTask extends TeamsTask<List<ContentResult>>
{
	private static final Log log = LogFactory.getLog(RetrieveExportContentAsyncTask.class);
	
	private ExportJobData _exportJobData;
	private ExportRequest _exportRequest;
	private ExportList _exportList;
	
	/**
	 * Constructor that takes the export data to use to retrieve the content.
	 * @param exportJobData the export data for the async export job
	 * @param exportRequest original export request 
	 * @param exportList the export list for the export
	 */
	public RetrieveExportContentAsyncTask(ExportJobData exportJobData, ExportRequest exportRequest, ExportList exportList)
	{
		super();
		_exportJobData = exportJobData;
		_exportRequest = exportRequest;
		_exportList = exportList;
	}

	@Override
	protected TaskResult<List<ContentResult>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

        log.debug("Starting content restoration...");
        
        // The true flag requests the asynchronous path; the returned list describes content whose
        // retrieval has been started, not necessarily finished.
        List<ContentResult> contentList = ExportTaskHelper.exportContentFromRepository(_exportRequest, _exportJobData, _exportList, true, request, session);
		
		// store content
		_exportJobData.setRetrievedContent(contentList);
		// Kept on the job data so later steps of the export can find the retrieved content.
		log.debug("Content restoration started...");
		
        TaskResult<List<ContentResult>> result = new TaskResult<List<ContentResult>>();
        result.setResultObject(contentList);
				
		log.trace("<<executeTask()");
		return result;
	}

	/**
	 * Validation uses the name exportTaskData for the job data parameter.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("exportTaskData", _exportJobData);
		super.assertParameterNotNull("exportRequest", _exportRequest);
		super.assertParameterNotNull("exportList", _exportList);
	}


}
