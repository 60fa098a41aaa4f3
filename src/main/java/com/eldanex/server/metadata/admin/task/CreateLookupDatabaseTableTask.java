/*
 * Creates a lookup database table, records it in the lookup inclusion table, and adds it to the
 * lookup domain table cache. executeTask first initializes the storage manager's lookup
 * column-attributes cache. It then creates the table and writes the inclusion entry using the
 * request's storage context. taskSuccessful separately adds the same table to the cache.
 * validateRequestAndParameters performs no checks, so the table is passed on as given.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.admin.util.DatabaseTableUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This action creates a lookup database table and creates the inclusion
 * table entry.
 */
public class CreateLookupDatabaseTableTask extends TeamsTask
{

	/**
	 * The Log instance.
	 */
	private static final Log log = LogFactory.getLog(CreateLookupDatabaseTableTask.class);

	/**
	 * The table supplied at construction, shared by executeTask and taskSuccessful.
	 */
	private DatabaseTable _table;

	public CreateLookupDatabaseTableTask( DatabaseTable table)
	{
		_table = table;
	}

	/*
     * @see
     * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters
     * (com.eldanex.server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// nothing to validate

	}

	/*
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex
     * .server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
	@Override
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{

		log.trace(">>>ExecuteTask");

		// This runs before createLookupTable, so the cache is initialized even if table creation
		// then throws.
		MetadataAdminStorageManager.getInstance().initializeLookupDomainTableColumnAttributesCache(request.getStorageContext());

		
		DatabaseTableUtil.createLookupTable( _table);
		MetadataAdminStorageManager.getInstance().updateLookupInclusionTable(
				_table, request.getStorageContext());

		log.trace("<<<ExecuteTask");
		return new TaskResult();
	}

	/*
     * @see com.eldanex.server.common.task.TeamsTask#taskSuccessful(
     * com.eldanex.server.common.task.TaskResult,
     * com.eldanex.server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
	@Override
	protected void taskSuccessful(TaskResult result, TaskRequest request,
			SecuritySession session)
	{
		// The table enters the lookup domain table cache only through this success callback, not
		// in executeTask.
		MetadataAdminStorageManager.getInstance().addNewLookupDomainTableToCache(_table );

	}

}
