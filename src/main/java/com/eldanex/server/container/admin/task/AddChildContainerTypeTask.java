/*
 * Links a parent container type to a child type and returns the child. runTask loads both types by
 * id through GetContainerTypeTask under the same request and session. It stores a new
 * ContainmentLinkTypeEntity only when the parent's loaded child ids do not already contain the
 * child. After storing, it adds each id to the other's in-memory parent or child list, so the
 * returned child already shows the new parent. Calling it again for the same pair stores nothing
 * and returns the child as loaded.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerTypeStorageManager;
import com.eldanex.server.container.entity.ContainmentLinkTypeEntity;
import com.eldanex.server.container.entity.ContainmentLinkTypeStorageManager;
import com.eldanex.server.container.task.ContainerUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Add a child relationship between two container types.
 * 
 */
public class AddChildContainerTypeTask extends SysadminOnlyTask<ContainerType>
{
    
    /**
     * Ids given to the constructor; validateRequestAndParameters rejects null for either one.
     */
    private TeamsIdentifier _parentContainerTypeId;
    private TeamsIdentifier _childContainerTypeId;
    

    private static Log log = LogFactory.getLog(AddChildContainerTypeTask.class);
    
    @SuppressWarnings("unchecked")
    @Override
    protected TaskResult<ContainerType> runTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
     {
        log.trace("Executing task");
    	
    	// Both lookups share the caller's request, so they read through the same storage context
    	// that the link is later written to.
    	ContainerType _parentContainerType = new GetContainerTypeTask(
    			_parentContainerTypeId.asString()).execute(request, session).getResultObject();    	    	
    	ContainerType _childContainerType = new GetContainerTypeTask(
    			_childContainerTypeId.asString()).execute(request, session).getResultObject();
    	
        // These checks come before the link is built, so a type that could not be loaded is caught
        // before anything is persisted.
        super.assertParameterNotNull("Parent Container Type", _parentContainerType);
        super.assertParameterNotNull("Child ContainerType", _childContainerType);
        
        
        // Duplicate guard: it relies on the parent's child list as loaded, so a link the parent
        // already lists is not written twice.
        if (!_parentContainerType.getChildTypes().contains(_childContainerType.getId()))
        {
            ContainmentLinkTypeEntity childEntity = new ContainmentLinkTypeEntity();
            // The link's id is taken from the container-type id generator of
            // ContainerTypeStorageManager.
            TeamsIdentifier teamsId = ContainerTypeStorageManager.getInstance()
                    .generateContainerTypeId(request.getStorageContext());
            childEntity.setId(teamsId);
            childEntity.setChild(_childContainerTypeId);
            childEntity.setParent(_parentContainerTypeId);
            
            ContainmentLinkTypeStorageManager.getInstance().persist(childEntity, request.getStorageContext());
    
            // Keeps the in-memory objects in step with storage; without these two lines the
            // returned child would not list this parent.
            _childContainerType.getParentTypes().add(_parentContainerType.getId());
            _parentContainerType.getChildTypes().add(_childContainerType.getId());
        }
        

        // Returns the child type, not the parent, even when no link was added.
        return ContainerUtils.createTaskResult(_childContainerType);
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("Parent Container Type Id", _parentContainerTypeId);
        super.assertParameterNotNull("Child ContainerType Id", _childContainerTypeId);
    }
    
    public AddChildContainerTypeTask(
            TeamsIdentifier  parent, TeamsIdentifier child)
    {    	
    	_parentContainerTypeId = parent;
    	_childContainerTypeId = child;
    }
}
