/*
 * Builds a map of ContentManagerInfo objects, keyed by id, from the content manager entity list
 * returned by storage for the request's storage context. executeTask converts each listed entity
 * into an info object; no parameters are validated.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentManagerEntity;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveContentManagerInfoMapTask extends TeamsTask<Map<TeamsIdentifier, ContentManagerInfo>>
{
	private static final Log log = LogFactory.getLog(RetrieveContentManagerInfoMapTask.class);

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	}

	@Override
	protected TaskResult<Map<TeamsIdentifier, ContentManagerInfo>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask");
		TaskResult<Map<TeamsIdentifier, ContentManagerInfo>> result = new TaskResult<Map<TeamsIdentifier, ContentManagerInfo>>();
		Map<TeamsIdentifier, ContentManagerInfo> cmInfoMap = new HashMap<TeamsIdentifier, ContentManagerInfo>();
		List<ContentManagerEntity> entityList = ContentManagerEntityStorageManager.getInstance().retrieveContentManagerEntityList(request.getStorageContext());
		for (ContentManagerEntity entity : entityList)
		{
			// Each info is built from the entity's id, content manager class name, name, storage
			// root and attributes map.
			ContentManagerInfo info = new ContentManagerInfo(entity.getEntityId(),
																entity.getEldanexContentManagerClassname(),
																entity.getName(),
																entity.getStorageRoot(),
																entity.getAttributesMap());
			// The guard skips the info's string conversion when debug logging is off.
			if (log.isDebugEnabled())
			{
				log.debug(info);
			}
			// Entries are keyed by the info's id; if two entities yield the same id the later one
			// replaces the earlier, and an empty entity list gives an empty map.
			cmInfoMap.put(info.getId(), info);
		}
		result.setResultObject(cmInfoMap);
		log.trace("<<<ExecuteTask");
		return result;
	}
}
