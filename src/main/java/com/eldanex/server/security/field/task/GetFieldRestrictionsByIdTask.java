/*
 * Fetches field restrictions for a given list of identifiers and returns them keyed by identifier.
 * The ids come in through the constructor. Validation requires a non-empty list. executeTask then
 * loads the matching entities through the storage manager and maps each entity's id to its
 * FieldRestriction.
 */
package com.eldanex.server.security.field.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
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

public class GetFieldRestrictionsByIdTask extends TeamsTask<Map<TeamsNumberIdentifier, FieldRestriction>>
{

	private static final Log log = LogFactory.getLog(GetFieldRestrictionsByIdTask.class);

	/**
	 * Stored as passed in; the storage lookup reads this list directly.
	 */
	private List<TeamsNumberIdentifier> restrIds;

	public GetFieldRestrictionsByIdTask(List<TeamsNumberIdentifier> restrIds)
	{
		this.restrIds = restrIds;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Rejects an empty id list before any storage access happens.
		super.assertListNotEmpty("Field Restriction Ids ", restrIds);
	}

	@Override
	protected TaskResult<Map<TeamsNumberIdentifier, FieldRestriction>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>GetFieldRestrictionsByIdTask");
		// Only entities the storage manager returns reach the map, so the map can hold fewer
		// entries than restrIds.
		List<FieldRestrictionEntity> restrEntity = FieldRestrictionStorageManager.getInstance().getFieldRestrictionsById(restrIds,
				request.getStorageContext());
		Map<TeamsNumberIdentifier, FieldRestriction> fieldMap = new HashMap<TeamsNumberIdentifier, FieldRestriction>(
				restrEntity.size());

		for (FieldRestrictionEntity entity : restrEntity)
		{
			// Keys are the entity ids returned by storage rather than the requested ids. An id
			// that matches no stored restriction is simply missing from the map instead of causing
			// an error.
			fieldMap.put(entity.getEntityId(), entity.getFieldRestriction());
		}
		log.debug("<<<GetFieldRestrictionsByIdTask");
		return FieldRestrictionUtils.createTaskResult(fieldMap);

	}
}
