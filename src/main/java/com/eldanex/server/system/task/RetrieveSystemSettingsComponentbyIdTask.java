/*
 * Looks up a single system setting component by its numeric identifier and returns it as the task
 * result. The identifier is fixed when the task is constructed. The lookup itself is delegated to
 * SystemStorageManager, using the storage context carried by the task request.
 */
package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.system.SystemSettingComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * 
 * RetrieveSystemSettingsComponentbyIdTask
 * 
 * This Task is to retrieve given settings component for given SettingsComponentId
 *
 */ 
public class RetrieveSystemSettingsComponentbyIdTask extends TeamsTask<SystemSettingComponent> {
	private static final Log log = LogFactory.getLog(RetrieveSystemSettingsComponentbyIdTask.class);
	/**
	 * Set once by the constructor and checked for null in validateRequestAndParameters.
	 */
	private TeamsNumberIdentifier componentId;

	/**
	 * Construction with all parameters
	 * 
	 * @param componentId
	 * 
	 */
	public RetrieveSystemSettingsComponentbyIdTask(TeamsNumberIdentifier componentId) {
		this.componentId = componentId;
	}

	@Override
	protected TaskResult<SystemSettingComponent> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>RetrieveSystemSettingsComponentbyIdTask.executeTask");

		TaskResult<SystemSettingComponent> taskResult = new TaskResult<SystemSettingComponent>();
		// Whatever the storage manager returns, null included, is stored unchanged as the result
		// object.
		SystemSettingComponent component = SystemStorageManager.getInstance().retrieveSystemSettingComponentbyId(componentId, request.getStorageContext());
		taskResult.setResultObject(component);

		log.debug("<<<RetrieveSystemSettingsComponentbyIdTask.executeTask");
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Only the identifier is checked; the request and session are not inspected here.
		super.assertParameterNotNull("componentId", componentId);
	}
}
