/*
 * Holds a delivery template identifier given at construction, inside a task whose executeTask
 * returns null without reading it. Its validation accepts any input, including a null identifier.
 */
package com.eldanex.server.export.template;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

public class DeleteDeliveryTemplateTask extends TeamsTask {
	
	/**
	 * Package-visible, so code in the same package can read or replace it after construction.
	 */
	TeamsIdentifier _deliveryTemplateId = null;
	



	public DeleteDeliveryTemplateTask(TeamsIdentifier deliveryTemplateId) {
		_deliveryTemplateId = deliveryTemplateId;
	}


	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		return null;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}
}
