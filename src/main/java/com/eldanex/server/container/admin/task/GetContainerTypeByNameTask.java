/*
 * Finds a container type by name and fills in its links. If the storage manager finds no entity,
 * the result wraps null. Otherwise parent ids come from links whose child is this type and child
 * ids from links whose parent is this type. For a user-group-restricted type, its allowable user
 * groups are also loaded. Each query reuses the request's storage context.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerTypeEntity;
import com.eldanex.server.container.entity.ContainerTypeStorageManager;
import com.eldanex.server.container.entity.ContainmentLinkTypeEntity;
import com.eldanex.server.container.entity.ContainmentLinkTypeStorageManager;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

@SuppressWarnings("unchecked")
public class GetContainerTypeByNameTask extends TeamsTask<ContainerType>
{
	private String name;
	
	public GetContainerTypeByNameTask(String name)
	{
		this.name = name;
	}

	@Override
	protected TaskResult<ContainerType> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		StorageContext context = request.getStorageContext();
		// Validation refuses only null names, so a blank name reaches this lookup as given.
		ContainerTypeEntity containerTypeEntity =  ContainerTypeStorageManager.getInstance().getContainerType(this.name, context);
		ContainerType result = null;
		if (containerTypeEntity != null) 
		{
			result = containerTypeEntity.getContainerType();
			ContainmentLinkTypeStorageManager instance = ContainmentLinkTypeStorageManager.getInstance();
			// The single id is wrapped as a list so it can use the same bulk query that
			// GetAllContainerTypesTask uses.
			List<ContainmentLinkTypeEntity> parents = instance.getEntitiesByChildId(containerTypeEntity.getId().asTeamsIdList(), context);
	        for(ContainmentLinkTypeEntity e:parents)
	        {   
	        	result.getParentTypes().add(e.getParent());
	        }
	        List<ContainmentLinkTypeEntity>children = instance.getEntitiesByParentId(containerTypeEntity.getId().asTeamsIdList(),context);
	        for (ContainmentLinkTypeEntity e:children)
	        {
	        	result.getChildTypes().add(e.getChild());
	        }
	        // Unrestricted types come back without an allowable user-group list being set here.
	        if (result.isUserGroupsRestricted()){
				List<Long> currentUserGroupList=ContainerTypeStorageManager.getInstance().getAllowableUserGroupForContainerType(containerTypeEntity.getContainerType().getId(), request.getStorageContext());
				result.setAllowableUserGroups(ContainerUtils.convertToTeamsNumberIdentifierList(currentUserGroupList));
			}

		}
		
		return ContainerUtils.createTaskResult(result);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("Container type name", name);
	}
}
