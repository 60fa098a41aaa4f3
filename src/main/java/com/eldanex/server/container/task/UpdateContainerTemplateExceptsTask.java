/*
 * Writes a list of property template excepts to storage. executeTask converts the supplied
 * PropertyTemplateExcept objects into ContainerPropertyTemplateExceptEntity records with
 * TemplateExceptsUtils, then passes them in one call to
 * ContainerStorageManager.updatePropertyTemplateExcepts using the request's storage context.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.PropertyTemplateExcept;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerPropertyTemplateExceptEntity;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

/**
 * Update the property template excepts of containers
 */
public class UpdateContainerTemplateExceptsTask extends TeamsTask<Object> {
		
	/**
	 * Package-private; assigned only by the constructor.
	 */
	List<PropertyTemplateExcept> _templateExcepts;
	/**
	 * Constructor used to execute task with updated values
	 * @param templateExcepts the list of updated property template excepts
	 */
	public UpdateContainerTemplateExceptsTask(List<PropertyTemplateExcept> templateExcepts){
		_templateExcepts = templateExcepts;
	}
	
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		TaskResult<Boolean> result = new TaskResult<Boolean>();
		StorageContext context = request.getStorageContext();
		List<ContainerPropertyTemplateExceptEntity> updatableEntities = TemplateExceptsUtils.convertToEntities(_templateExcepts); 
		ContainerStorageManager.getInstance().updatePropertyTemplateExcepts(updatableEntities, context);
		// Always true once the update call returns, since the outcome of the storage call is not
		// inspected; a failure can only surface as an exception.
		result.setResultObject(true);
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		assertParameterNotNull("template Excepts", _templateExcepts);
		// Null is rejected first, then an empty list, so a task with nothing to update fails
		// validation instead of reaching storage.
		assertListNotEmpty("template Excepts", _templateExcepts);
	}

}
