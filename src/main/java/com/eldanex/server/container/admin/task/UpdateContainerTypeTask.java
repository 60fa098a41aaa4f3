/*
 * Updates a stored container type and brings its allowable user groups in line with the request,
 * then returns a copy read back from storage. Only system administrators can run it, through
 * SysadminOnlyTask. runTask first writes the type itself. It then compares the requested group ids
 * with the stored ones, inserts the new ids and deletes the dropped ones. Last, it reloads the
 * type and, when the type is group-restricted, attaches the stored groups to it.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.entity.ContainerTypeEntity;
import com.eldanex.server.container.entity.ContainerTypeStorageManager;
import com.eldanex.server.container.entity.ContainerTypeUserGroupEntity;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateContainerTypeTask extends SysadminOnlyTask<ContainerType>
{
	/**
	 * This is the caller's own object. runTask trims its name in place, so the caller sees the
	 * trimmed name as well.
	 */
	private  ContainerType _updateContainerType;

    public UpdateContainerTypeTask(ContainerType updatedContainer)
    {
    	_updateContainerType = updatedContainer;
    }
    
    private static final Log log = LogFactory.getLog(UpdateContainerTypeTask.class);

	@Override
    protected TaskResult<ContainerType> runTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
		log.trace("exceuting task-UpdateContainerTypeTask");
        TaskResult<ContainerType> result = new TaskResult<ContainerType>();
        List<ContainerTypeEntity> ctEntities = null;
        
        // Trims spaces around the name, so "  Docs " becomes "Docs". A null name stays null rather
        // than failing.
        String containerTypeName = _updateContainerType.getName()!=null?_updateContainerType.getName().trim():_updateContainerType.getName();
        _updateContainerType.setName(containerTypeName);
            // The type row is written before the user group rows are reconciled, wrapped in a
            // one-element list for the batch update.
            ContainerTypeEntity cte = new ContainerTypeEntity(_updateContainerType);
            ctEntities = new ArrayList<ContainerTypeEntity>();
            ctEntities.add(cte);
            ContainerStorageManager.getInstance().updateContainerTypeEntities(ctEntities, request.getStorageContext(), session);
            
        //updateContainerUserGroupEntities
        List<Long> allowableUserGroups = new ArrayList <Long>();
        // A null group list is handled like an empty one, so every group stored for the type ends
        // up in the delete list.
        if(_updateContainerType.getAllowableUserGroups()!=null){
        	for (TeamsNumberIdentifier userGroupId : _updateContainerType.getAllowableUserGroups())
        	{
        		allowableUserGroups.add(userGroupId.getTeamsNumberId());
        	}
        }

        // Requested ids that are not stored get added, and stored ids that are not requested get
        // deleted. For example, requested [1,2] with stored [2,3] gives add [1] and delete [3],
        // and leaves 2 untouched.
        List<Long> currentUserGroupList = ContainerTypeStorageManager.getInstance().getAllowableUserGroupForContainerType(_updateContainerType.getId(), request.getStorageContext());
        List<Long> addUserGroupList = new ArrayList <Long>();
        List<Long> deleteUserGroupList = new ArrayList <Long>();

        for (Long id : allowableUserGroups)
        {
        	if (!currentUserGroupList.contains(id))
        	{
        		addUserGroupList.add(id);
        	}
        }

        for (Long id : currentUserGroupList)
        {
        	if (!allowableUserGroups.contains(id))
        	{
        		deleteUserGroupList.add(id);
        	}
        }

        List<ContainerTypeUserGroupEntity> entities = null;
        TeamsIdentifier containerTypeId = _updateContainerType.getId();
        // When nothing is new, no save call is made, so an unchanged group set writes no rows.
        if (addUserGroupList != null && addUserGroupList.size() > 0)
        {
            entities = new ArrayList<ContainerTypeUserGroupEntity>(addUserGroupList.size());
            for(Long userGroupId : addUserGroupList)
            {
                ContainerTypeUserGroupEntity entity = new ContainerTypeUserGroupEntity(containerTypeId, userGroupId);
                entities.add(entity);
            }

            ContainerTypeStorageManager.getInstance().saveContainerTypeUserGroupEntities(entities, request.getStorageContext());
        }

        // The delete runs after the inserts, and only when at least one stored group was dropped
        // from the request.
        if(deleteUserGroupList != null && deleteUserGroupList.size() > 0)
        {
            ContainerTypeStorageManager.getInstance().deleteUserGroupsForContainerType(containerTypeId, deleteUserGroupList, request.getStorageContext());
        }

        // Reads the type back from storage, so the result shows what was saved rather than echoing
        // the request object.
        ContainerType containerType = getContainerType(_updateContainerType.getId(),request.getStorageContext());
        
        //Add user groups to container type object
        if (containerType.isUserGroupsRestricted())
        {
            List<Long> userGroupList  = ContainerTypeStorageManager.getInstance().getAllowableUserGroupForContainerType(containerType.getId(),
                    request.getStorageContext());
            containerType.setAllowableUserGroups(ContainerUtils.convertToTeamsNumberIdentifierList(userGroupList));
        }
        result.setResultObject(containerType);
        return result;
    }
    
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	     // Rejects a missing container type through the base class's parameter check.
	     super.assertParameterNotNull("Updated Container", _updateContainerType);
	}	
	
	private ContainerType getContainerType(TeamsIdentifier containerTypeId, StorageContext context) throws BaseTeamsException
    {
        ContainerType containerType = null;

    	containerType = ContainerStorageManager.getInstance().getContainerTypeById(containerTypeId, context).getContainerType();

        return containerType;
    }
	
	private boolean isContainerTypeUpdatable(TeamsIdentifier containerTypeId, StorageContext context) throws BaseTeamsException
	{
		 return !ContainerStorageManager.getInstance().containerTypeExists(containerTypeId, context);
	}
}
