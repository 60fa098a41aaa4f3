package com.eldanex.server.export.template;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.template.entity.DeliveryTemplateStorageManager;

/**
 * Task that deletes a delivery template (stored as a transformer instance); no parameter is checked.
 */
public class DeleteDeliveryTemplateTask extends TeamsTask {
	
	TeamsIdentifier _deliveryTemplateId = null;
	



	public DeleteDeliveryTemplateTask(TeamsIdentifier deliveryTemplateId) {
		_deliveryTemplateId = deliveryTemplateId;
	}


	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		new DeliveryTemplateStorageManager().deleteTransformerInstance(_deliveryTemplateId, request.getStorageContext());
		return new TaskResult();
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}
}
