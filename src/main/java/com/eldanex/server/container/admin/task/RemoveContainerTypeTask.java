/*
 * Deletes a container type as a SysadminOnlyTask. runTask loads the type and proceeds only when it
 * exists and isDeleteable approves it. It then removes the type's inherited metadata fields, then
 * the containment links referring to it, and finally the type entity itself, all within the
 * request's storage context. Every other case throws a BaseTeamsException carrying a
 * removal-not-permitted message key, and the returned result carries no object.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.entity.ContainerTypeEntity;
import com.eldanex.server.container.entity.ContainmentLinkTypeStorageManager;
import com.eldanex.server.metadata.inherited.entity.InheritedMDStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This removes the container type that has been given in the criteria
 */
public class RemoveContainerTypeTask extends SysadminOnlyTask<Object> {
    /**
     * Set only through the constructor; validation rejects null.
     */
    private TeamsIdentifier _deletedTypeId;
    private static final Log log = LogFactory.getLog(RemoveContainerTypeTask.class);
    
    @Override
    protected TaskResult<Object> runTask(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {
	TaskResult<Object> result = new TaskResult<Object>();
	log.trace("executing task-"+RemoveContainerTypeTask.class.getSimpleName());
	ContainerTypeEntity cte = null;

	cte = ContainerStorageManager.getInstance().getContainerTypeById(
		_deletedTypeId, request.getStorageContext());
	// A missing type and a type refused by isDeleteable both lead to the same exception, so
	// callers cannot tell the two cases apart from the message.
	if (cte != null && isDeleteable(_deletedTypeId, request.getStorageContext())) {
	    // removeContainerType takes a list, so the single entity is wrapped in one.
	    List<ContainerTypeEntity> deleteEntities = new ArrayList<ContainerTypeEntity>();
	    deleteEntities.add(cte);
	    
	    // Remove inherited field data.
	    InheritedMDStorageManager.getInstance().removeInheritedFieldsForType(cte.getEntityId(), request.getStorageContext());
	    
	    // Remove any containment links to this type.
		ContainmentLinkTypeStorageManager.getInstance().deleteLinks(
				_deletedTypeId, request.getStorageContext());
		// Remove the type.
	    ContainerStorageManager.getInstance().removeContainerType(deleteEntities,
		    request.getStorageContext());
	}
	else {
	    throw new BaseTeamsException(
		    "message.error.containter.type.container-type-removal-not-permitted",
		    "error attempting to remove container type");
	}

	return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {
	super.assertParameterNotNull("Deleted Container Type", _deletedTypeId);
    }

    public RemoveContainerTypeTask(TeamsIdentifier deletedTypeId) {
	_deletedTypeId = deletedTypeId;
    }

    /**
     * Returns true only when ContainerStorageManager.containerTypeExists reports false for the id;
     * a true answer from that call blocks deletion.
     */
    private boolean isDeleteable(TeamsIdentifier containerTypeId, StorageContext context)
	    throws BaseTeamsException {
	boolean canDelete = false;

	if (!ContainerStorageManager.getInstance().containerTypeExists(containerTypeId,
		context)) {
	    canDelete = true;
	}

	return canDelete;
    }
}
