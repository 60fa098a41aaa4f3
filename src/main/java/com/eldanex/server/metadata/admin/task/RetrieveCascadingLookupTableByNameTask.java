/*
 * Fetches one cascading lookup table by name through the MetadataAdminStorageManager singleton,
 * using the request's storage context and the session. Unlike the group and category tasks it
 * consults no work-in-progress file. Whatever table comes back, null included, is wrapped in a new
 * TaskResult.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.CascadingLookupTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveCascadingLookupTableByNameTask extends TeamsTask<CascadingLookupTable> {

	private static final Log log = LogFactory.getLog(RetrieveCascadingLookupTableByNameTask.class);	

	/**
	 * Name passed to the storage manager unchanged; null or empty names are not rejected, as
	 * validateRequestAndParameters checks nothing.
	 */
	private String _tableName = null;

	public RetrieveCascadingLookupTableByNameTask(String tableName) 
	{
		_tableName = tableName;
	}


	@Override
	protected TaskResult<CascadingLookupTable> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>>ExecuteTask");

		log.debug("RetrieveCascadingLookupTableByNameTask..." + "_tableName " + _tableName );


		// The request's storage context decides which store the table is read from.
		CascadingLookupTable table = MetadataAdminStorageManager.getInstance().getCascadingLookupTableByName(_tableName, request.getStorageContext(), session);
		TaskResult<CascadingLookupTable> result = new TaskResult<CascadingLookupTable>();
		result.setResultObject(table);

		log.trace("<<<ExecuteTask");

		return result;		

	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

}
