/*
 * Tells whether every child counted under a top container passes a permission filter. The child
 * count is run twice, once with the filter and once without, and the two totals are compared.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.ChildType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

public class HasPermissionToAllDescendantsTask extends TeamsTask<Boolean> {

	private TeamsIdentifier topContainer;
	private ChildFilter filter;
	private ChildType childType;
	/**
	 * Passed unchanged to both counts, so both cover the same scope.
	 */
	private boolean isImmediateOnly;
	
	public HasPermissionToAllDescendantsTask(TeamsIdentifier topContainer,
			ChildFilter filter, ChildType childType, boolean isImmediateOnly) {
		this.topContainer = topContainer;
		this.filter = filter;
		this.childType = childType;
		this.isImmediateOnly = isImmediateOnly;
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		boolean result = true;
		// With no filter every child is permitted, so both counts are skipped and the answer is
		// true.
		if (filter != ChildFilter.NONE) {
			long permitted = new GetChildCountTask(isImmediateOnly, topContainer, childType, filter).execute(
					request, session).getResultObject();

			long all = new GetChildCountTask(isImmediateOnly, topContainer, childType, ChildFilter.NONE)
					.execute(request, session).getResultObject();

			// Example: 10 children in total with 8 permitted gives false; equal totals, including
			// 0 and 0, give true.
			result = permitted == all;
		}
		return ContainerUtils.createTaskResult(Boolean.valueOf(result));
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		super.assertParameterNotNull("parent container", topContainer);
		super.assertParameterNotNull("child type", childType);
		super.assertParameterNotNull("filter", filter);
	}
	
}
