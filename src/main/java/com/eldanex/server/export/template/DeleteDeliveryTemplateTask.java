/*
 * Each execution builds a new DeleteInstanceByIdTask from the stored identifier and runs it with
 * the same request and session. Its result is returned unchanged, so this task adds no storage
 * logic of its own.
 */
package com.eldanex.server.export.template;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.task.DeleteInstanceByIdTask;

/**
 * Task that deletes a delivery template: a transformer instance, deleted as DeleteInstanceByIdTask deletes one.
 */
public class DeleteDeliveryTemplateTask extends TeamsTask {
	
	TeamsIdentifier _deliveryTemplateId = null;
	



	public DeleteDeliveryTemplateTask(TeamsIdentifier deliveryTemplateId) {
		_deliveryTemplateId = deliveryTemplateId;
	}


	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		return new DeleteInstanceByIdTask(_deliveryTemplateId).execute(request, session);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}
}
