/*
 * Looks up the data agent information for the tenant id given to the constructor and returns it as
 * the task result.
 */
package com.eldanex.server.analytics.task;

import com.eldanex.analytics.AnalyticsDataAgentInfo;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.analytics.entity.AnalyticsDataAgentStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveDataAgentConfigurationTask extends TeamsTask<AnalyticsDataAgentInfo> {

	private static final Log log = LogFactory.getLog(RetrieveConfiguredMetadataTask.class);
	/**
	 * Fixed at construction and the only input to the lookup. It goes to findById without any
	 * check, because validateRequestAndParameters is empty.
	 */
	private String _tenantId;

	public RetrieveDataAgentConfigurationTask(String tenantId) {
		_tenantId = tenantId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {}

	@Override
	protected TaskResult<AnalyticsDataAgentInfo> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		AnalyticsDataAgentInfo daConfig = null;
		log.trace(">>>ExecuteTask. RetrieveDataAgentConfigurationTask");
		// Whatever findById returns becomes the result object as it is, with no further handling
		// here.
		daConfig = AnalyticsDataAgentStorageManager.getInstance().findById(_tenantId, request.getStorageContext());

		TaskResult<AnalyticsDataAgentInfo> result = new TaskResult<AnalyticsDataAgentInfo>();
		result.setResultObject(daConfig);
		log.trace("<<<ExecuteTask. RetrieveDataAgentConfigurationTask");
		return result;
	}

}
