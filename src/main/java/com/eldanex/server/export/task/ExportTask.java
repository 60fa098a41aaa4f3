/*
 * Holds an export list and an export request and, during validation, asserts that both are
 * non-null; executeTask only writes two trace entries and returns null, so it performs no export.
 * The class is marked deprecated.
 */
package com.eldanex.server.export.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validates an export list and an {@link ExportRequest}; execution performs no export and returns null.  
 */
@Deprecated
public class ExportTask extends TeamsTask {

	private static final Log log = LogFactory.getLog(ExportTask.class);
	
	private ExportList _exportList;
	private ExportRequest _exportRequest;
	
	/**
	 * Constructor.
	 * 
	 * @param exportList	{@link ExportList} instance. 
	 * @param exportRequest	{@link ExportRequest} instance.
	 */
	public ExportTask(ExportList exportList, ExportRequest exportRequest)
	{
		_exportList = exportList;
		_exportRequest = exportRequest;
	}
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.trace(">>executeTask()");
		
		log.trace("<<executeTask()");
		
		// Callers get null here rather than a TaskResult object.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		// Both parameters are checked in this order, so the export list is tested first.
		super.assertParameterNotNull("exportList", _exportList);
		super.assertParameterNotNull("exportRequest", _exportRequest);
	}
}
