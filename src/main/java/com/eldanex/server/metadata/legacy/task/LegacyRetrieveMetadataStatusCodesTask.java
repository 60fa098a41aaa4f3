/*
 * Fetches the metadata status codes of one table, named at construction, as a CodeName array
 * through the legacy metadata storage manager. Validation is empty, so the table name reaches the
 * storage call unchecked.
 */
package com.eldanex.server.metadata.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.legacy.entity.LegacyMetadataEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.CodeName;

/**
 * Retrieve metadata status codes for the given table.
 *
 */
public final class LegacyRetrieveMetadataStatusCodesTask
		extends TeamsTask<CodeName[]>
{
	private static final Log log = LogFactory.getLog(LegacyRetrieveMetadataStatusCodesTask.class);

	/**
	 * Table name fixed when the task is built; every execution of the same instance queries the
	 * same table.
	 */
	private String _tableName;

	public LegacyRetrieveMetadataStatusCodesTask(String tableName)
	{
		_tableName = tableName;
	}

	@Override
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session)
	{ /* intentionally empty */
	}

	protected TaskResult<CodeName[]> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		TaskResult<CodeName[]> result = new TaskResult<CodeName[]>();
		// The returned array is stored as is, so a null or empty array reaches the caller
		// unchanged.
		result.setResultObject(
				LegacyMetadataEntityStorageManager.getInstance()
				.retrieveMetadataStatusCodes(
						_tableName,
						request.getStorageContext()));
		log.trace("<<executeTask()");
		return result;
	}

}
