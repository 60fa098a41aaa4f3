/*
 * Returns the lookup domain tables that the metadata admin storage manager reports for the
 * request's storage context, without the editable filter that the editable variant asks for. It
 * has no state and does no validation, and it wraps the list in a new TaskResult.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveLookupDomainTablesTask extends
		TeamsTask<List<DatabaseTable>>
{
	private static final Log log = LogFactory
			.getLog(RetrieveLookupDomainTablesTask.class);

	/**
	 * The task takes no arguments and keeps no fields, so instances are interchangeable.
	 */
	public RetrieveLookupDomainTablesTask( )
	{
	}

	/**
	 * Main execution logic method.
	 */
	@Override
	protected TaskResult<List<DatabaseTable>> executeTask( TaskRequest taskRequest,
			SecuritySession session ) throws BaseTeamsException
	{
		log.trace( ">>>ExecuteTask" );

		// Only the storage context is passed, so the session plays no part in which tables come
		// back.
		List<DatabaseTable> tableList = MetadataAdminStorageManager
				.getInstance().getLookupDomainTables(
						taskRequest.getStorageContext() );
		// The result holds the manager's list unchanged, with no copy or filtering.
		TaskResult<List<DatabaseTable>> result = new TaskResult<List<DatabaseTable>>();
		result.setResultObject( tableList );

		log.trace( "<<<ExecuteTask" );
		return result;
	}

	/**
	 * Validate the method's request and parameters
	 * 
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	@Override
	protected void validateRequestAndParameters( TaskRequest request,
			SecuritySession session ) throws BaseTeamsException
	{
	}
}
