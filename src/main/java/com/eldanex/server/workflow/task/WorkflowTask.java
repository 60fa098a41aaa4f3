package com.eldanex.server.workflow.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;

/**
 * Base class for all workflow tasks.
 *
 * @param <ResultType> Type the result object for this task.
 */
public abstract class WorkflowTask<ResultType> extends TeamsTask<ResultType>
{
	/**
	 * Overrides the base check with a no-op, so every workflow subclass must validate its
	 * parameters itself, either here or in executeTask.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// No common validation; subclasses check their own parameters.
	}

	
}
