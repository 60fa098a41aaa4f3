/*
 * Swaps a container's full set of property template exceptions for the supplied list. The list is
 * converted to storage entities and passed with the container id to
 * ContainerStorageManager.replacePropertyTemplateExcepts. True is returned once that call returns,
 * and storage failures propagate as exceptions.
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

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class replaces all the existing exceptions added to a container with a new
 * set of exceptions.
 * 
 *
 */
public class ReplaceContainerTemplateExceptsTask extends TeamsTask
{
	private final static Log log = LogFactory.getLog(ReplaceContainerTemplateExceptsTask.class);
	/**
	 * Package-private fields set only by the constructor.
	 */
	List<PropertyTemplateExcept> _templateExcepts;
	TeamsIdentifier _containerId;
	
	public ReplaceContainerTemplateExceptsTask(TeamsIdentifier containerId, List<PropertyTemplateExcept> templateExcepts)
	{
		this._templateExcepts = templateExcepts;
		this._containerId = containerId;
	}
	
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		TaskResult<Boolean> result = new TaskResult<Boolean>();
		
        StorageContext context = request.getStorageContext();
        // Unlike the removal task, the list is not validated, so an empty list reaches conversion
        // and storage as is.
        List<ContainerPropertyTemplateExceptEntity> updatableEntities = TemplateExceptsUtils.convertToEntities(_templateExcepts);
        ContainerStorageManager.getInstance().replacePropertyTemplateExcepts(_containerId, updatableEntities, context);
        // true means only that the replace call returned without throwing.
        result.setResultObject(true);		
        
		log.trace("<<executeTask()");
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Only the container id is checked.
		assertParameterNotNull("containerId",_containerId);
	}

}
