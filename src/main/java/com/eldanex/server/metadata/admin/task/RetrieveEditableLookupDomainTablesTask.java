/*
 * Returns the lookup domain tables that the metadata admin storage manager reports as editable in
 * the request's storage context. It has no state and does no validation. It builds the TaskResult
 * directly rather than through MetadataAdminUtils.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveEditableLookupDomainTablesTask extends
		TeamsTask<List<LookupTable>>
{
	private static final Log log = LogFactory
			.getLog(RetrieveEditableLookupDomainTablesTask.class);

	/**
	 * The task takes no arguments and keeps no fields, so one instance can be reused for any
	 * request.
	 */
	public RetrieveEditableLookupDomainTablesTask( )
	{
	}

	/**
	 * Main execution logic method.
	 */
	@Override
	protected TaskResult<List<LookupTable>> executeTask(
			TaskRequest taskRequest, SecuritySession session )
			throws BaseTeamsException
	{
		log.trace( ">>>ExecuteTask" );

		// Only the storage context is passed, so the list does not depend on the security session.
		List<LookupTable> tableList = MetadataAdminStorageManager
				.getInstance().getEditableLookupDomainTables(
						taskRequest.getStorageContext() );
		// The result holds the storage manager's list as returned, with no filtering or copying.
		TaskResult<List<LookupTable>> result = new TaskResult<List<LookupTable>>();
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
