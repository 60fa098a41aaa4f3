/*
 * Translates a legacy integer model id into a storage model identifier and returns that model's
 * field-id-to-legacy-id map. executeTask loads the full legacy-to-model id map through the legacy
 * storage manager and looks up the id given to the constructor. It then passes the identifier it
 * found, with the same storage context, to a second storage manager call, and that call's map
 * becomes the result.
 */
package com.eldanex.server.metadata.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.legacy.entity.LegacyMetadataEntityStorageManager;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LegacyRetrieveFieldIdToLegacyIdMapForModelTask
		extends TeamsTask<Map>
{
	private static final Log log = LogFactory.getLog(LegacyRetrieveFieldIdToLegacyIdMapForModelTask.class);

	private Integer _legacyModelId;

	public LegacyRetrieveFieldIdToLegacyIdMapForModelTask(Integer legacyModelId)
	{
		_legacyModelId = legacyModelId;
	}

	@Override
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session)
	{ /* intentionally empty */
	}

	protected TaskResult<Map> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		TeamsIdentifier modelId = null;
		Map modelIdMap = LegacyMetadataEntityStorageManager.getInstance().
				retrieveLegacyIdToModelIdMap(request.getStorageContext());
		modelId = (TeamsIdentifier)modelIdMap.get(_legacyModelId);
		// An id with no entry ends the task before any field map is read; for example, legacy id 7
		// absent from the map raises 'Invalid model id: 7'.
		if (modelId == null) {
			throw new BaseTeamsException(
					"ComponentMsg655376",
					"Invalid model id: " + _legacyModelId);
		}
		TaskResult<Map> result = new TaskResult<Map>();
		result.setResultObject(
				LegacyMetadataEntityStorageManager.getInstance().
				getFieldIdToLegacyIdMapForModel(modelId,
						request.getStorageContext()));
		log.trace("<<executeTask()");
		return result;
	}

}
