/*
 * Looks up one system setting configuration group by id and returns it as the task result. The id
 * is given to the constructor and checked non-null through the base class's
 * assertParameterNotNull; executeTask passes it, with the request's storage context, to the shared
 * SystemStorageManager instance and wraps whatever comes back.
 */
package com.eldanex.server.system.task;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.system.SystemSettingConfigurationGroup;

/**
 * Reads one system settings configuration group by its id.
 */
public class RetrieveSystemSettingConfigurationGroupByIdTask extends TeamsTask<SystemSettingConfigurationGroup>
{
	private static final Log log = LogFactory.getLog(RetrieveSystemSettingConfigurationGroupByIdTask.class);

	/**
	 * Apart from the request's storage context, this is the only input the lookup uses.
	 */
	private TeamsNumberIdentifier groupId;

	public RetrieveSystemSettingConfigurationGroupByIdTask(TeamsNumberIdentifier groupId)
	{
		this.groupId = groupId;
	}

	@Override
	protected TaskResult<SystemSettingConfigurationGroup> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>RetrieveSystemSettingConfigurationGroupByIdTask.executeTask");
		TaskResult<SystemSettingConfigurationGroup> taskResult = new TaskResult<SystemSettingConfigurationGroup>();
		// Whatever the manager returns is set as the result as it is; no not-found check is made
		// here.
		taskResult.setResultObject(SystemStorageManager.getInstance().retrieveSystemSettingConfigurationGroupById(groupId, request.getStorageContext()));
		log.debug("<<<RetrieveSystemSettingConfigurationGroupByIdTask.executeTask");
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("groupId", groupId);
	}
}
