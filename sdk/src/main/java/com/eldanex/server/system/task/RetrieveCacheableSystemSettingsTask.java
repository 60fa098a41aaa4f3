package com.eldanex.server.system.task;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;

/**
 * Reads the system settings that may be cached, keyed by their id (component, key, name).
 */
public class RetrieveCacheableSystemSettingsTask extends TeamsTask<Map<PrefDataId, PrefData>>
{
	private static final Log log = LogFactory.getLog(RetrieveCacheableSystemSettingsTask.class);

	@Override
	protected TaskResult<Map<PrefDataId, PrefData>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>RetrieveCacheableSystemSettingsTask.executeTask");
		TaskResult<Map<PrefDataId, PrefData>> taskResult = new TaskResult<Map<PrefDataId, PrefData>>();
		taskResult.setResultObject(SystemStorageManager.getInstance().retrieveCacheableSystemSettings(request.getStorageContext()));
		log.debug("<<<RetrieveCacheableSystemSettingsTask.executeTask");
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// no parameters
	}
}
