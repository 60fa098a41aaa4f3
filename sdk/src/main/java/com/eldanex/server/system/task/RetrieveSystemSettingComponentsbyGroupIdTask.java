/*
 * Reads the system setting components belonging to one configuration group and returns them as the
 * task's result list. The group id is fixed at construction and checked non-null through the base
 * class's assertParameterNotNull; executeTask hands it, with the request's storage context, to the
 * shared SystemStorageManager instance.
 */
package com.eldanex.server.system.task;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.system.SystemSettingComponent;

/**
 * Reads the system settings components of one configuration group.
 */
public class RetrieveSystemSettingComponentsbyGroupIdTask extends TeamsTask<List<SystemSettingComponent>>
{
	private static final Log log = LogFactory.getLog(RetrieveSystemSettingComponentsbyGroupIdTask.class);

	/**
	 * Set only by the constructor, which accepts null; a null is caught by validation, not here.
	 */
	private TeamsNumberIdentifier groupId;

	public RetrieveSystemSettingComponentsbyGroupIdTask(TeamsNumberIdentifier groupId)
	{
		this.groupId = groupId;
	}

	@Override
	protected TaskResult<List<SystemSettingComponent>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>RetrieveSystemSettingComponentsbyGroupIdTask.executeTask");
		TaskResult<List<SystemSettingComponent>> taskResult = new TaskResult<List<SystemSettingComponent>>();
		// The list is passed through as SystemStorageManager returns it, with no filtering or
		// copying here.
		taskResult.setResultObject(SystemStorageManager.getInstance().retrieveAllComponentsByGroupId(groupId, request.getStorageContext()));
		log.debug("<<<RetrieveSystemSettingComponentsbyGroupIdTask.executeTask");
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("groupId", groupId);
	}
}
