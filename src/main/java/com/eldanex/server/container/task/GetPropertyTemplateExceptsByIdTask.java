/*
 * Loads the property template exceptions stored for one container and returns them as
 * PropertyTemplateExcept objects. After the container id is checked for null, executeTask passes
 * it with the request's storage context to a helper. The helper reads the entities and copies each
 * one's container id, content type and template id into a new object. The result list is empty,
 * not null, when storage returns nothing.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.PropertyTemplateExcept;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerPropertyTemplateExceptEntity;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetPropertyTemplateExceptsByIdTask extends TeamsTask<List<PropertyTemplateExcept>> {

	/**
	 * Container whose exceptions are read; checked for null before execution.
	 */
	private TeamsIdentifier _containerId;
	private static final Log log = LogFactory.getLog(GetPropertyTemplateExceptsByIdTask.class);

	public GetPropertyTemplateExceptsByIdTask(TeamsIdentifier containerId) {
		_containerId = containerId;
	}

	protected TaskResult<List<PropertyTemplateExcept>> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>GetPropertyTemplateExceptsByIdTask ");
		List<PropertyTemplateExcept> templateExcepts = null;
		StorageContext context = request.getStorageContext();

		templateExcepts = getTemplateExceptsForContainerId(_containerId, context);

		TaskResult<List<PropertyTemplateExcept>> result = new TaskResult<List<PropertyTemplateExcept>>();
		result.setResultObject(templateExcepts);
		log.trace(" <<GetPropertyTemplateExceptsByIdTask >>");
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		assertParameterNotNull("Container Id", _containerId);
	}

	/**
	 * Gets the list of PropertTemplate exceptions contained by the passed
	 * container
	 * 
	 * @param containerId
	 * @param context
	 * @return List <PropertyTemplateExcept>
	 * @throws BaseTeamsException 
	 */
	private List<PropertyTemplateExcept> getTemplateExceptsForContainerId(TeamsIdentifier containerId,
			StorageContext context) throws BaseTeamsException {
		List<ContainerPropertyTemplateExceptEntity> templateEntities = null;

		// The entity list may come back null; null and empty are handled the same way below.
		templateEntities = ContainerStorageManager.getInstance().getPropertyTemplateExcepts(containerId, context);

		List<PropertyTemplateExcept> templatesToTypes = null;

		if (templateEntities != null && !templateEntities.isEmpty()) {
			templatesToTypes = new ArrayList<PropertyTemplateExcept>(templateEntities.size());
			PropertyTemplateExcept except = null;
			// The output keeps the size and order of the entity list, one element per entity.
			for (ContainerPropertyTemplateExceptEntity pt : templateEntities) {
				if (pt != null) {
					except = new PropertyTemplateExcept();
					// The container id and content type come from the entity's composite key, the
					// template id from the entity itself.
					except.setContainerId(pt.getContentExceptId().getId());
					except.setContentType(pt.getContentExceptId().getContentType());
					except.setPropertyTemplateId(pt.getPropertyTemplateId());
				}
				templatesToTypes.add(except);
			}
		} else {
			// Callers always receive a list and need no null check.
			templatesToTypes = new ArrayList<PropertyTemplateExcept>();
		}
		
		return templatesToTypes;
	}
}
