/*
 * A task declared to yield a list of assets; its validation step places no requirement on the
 * request or the session.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

public class GetAssetsUnderPathTask extends TeamsTask<List<Asset>> {

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException 
	{
		return null;
	}

}
