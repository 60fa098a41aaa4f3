/*
 * Loads the SystemConfigurationData stored for one PrefDataId from the request's storage context
 * and returns it as the task's result object.
 */
package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.system.SystemConfigurationData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveSystemSettingDataByPrefDataIdTask extends TeamsTask<SystemConfigurationData>{
	private static final Log log = LogFactory.getLog(RetrieveSystemSettingDataByPrefDataIdTask.class);

	private PrefDataId PrefData;

	public RetrieveSystemSettingDataByPrefDataIdTask(PrefDataId PrefData) {
		this.PrefData = PrefData;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// The PrefDataId is this task's only input. It is asserted non-null in the validation hook
		// rather than in executeTask.
		super.assertParameterNotNull("PrefData", this.PrefData);

	}

	@Override
	protected TaskResult<SystemConfigurationData> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>RetrieveSystemSettingDataByPrefDataIdTask.executeTask()");

		TaskResult<SystemConfigurationData> taskResult = new TaskResult<SystemConfigurationData>();

		SystemConfigurationData sysConfData = SystemStorageManager.getInstance()
		.retrieveSystemSettingDataByPrefDataId(this.PrefData, request.getStorageContext());

		// Whatever the storage manager returns is set unchanged as the result object. This task
		// neither inspects nor checks it.
		taskResult.setResultObject(sysConfData);

		log.debug("<<<RetrieveSystemSettingDataByPrefDataIdTask.executeTask()");

		return taskResult;
	}

}
