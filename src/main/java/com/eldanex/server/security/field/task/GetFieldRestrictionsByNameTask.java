/*
 * Fetches field restrictions for a given list of names and returns them keyed by name. The names
 * come in through the constructor and must form a non-empty list. executeTask loads the matching
 * entities through the storage manager's name lookup. It puts each entity's FieldRestriction into
 * a HashMap under its own name, then wraps the map in a task result.
 */
package com.eldanex.server.security.field.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.field.FieldRestrictionUtils;
import com.eldanex.server.security.field.entity.FieldRestrictionEntity;
import com.eldanex.server.security.field.entity.FieldRestrictionStorageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetFieldRestrictionsByNameTask extends TeamsTask<Map<String, FieldRestriction>>
{

	private static final Log log = LogFactory.getLog(GetFieldRestrictionsByNameTask.class);

	/**
	 * Stored as passed in and handed unchanged to the storage manager's name lookup.
	 */
	private List<String> restrNames;

	public GetFieldRestrictionsByNameTask(List<String> restrNames)
	{
		this.restrNames = restrNames;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Rejects an empty name list before any storage access happens.
		super.assertListNotEmpty("Field Restriction names ", restrNames);
	}

	@Override
	protected TaskResult<Map<String, FieldRestriction>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>GetFieldRestrictionsByNameTask");
		List<FieldRestrictionEntity> restrEntity = FieldRestrictionStorageManager.getInstance().getFieldRestrictionsByName(restrNames,
				request.getStorageContext());
		Map<String, FieldRestriction> fieldMap = new HashMap<String, FieldRestriction>(restrEntity.size());

		for (FieldRestrictionEntity entity : restrEntity)
		{
			// The key is read from the stored restriction rather than taken from restrNames.
			// Requested names without a match get no entry, and if two entities carry the same
			// name, only the last one in the list remains.
			fieldMap.put(entity.getFieldRestriction().getName(), entity.getFieldRestriction());
		}
		log.debug("<<<GetFieldRestrictionsByNameTask");
		return FieldRestrictionUtils.createTaskResult(fieldMap);

	}
}
