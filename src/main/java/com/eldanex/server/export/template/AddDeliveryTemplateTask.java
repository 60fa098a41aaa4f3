/*
 * Adds one delivery template to storage as a task. The constructor captures the template, and
 * validation checks it is not null. Execution passes it with the request's storage context to a
 * DeliveryTemplateStorageManager and returns the identifier it hands back, wrapped in a
 * TaskResult.
 */
package com.eldanex.server.export.template;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.template.entity.DeliveryTemplateStorageManager;
import com.eldanex.server.storage.StorageContext;

public class AddDeliveryTemplateTask extends TeamsTask<TeamsIdentifier> {

	/**
	 * A fresh storage manager is created for each task instance rather than shared between tasks.
	 */
	private DeliveryTemplateStorageManager _deliveryTemplateStorageManager = new DeliveryTemplateStorageManager();
	private DeliveryTemplate _deliveryTemplate = null;
    

    public AddDeliveryTemplateTask(DeliveryTemplate deliveryTemplate) {
        _deliveryTemplate = deliveryTemplate;
    }

	@Override
	protected TaskResult<TeamsIdentifier> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		StorageContext storageContext = request.getStorageContext();
		
	    // The template is stored through the manager's transformer instance method, and the
	    // returned identifier becomes the task's only result.
	    TeamsIdentifier resultId = _deliveryTemplateStorageManager.addTransformerInstance(_deliveryTemplate,storageContext);
        TaskResult<TeamsIdentifier> result = new TaskResult<TeamsIdentifier>();
        result.setResultObject(resultId);
		return result;
	}

	 @Override
	    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	        super.assertParameterNotNull("Delivery Template", _deliveryTemplate);
	    }

}
