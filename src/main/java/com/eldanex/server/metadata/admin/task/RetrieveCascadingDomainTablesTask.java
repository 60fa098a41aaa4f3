/*
 * Fetches the cascading domain tables through the shared metadata admin storage manager and
 * returns them as the task's result. Validation accepts any request, so the only input used is the
 * request's storage context, which is passed straight to the storage manager's query. No state is
 * held between calls beyond the static logger.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Responsible for retrieving the cascading domain tables from the database.
 */
public class RetrieveCascadingDomainTablesTask extends TeamsTask<List<DatabaseTable>>
{

	private static final Log log = LogFactory.getLog(RetrieveCascadingDomainTablesTask.class);

	/**
	 * No validation is performed.
	 *
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
	        throws BaseTeamsException
	{
	}

	/**
	 * Directly retrieves the table list from the storage manager.
	 *
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<List<DatabaseTable>> executeTask(TaskRequest request, SecuritySession session)
	        throws BaseTeamsException
	{
		log.trace(">>>RetrieveCascadingDomainTablesTask");

		// The storage context from the request decides where the tables are read from; the
		// returned list is not checked, filtered or copied here, so an empty or null list flows on
		// as is.
		List<DatabaseTable> tableList =
		        MetadataAdminStorageManager.getInstance().getCascadingDomainTables(request.getStorageContext());

		log.trace("<<<RetrieveCascadingDomainTablesTask");

		// Wrapping is delegated to the shared utility singleton instead of building a TaskResult
		// directly, unlike the change list reader.
		return MetadataAdminUtils.getInstance().createTaskResult(tableList);
	}
}
