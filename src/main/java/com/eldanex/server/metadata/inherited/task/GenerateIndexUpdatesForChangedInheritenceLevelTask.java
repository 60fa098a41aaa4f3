/*
 * Runs inside the batch metadata update flow of InheritedMDUpdateInitiator, which hands a
 * BatchHandler to executeTask. The task first sets the handler to queue index updates and to
 * target the changed field. It then asks the handler to update the public containers of one
 * container type. The task result is the changed field itself.
 */
package com.eldanex.server.metadata.inherited.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.inherited.InheritedMetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.task.ContainerUtils;

/**
 * Task to generate index updates for the public containers of a container type
 * after the inheritance level of an inherited field has changed.
 */
public class GenerateIndexUpdatesForChangedInheritenceLevelTask extends InheritedMDUpdateInitiator<InheritedMetadataField> {
	
	/**
	 * Field whose inheritance level changed; its field id selects what the batch handler updates.
	 */
	private InheritedMetadataField changedInheritedField = null;	 
	/**
	 * Container type whose public containers are updated; validation does not check it.
	 */
	private TeamsIdentifier containerType = null;	
	
	public GenerateIndexUpdatesForChangedInheritenceLevelTask (TeamsIdentifier containerType, InheritedMetadataField changedInheritedField){		
		this.containerType = containerType;
		this.changedInheritedField = changedInheritedField;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("changedInheritedField", changedInheritedField);
	}
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	protected TaskResult<InheritedMetadataField> executeTask(BatchHandler batchMDUpdateHandler, TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// The queue flag and field id are set before updatePublicByContainerType, so that call
		// runs with both already in place.
		batchMDUpdateHandler.setPostIndexerQueueUpdate(true);
		// The field id is read through the field's category-field map id, not from the field
		// directly.
		batchMDUpdateHandler.setInheritedMDFieldId(changedInheritedField.getCategoryFieldMapId().getFieldId());		
		batchMDUpdateHandler.updatePublicByContainerType(containerType);		
		// Returns the same field object given to the constructor.
		return ContainerUtils.createTaskResult(changedInheritedField);
	}
	

}
