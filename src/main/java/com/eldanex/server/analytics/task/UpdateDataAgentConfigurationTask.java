/*
 * Saves or updates one data agent configuration record through AnalyticsDataAgentStorageManager. A
 * null record is skipped, no cache broadcast is sent, and the result is TRUE whenever the task
 * finishes without an exception.
 */
package com.eldanex.server.analytics.task;

import com.eldanex.analytics.AnalyticsDataAgentInfo;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.analytics.entity.AnalyticsDataAgentStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateDataAgentConfigurationTask extends TeamsTask<Boolean>
{
	private static final Log log = LogFactory.getLog(UpdateDataAgentConfigurationTask.class);

	private AnalyticsDataAgentInfo _info;

	public UpdateDataAgentConfigurationTask(final AnalyticsDataAgentInfo theInfo)
	{
		super();
		_info = theInfo;
	}

	@Override
	protected void validateRequestAndParameters(final TaskRequest theRequest, final SecuritySession theSession)
			throws BaseTeamsException
	{
		// No assertions
	}

	@Override
	protected TaskResult<Boolean> executeTask(final TaskRequest theRequest, final SecuritySession theSession)
			throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask. UpdateDataAgentConfigurationTask");

		// No parameter checks run, so a null record reaches here and makes the task a no-op that
		// still reports TRUE.
		if (_info != null)
		{
			AnalyticsDataAgentStorageManager.getInstance().saveOrUpdate(_info, theRequest.getStorageContext());
		}

		// The result does not tell whether a save took place; callers cannot tell a skip from a
		// write.
		TaskResult<Boolean> result = ContainerUtils.createTaskResult(Boolean.valueOf(true));

		log.trace("<<<ExecuteTask. UpdateDataAgentConfigurationTask");

		return result;

	}

}
