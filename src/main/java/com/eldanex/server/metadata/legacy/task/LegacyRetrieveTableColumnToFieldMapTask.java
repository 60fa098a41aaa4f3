/*
 * Returns the table-column-to-metadata-field map read through the legacy storage manager, narrowed
 * by MetadataTaskUtils.filterMap using the current request and security session. Validation is
 * empty and nothing is logged.
 */
package com.eldanex.server.metadata.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.legacy.entity.LegacyMetadataEntityStorageManager;
import com.eldanex.server.metadata.util.MetadataTaskUtils;

import java.util.Map;

/**
 * Retrieve the table column to metadata field map.
 *
 */
public class LegacyRetrieveTableColumnToFieldMapTask
		extends TeamsTask<Map<String,MetadataField>>
{
	/**
	 * One utility instance, fetched when the class loads, is shared by every task of this class.
	 */
	private static MetadataTaskUtils metadataTaskUtils = MetadataTaskUtils.getInstance();

	@Override
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{ /* intentionally empty */
	}

	@Override
	protected TaskResult<Map<String,MetadataField>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		Map<String,MetadataField> map = LegacyMetadataEntityStorageManager.getInstance()
			.getTableColumnToFieldMap(request.getStorageContext());
		
		// A null map skips filtering and becomes a null result; any non-null map, empty included,
		// is replaced by the map that filterMap returns.
		if(map != null){
			map =  metadataTaskUtils.filterMap(map, request,session);
		}
		
		TaskResult<Map<String,MetadataField>> result = new TaskResult<Map<String,MetadataField>>();
		result.setResultObject(map);
		return result;
	}
}
